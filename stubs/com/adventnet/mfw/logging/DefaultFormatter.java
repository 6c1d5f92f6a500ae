// Stand-in for the maker's DefaultFormatter: a plain java.util.logging formatter giving one line per
// record (time, level, logger, message and the thrown exception, if any).
package com.adventnet.mfw.logging;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class DefaultFormatter extends Formatter {

  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS").withZone(ZoneId.systemDefault());

  @Override
  public String format(LogRecord record) {
    String line = "[" + TIME.format(record.getInstant()) + "]|" + record.getLevel() + "|" + record.getLoggerName() + "|" + formatMessage(record);
    if (record.getThrown() != null) {
      line += "|" + record.getThrown();
    }
    return line + System.lineSeparator();
  }
}
