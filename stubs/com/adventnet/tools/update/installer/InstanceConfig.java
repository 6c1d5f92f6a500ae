// Stand-in for the App Manager plug-in installer's instance config (um_instance.config, a properties
// file here): the password of the keystore that holds the pack-signing certificates.
package com.adventnet.tools.update.installer;

import java.util.Properties;

public class InstanceConfig {

  private final Properties props;

  public InstanceConfig(Properties props) {
    this.props = props;
  }

  public String getKeyStorePassword() {
    return props.getProperty("keystore.password", "");
  }
}
