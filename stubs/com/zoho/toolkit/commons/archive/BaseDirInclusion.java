// Stand-in for the maker's 7-zip toolkit: how the base folder appears in the archive (ENTIRE: every
// entry sits under the base folder's own name).
package com.zoho.toolkit.commons.archive;

public enum BaseDirInclusion {
  ENTIRE
}
