// Stand-in for the maker's ITOMObjectInputStream: an ObjectInputStream that reads only the classes
// its caller names, and the plain JDK value types (strings, numbers, maps, lists, byte arrays) that
// such objects carry.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ITOMObjectInputStream extends ObjectInputStream {

  private final Set<String> allowed = new HashSet<>(Arrays.asList("java.lang.String", "java.lang.Number",
      "java.lang.Integer", "java.lang.Long", "java.lang.Boolean", "java.lang.Double", "java.util.Properties",
      "java.util.Hashtable", "java.util.HashMap", "java.util.LinkedHashMap", "java.util.ArrayList",
      "java.util.Date", "java.sql.Timestamp", "[B"));

  public ITOMObjectInputStream(InputStream in) throws IOException {
    super(in);
  }

  public void setClassName(String className) {
    allowed.add(className);
  }

  public void setClassName(String[] classNames) {
    allowed.addAll(Arrays.asList(classNames));
  }

  @Override
  protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    if (!allowed.contains(desc.getName())) {
      throw new InvalidClassException(desc.getName(), "not allowed to be read");
    }
    return super.resolveClass(desc);
  }
}
