// Stand-in for the maker's Event: what an event says (source, entity, severity 1 critical .. 5 clear,
// text, time) and its properties (ALARMCODE, EVENTTYPE).
package com.adventnet.nms.eventdb;

import java.util.Properties;

public class Event {

  private String category;
  private String entity;
  private int severity;
  private String source;
  private Properties properties = new Properties();
  private String text;
  private long time;

  public void setCategory(String category) {
    this.category = category;
  }

  public String getCategory() {
    return category;
  }

  public void setEntity(String entity) {
    this.entity = entity;
  }

  public String getEntity() {
    return entity;
  }

  public void setSeverity(int severity) {
    this.severity = severity;
  }

  public int getSeverity() {
    return severity;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getSource() {
    return source;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public Properties getProperties() {
    return properties;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public long getTime() {
    return time;
  }
}
