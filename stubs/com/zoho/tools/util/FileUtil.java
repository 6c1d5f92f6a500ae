// Stand-in for the maker's FileUtil: deletes files and folders with all they hold.
package com.zoho.tools.util;

import java.io.File;

public class FileUtil {

  public static void deleteFiles(String[] paths) {
    for (String path : paths) {
      delete(new File(path));
    }
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }
}
