// Stand-in for the maker's FileUtils: copies a folder's files into another (made when missing),
// replacing files of the same name; a failure is unchecked.
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class FileUtils {

  public static void copyDirectory(File src, File dest) {
    Path from = src.toPath();
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = dest.toPath().resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot copy " + src + " to " + dest, e);
    }
  }
}
