// Stand-in for the maker's event database behind EventAPI: each event is a row of the Event table; the
// latest event of an entity is its alarm (severity 5 = cleared).
package com.adventnet.nms.eventdb;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;

public class EventAPIImpl implements EventAPI {

  public void addEvent(Event event) throws Exception {
    String sql = "INSERT INTO Event (SOURCE, ENTITY, CATEGORY, SEVERITY, TEXT, TTIME, ALARMCODE, EVENTTYPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(sql)) {
      ps.setString(1, event.getSource());
      ps.setString(2, event.getEntity());
      ps.setString(3, event.getCategory());
      ps.setInt(4, event.getSeverity());
      ps.setString(5, event.getText());
      ps.setLong(6, event.getTime());
      ps.setString(7, event.getProperties().getProperty("ALARMCODE"));
      ps.setString(8, event.getProperties().getProperty("EVENTTYPE"));
      ps.executeUpdate();
    }
  }
}
