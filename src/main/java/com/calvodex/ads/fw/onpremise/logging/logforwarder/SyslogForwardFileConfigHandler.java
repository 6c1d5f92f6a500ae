package com.calvodex.ads.fw.onpremise.logging.logforwarder;

import com.adventnet.nms.util.PureUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log-forwarding rules of conf/syslog_forwarding.conf, and the sending of a message to a rule's
 * syslog server (RFC 5424 header; UDP, or TCP with a newline after each message).
 */
public class SyslogForwardFileConfigHandler {
    public static final String CONFIG_FILE = PureUtils.rootDir + "conf/syslog_forwarding.conf";
    private static final String[] FLAGS = {"IS_ENABLED", "ACCESS_LOGS", "DEBUG_LOGS"};
    private static final String[] DESTINATION = {"HOST", "PORT", "PROTOCOL"};

    // Own console output only: the root logger carries ApplicationServerOutForwarder, and logging
    // through it from here would forward this class's own messages again and again.
    private static final Logger LOGGER = Logger.getLogger(SyslogForwardFileConfigHandler.class.getName());
    static {
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new ConsoleHandler());
    }

    private static SyslogForwardFileConfigHandler instance;
    private final ArrayList<HashMap<String, String>> forwarderRules = new ArrayList<>();

    /**
     * Made on first use; the config file is read only then, so later edits to it are not seen by
     * this instance.
     */
    public static synchronized SyslogForwardFileConfigHandler getInstance()
    {
        if (instance == null) {
            instance = new SyslogForwardFileConfigHandler();
        }
        return instance;
    }

    private SyslogForwardFileConfigHandler()
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Log forwarding config not read: " + CONFIG_FILE, e);
        }
        // "forwarders" lists the rule names, comma separated; blanks, as in "a,,b" or a trailing
        // comma, are skipped, and a missing or unreadable file leaves no rules.
        for (String name : props.getProperty("forwarders", "").split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            HashMap<String, String> ruleMap = new HashMap<>();
            ruleMap.put("FORWARDER_NAME", name);
            for (String flag : FLAGS) {
                // An unset flag reads "false", and an unset HOST, PORT or PROTOCOL reads "".
                ruleMap.put(flag, props.getProperty(name + "." + flag, "false").trim());
            }
            for (String key : DESTINATION) {
                ruleMap.put(key, props.getProperty(name + "." + key, "").trim());
            }
            forwarderRules.add(ruleMap);
        }
    }

    /** The rules, read once from the config file; the list is not changed afterwards. */
    public ArrayList<HashMap<String, String>> getForwarderRules()
    {
        return forwarderRules;
    }

    public void initiateForwarding(String forwarderName, HashMap<String, String> msgMap, HashMap<String, String> ruleMap)
    {
        // PRI 14 = facility user, severity informational; host, app, process, message id and
        // structured data are left nil.
        String message = "<14>1 " + Instant.now().truncatedTo(ChronoUnit.MICROS) + " - - - - - " + msgMap.get("MESSAGE").stripTrailing();
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            InetAddress host = InetAddress.getByName(ruleMap.get("HOST"));
            // An empty or non-numeric PORT throws NumberFormatException, which is caught below as
            // a RuntimeException.
            int port = Integer.parseInt(ruleMap.get("PORT"));
            // Any PROTOCOL but TCP, in any case, including an empty one, goes by UDP.
            if ("TCP".equalsIgnoreCase(ruleMap.get("PROTOCOL"))) {
                try (Socket socket = new Socket()) {
                    // Connecting gives up after 5000 ms.
                    socket.connect(new InetSocketAddress(host, port), 5000);
                    OutputStream out = socket.getOutputStream();
                    out.write(data);
                    out.write('\n');
                    out.flush();
                }
            } else {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(new DatagramPacket(data, data.length, host, port));
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Log message not forwarded to " + forwarderName, e);
        }
    }
}
