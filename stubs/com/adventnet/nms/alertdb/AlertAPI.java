// Stand-in for the maker's AlertAPI (the alarm database), fetched by name from NmsUtil.getAPI; the
// agent code calls none of its members.
package com.adventnet.nms.alertdb;

public interface AlertAPI {
}
