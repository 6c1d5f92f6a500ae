// Stand-in for the result of the App Manager plug-in's pack verification (its installer jar, a host
// program not rebuilt here): see PatchIntegrityVerifier.
package com.adventnet.tools.update.installer;

public enum PatchIntegrityState {
  SUCCESS, FAILURE
}
