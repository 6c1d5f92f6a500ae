// Stand-in for the maker's NTService: a monitored Windows service.
package com.adventnet.me.opmanager.server.service;

public class NTService {

  private String serviceName;

  NTService(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }
}
