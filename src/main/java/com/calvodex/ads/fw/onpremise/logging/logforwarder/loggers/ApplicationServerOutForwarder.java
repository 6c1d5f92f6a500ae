/*
 * A java.util.logging Handler that formats each loggable record and passes the text to the
 * SyslogForwardFileConfigHandler singleton. The text is sent once for every enabled rule that is
 * set to take debug logs. It reads the same rule list as the access log forwarder but is driven by
 * a separate flag.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder.loggers;

import com.adventnet.mfw.logging.DefaultFormatter;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.SyslogForwardFileConfigHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class ApplicationServerOutForwarder extends Handler {
    @Override
    public void publish(LogRecord logRecord) {
        if (!isLoggable(logRecord)) {
            return;
        }
        // Every record that passes the handler's level and filter is formatted here, once, before
        // any rule is checked, even when no rule will forward it.
        String logMsg = new DefaultFormatter().format(logRecord);

        SyslogForwardFileConfigHandler syslogForwardFileConfigHandler = SyslogForwardFileConfigHandler.getInstance();
        ArrayList<HashMap<String, String>> forwarderRules = syslogForwardFileConfigHandler.getForwarderRules();
        if(forwarderRules != null) {
            for (HashMap<String, String> ruleMap : forwarderRules) {
                // DEBUG_LOGS is the switch here, not ACCESS_LOGS, so a rule can take either stream
                // alone; both keys must be present or equals on null throws.
                if (ruleMap.get("IS_ENABLED").equals("true") && ruleMap.get("DEBUG_LOGS").equals("true")) {
                    HashMap<String, String> msgMap = new HashMap<>();
                    msgMap.put("MESSAGE", logMsg);
                    syslogForwardFileConfigHandler.initiateForwarding(ruleMap.get("FORWARDER_NAME"), msgMap, ruleMap);
                }
            }
        }
    }

    /**
     * Nothing is buffered or held open by this handler, so flush and close have no work to do.
     */
    @Override
    public void flush() {

    }

    @Override
    public void close() throws SecurityException {

    }
}
