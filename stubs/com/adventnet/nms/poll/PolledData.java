// Stand-in for the maker's PolledData: one poll of a device (its key is name, agent and OID joined by
// tabs; a WMI poll's OID is its WMI query), a row of the PolledData table (PollAPIImpl).
package com.adventnet.nms.poll;

public class PolledData {

  long id;
  String name;
  String agent;
  String oid;
  String protocol;
  String parentObj;
  String ownerName;
  String reportingServer;
  boolean active;
  private String dnsName;
  private String policyName;
  private String snmpVersion;
  private String userName;
  private String contextName;
  private int snmpTimeout;
  private int snmpRetries;
  int period;
  private String community;
  private int port;
  private boolean multiplePolledData;

  public String getKey() {
    return name + "\t" + agent + "\t" + oid;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getOid() {
    return oid;
  }

  public boolean isActive() {
    return active;
  }

  /** Seconds between two polls. */
  public int getPeriod() {
    return period;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getParentObj() {
    return parentObj;
  }

  public void setOwnerName(String ownerName) {
    this.ownerName = ownerName;
  }

  public void setReportingServer(String reportingServer) {
    this.reportingServer = reportingServer;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setAgent(String agent) {
    this.agent = agent;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDnsName(String dnsName) {
    this.dnsName = dnsName;
  }

  public void setOid(String oid) {
    this.oid = oid;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public void setParentObj(String parentObj) {
    this.parentObj = parentObj;
  }

  public void setSnmpVersion(String snmpVersion) {
    this.snmpVersion = snmpVersion;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setContextName(String contextName) {
    this.contextName = contextName;
  }

  public void setSnmpTimeout(int snmpTimeout) {
    this.snmpTimeout = snmpTimeout;
  }

  public void setSnmpRetries(int snmpRetries) {
    this.snmpRetries = snmpRetries;
  }

  public void setPeriod(int period) {
    this.period = period;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public void setCommunity(String community) {
    this.community = community;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setIsMultiplePolledData(boolean multiplePolledData) {
    this.multiplePolledData = multiplePolledData;
  }
}
