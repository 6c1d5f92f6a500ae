/*
 * Extends Tomcat's AccessLogValve so that each access log line is also handed to the shared
 * SyslogForwardFileConfigHandler singleton. The line is sent once for every forwarder rule that is
 * both enabled and set to take access logs.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder.loggers;

import com.calvodex.ads.fw.onpremise.logging.logforwarder.SyslogForwardFileConfigHandler;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.catalina.valves.AccessLogValve;

public class ApplicationAccessLogForwarder extends AccessLogValve {
    @Override
    public void log(CharArrayWriter message)
    {
        // The valve's normal access log is written first, so forwarding adds to it rather than
        // replacing it.
        super.log(message);

        SyslogForwardFileConfigHandler syslogForwardFileConfigHandler = SyslogForwardFileConfigHandler.getInstance();
        ArrayList<HashMap<String, String>> forwarderRules = syslogForwardFileConfigHandler.getForwarderRules();
        if(forwarderRules != null) {
            for (HashMap<String, String> ruleMap : forwarderRules) {
                // Each rule map must hold both keys, because a missing key gives null and calling
                // equals on it throws.
                if (ruleMap.get("IS_ENABLED").equals("true") && ruleMap.get("ACCESS_LOGS").equals("true")) {
                    HashMap<String, String> msgMap = new HashMap<>();
                    msgMap.put("MESSAGE", message.toString());
                    syslogForwardFileConfigHandler.initiateForwarding(ruleMap.get("FORWARDER_NAME"), msgMap, ruleMap);
                }
            }
        }
    }
}
