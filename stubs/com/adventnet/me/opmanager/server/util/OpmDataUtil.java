// Stand-in for the maker's OpmDataUtil: replaces every match of a pattern with a literal value.
package com.adventnet.me.opmanager.server.util;

import java.util.regex.Matcher;

public class OpmDataUtil {

  private static OpmDataUtil opmDataUtil = new OpmDataUtil();

  public static OpmDataUtil getInstance() {
    return opmDataUtil;
  }

  public String findAndReplaceAll(String source, String regex, String value) {
    return source == null ? null : source.replaceAll(regex, Matcher.quoteReplacement(String.valueOf(value)));
  }
}
