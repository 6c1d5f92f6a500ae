// Stand-in for the maker's UpdateData: the actions of a pack in one context. The pre-install array
// holds four slots per action: its class, its name, its kind, and its Properties.
package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.List;

public class UpdateData {

  final List<Object> preInstall = new ArrayList<>();

  public Object[] getPreInstallArray() {
    return preInstall.toArray();
  }
}
