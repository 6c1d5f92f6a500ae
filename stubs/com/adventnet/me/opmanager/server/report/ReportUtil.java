// Stand-in for the maker's ReportUtil: the date-time format its reports show.
package com.adventnet.me.opmanager.server.report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ReportUtil {

  private static final ReportUtil INSTANCE = new ReportUtil();

  public static ReportUtil getInstance() {
    return INSTANCE;
  }

  public DateFormat getDefaultDateTimeformat() {
    return new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
  }
}
