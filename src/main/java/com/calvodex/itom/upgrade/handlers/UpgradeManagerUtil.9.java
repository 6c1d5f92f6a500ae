package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosDbUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static Map<String, List<Double>> ppmDownloadSpeed = null;
    private static AtomicBoolean isResetInProgress = null;
    private static long currentProbeID = -1;
    private static List<Long> postUpgradeCommunicationDownList = null;
    private static Map<Long, String> probePPMDownloadPercentage = null;
    

    private Properties getMickeyFOServerProperties(String server, String serverMode){
        LOGGER.log(Level.INFO,"Going to get mickey server properties server [ {0} ] serverMode [ {1} ]",new Object[]{server,serverMode});
        Properties properties = new Properties();
        try
        {
            Properties itomFosConfProps = StartupHandlerUtil.loadProperties(FileConstants.ITOM_FOS_CONF);
            String serverHost = itomFosConfProps.getProperty(server);
            String serverPort = itomFosConfProps.getProperty("http.poll.connectorport");
            String serverProtocol = itomFosConfProps.getProperty("http.poll.protocol");
            // Only the first element of the health status result is used. "serving" maps to
            // PRIMARY, "alive" to STANDBY, and anything else, including null, leaves DOWN.
            String currentStatus = (String) ITOMFosDbUtil.getHealthStatus(serverHost).get(0);
            String serverStatus = "DOWN";
            if (currentStatus != null && currentStatus.equalsIgnoreCase("serving")){
                serverStatus = "PRIMARY";
            }
            else if(currentStatus != null && currentStatus.equalsIgnoreCase("alive")){
                serverStatus = "STANDBY";
            }
            // The ID is the current server ID, so both mickey entries share the same ID and differ
            // in SERVERMODE and HOSTNAME.
            properties.put("ID",getCurrentServerId());
            properties.put("SERVERMODE",serverMode);
            properties.put("HOSTNAME", serverHost);
            properties.put("PROTOCOL", serverProtocol);
            properties.put("PORTNUMBER",serverPort);
            String hostURL = "-";
            String customerName = "-";
            String serviceName = (FrameworkUtil.getProductName(FrameworkUtil.getProductId())+(NmsUtil.isCentral?" CENTRAL":"")).trim();

            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
                serviceName = "MSP Central";
            }

            try
            {
                hostURL = String.format("%s://%s:%s", serverProtocol, serverHost, serverPort);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUMDetailsForID() :: Exception while forming the host url ", e);
            }

            properties.put("PROBENAME", serviceName);
            properties.put("SERVERSTATUS", serverStatus);
            properties.put("HOSTURL", hostURL);
            properties.put("CUSTOMERNAME", customerName);
        }
        catch (Exception e)
        {
            // On failure the properties collected so far are still returned, so callers may
            // receive a partly filled object.
            LOGGER.log(Level.SEVERE,"Exception occurred while getting mickey fo properties",e);
        }
        LOGGER.log(Level.INFO,"Mickey server properties server [ {0} ]",properties);
        return properties;
    }

    private List<Properties> getFailoverProperties()
    {
        List<Properties> propertiesList = new ArrayList<>();
        try
        {
            // Each FAILOVERDETAILS row is joined to its MANAGEDOBJECT by ID; rows with no managed
            // object get MOSTATUS 0 through COALESCE, so they still appear and are later marked
            // DOWN unless 0 equals the clear severity.
            String query = "SELECT f.HOSTNAME, f.PROTOCOL, f.PORTNUMBER, f.STATUS, f.SERVERMODE, f.ID, COALESCE(m.STATUS, 0) AS MOSTATUS FROM FAILOVERDETAILS f LEFT JOIN MANAGEDOBJECT m ON f.id = m.MOID;";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query);
                 ResultSet rs = ps.executeQuery();)
            {
                while (rs.next())
                {
                    Properties properties = new Properties();
                    long id = rs.getLong("ID");
                    properties.put("ID", id);
                    // When the current server's row is reached and mickey failover is enabled,
                    // that single row is replaced by two entries, one per failover host, built
                    // from the FOS configuration instead of the database. The continue skips the
                    // database-based entry for that ID.
                    if(id == getCurrentServerId() && ITOMFosUtil.getInstance().isMickeyFosEnabled()){
                        propertiesList.add(getMickeyFOServerProperties("fos.primary.server","PRIMARY"));
                        propertiesList.add(getMickeyFOServerProperties("fos.secondary.server","STANDBY"));
                        continue;
                    }
                    properties.put("SERVERMODE", rs.getString("SERVERMODE"));
                    properties.put("HOSTNAME", rs.getString("HOSTNAME"));
                    properties.put("PROTOCOL", rs.getString("PROTOCOL")==null?"":rs.getString("PROTOCOL"));
                    properties.put("PORTNUMBER", rs.getString("PORTNUMBER"));
                    String status = rs.getString("STATUS");
                    String moStatus = rs.getString("MOSTATUS");
                    String serverStatus;

                    // STATUS is dereferenced without a null check, so a row with a null STATUS
                    // throws and the catch below discards the whole list, not just that row.
                    if (status.equals("ACTIVE"))
                    {
                        serverStatus = "PRIMARY";
                    }
                    else if (status.equals("STANDBY"))
                    {
                        serverStatus = "STANDBY";
                    }
                    else
                    {
                        serverStatus = "DOWN";
                    }

                    LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getUMDetailsForID() :: ID [ {0} ] clear [ {1} ] moStatus [ {2} ]",new Object[]{id, SeverityInfo.getInstance().getClear(),moStatus});
                    // A non-default server (ID other than -1) counts as reachable only when its
                    // managed object severity equals the clear severity; any other value overrides
                    // ACTIVE or STANDBY with DOWN. The row with ID -1 keeps the status read from
                    // FAILOVERDETAILS.
                    if(id != -1L && !Integer.toString(SeverityInfo.getInstance().getClear()).equals(String.valueOf(moStatus)))
                    {
                        serverStatus = "DOWN";
                    }

                    // Rows whose managed object status is "7" are dropped from the list entirely
                    // rather than shown as DOWN. This check runs after the status is computed, so
                    // it must stay before the row is added.
                    if(id != -1L && moStatus != null && moStatus.equals("7")){
                        continue;
                    }

                    String hostURL = "-";
                    String customerName = "-";
                    String serviceName = (FrameworkUtil.getProductName(FrameworkUtil.getProductId())+(NmsUtil.isCentral?" CENTRAL":"")).trim();

                    if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
                        serviceName = "MSP Central";
                    }
                    try
                    {
                        hostURL = String.format("%s://%s:%s", rs.getString("PROTOCOL"), rs.getString("HOSTNAME"), rs.getString("PORTNUMBER"));
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUMDetailsForID() :: Exception while forming the host url ", e);
                    }
                    // For rows with a real ID, the default product-based service name and "-"
                    // customer name are replaced by the probe name and customer name from
                    // OpmeeHandler.
                    if(rs.getLong("ID") != -1L){
                        long customerID = OpmeeHandler.getInstance().getCustomerIDForProbe(rs.getLong("ID"));
                        customerName = OpmeeHandler.getInstance().getCustomerName(String.valueOf(customerID));
                        serviceName = OpmeeHandler.getInstance().getProbeName(getString(rs.getLong("ID")));
                    }

                    properties.put("PROBENAME", serviceName);
                    properties.put("SERVERSTATUS", serverStatus);
                    properties.put("HOSTURL", hostURL);
                    properties.put("CUSTOMERNAME", customerName);
                    propertiesList.add(properties);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getUMDetailsForID() :: Exception while getting the server details ",e);
            // On any failure the caller gets an empty list, never a partial one.
            return new ArrayList<>();
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUMDetailsForID() :: propertiesList [ {0} ]", propertiesList);
        return propertiesList;
    }

    public void startHealthCheckInPeer()
    {
        updateUMDetails(getCurrentServerId(),getPeerServerMode(), 2000,"","");
        Properties properties = new Properties();
        // Sub task code 100 is the request the peer handles as the start of its health check.
        properties.setProperty("subTaskCode",String.valueOf(100));
        getInstance().sendRequestToPeerServer(propertiesToString(properties));
    }

    public void postUploadPPMProcess()
    {

        // Resets the shared per-upgrade state before health checks and downloads begin.
        // isResetInProgress starts null, so it must be assigned before this method runs or this
        // line throws.
        isResetInProgress.set(false);
        probePPMDownloadPercentage = new HashMap<>();
        ppmDownloadSpeed = new HashMap<>();
        postUpgradeCommunicationDownList = Collections.synchronizedList(new ArrayList<>());
        // -2 and 1000 are passed as they stand; then the peer is told to start its health check
        // with its own 2000 update.
        this.updateUMDetails(-2L,null, 1000,"","");
        startHealthCheckInPeer();
        HealthCheckService.getInstance().startHealthCheckService(getStoredPPMProps().getProperty(
                "PPM_NAME", ""));
        // Only a central server pushes the PPM to probes, on a separate thread so this call
        // returns without waiting for the download requests. 0L is passed as given.
        if (NmsUtil.isCentral)
        {
            Runnable runnable = () -> sendPPMDownloadRequestToProbe(0L);
            Thread ppmDownloadRequestThread = new Thread(runnable);
            ppmDownloadRequestThread.start();
        }
    }

    /**
     * On a probe, the ID is read once from the Region managed object and cached in a static field.
     * If the query fails or finds no row, the value stays -1 and the lookup is tried again on the
     * next call. Non-probe servers always get -1.
     */
    public long getCurrentServerId() {
        if(NmsUtil.isProbe){
            if(currentProbeID == -1){
                try {
                    String query = "Select PROBEID from MANAGEDOBJECT where type = 'Region';";
                    try (PreparedStatement preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(query);
                         ResultSet resultSet = preparedStatement.executeQuery()) {
                        if (resultSet.next()) {
                            currentProbeID =  resultSet.getLong(1);
                        }
                    }
                }catch (Exception e){
                    LOGGER.log(Level.SEVERE, "Exception occurred while getting the probeID from DB ",e);
                }
            }
            return currentProbeID;
        }
        return -1;
    }

    private long getLong(Object o)  throws Exception{
        return Long.parseLong(String.valueOf(o));
    }

    private int getInt(Object o)  throws Exception{
        return Integer.parseInt(String.valueOf(o));
    }

    private String getString(Object o)  throws Exception{
        return String.valueOf(o);
    }

    public void handleMSPLinuxProbePPMStartup()
    {
        try{
            Properties properties = new Properties();
            properties.setProperty("NATNAME", InetAddress.getLocalHost().getHostName());
            properties.setProperty("NATPROTOCOL",OpmStartupUtil.getInstance().isHttpsEnabled()?"https" :"http");
            properties.setProperty("NATPORT", NmsUtil.getWebServerPort());
            properties.setProperty("PROBEID", String.valueOf(getCurrentServerId()));
            properties.setProperty("SERVERMODE",getCurrentServerMode());
            LOGGER.log(Level.INFO,"Going to send linux properties from probe to central :: properties [ {0} ]",properties);
            // Sends this probe's reachable host, protocol and port to central as an ADD with data
            // type 579, so central can update its failover record for this probe.
            ITOMEEDataTransfer.getInstance().sendData("ADD",DataObjectUtil.getDataObject(properties,true),579,null,1);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while sending the linux probe data to central ",e);
        }

    }

    public void handleMSPLinuxProbePPMStartupRequest(Properties properties)
    {
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: properties [ {0} ]",properties);
        // The update runs only when all five keys are present. Missing keys make this method do
        // nothing, without logging.
        if (properties.containsKey("NATNAME") && properties.containsKey("NATPROTOCOL") && properties.containsKey("NATPORT") && properties.containsKey("PROBEID") && properties.containsKey("SERVERMODE")) {
            String sql = "UPDATE FAILOVERDETAILS SET HOSTNAME=?, PROTOCOL=?, PORTNUMBER=? WHERE ID=? AND SERVERMODE=?;";

            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql);) {
                ps.setString(1, properties.getProperty("NATNAME"));
                ps.setString(2, properties.getProperty("NATPROTOCOL"));
                // A non-numeric NATPORT or PROBEID throws before executeUpdate, so nothing is
                // written and the cache is not refreshed.
                ps.setInt(3, Integer.parseInt(properties.getProperty("NATPORT")));
                ps.setLong(4, Long.parseLong(properties.getProperty("PROBEID")));
                ps.setString(5,properties.getProperty("SERVERMODE"));
                ps.executeUpdate();
                // The failover cache is refreshed after the row changes so later lookups see the
                // new host, protocol and port.
                updateFailoverPropertiesCache();
                LOGGER.log(Level.INFO,"UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: Update completed for [ {0} ]",properties);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: Exception while trying to update the linux probe details in central ",e);
            }
        }

    }

    public void updateSHCAnalyzerName(String analyzerName){
        try {
            String key = "SHC_ANALYZER_NAME";
            Properties props = new Properties();
            Path path = Paths.get(UpgradeManagerConstants.PPM_PROPERTIES);

            try (BufferedReader reader = Files.newBufferedReader(path);) {
                props.load(reader);
            }

            // The file is read fully and rewritten, so every other property in it is kept. If the
            // read fails, nothing is written.
            if (props.containsKey(key)) {
                props.remove(key);
            }
            props.setProperty(key, analyzerName);

            try (BufferedWriter writer = Files.newBufferedWriter(path);) {
                // store rewrites the whole file with a timestamp header; comments and ordering
                // from the original file are not preserved.
                props.store(writer, "");
            }

            LOGGER.log(Level.INFO, "The key [ {0} ] has been updated successfully", key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the server health check property ", e);
        }
    }

    protected HttpURLConnection getHTTPURLConnection(String fromFileName,String serverType)
    {
        HttpURLConnection urlc = null;
        LOGGER.log(Level.INFO, "getHTTPURLConnection() :: Going to pull PPM file from peer server.");
        try{
            Properties fosDetails = getFosServerProperties(getCurrentServerId(),serverType);
            LOGGER.log(Level.INFO,"getHTTPURLConnection() :: pullFileFromPeerServer :: fosDetails [ {0} ]",fosDetails);
            String server = fosDetails.getProperty("HOSTNAME", "");
            String port = fosDetails.getProperty("PORTNUMBER", "");
            String protocol = fosDetails.getProperty("PROTOCOL", "");
            // The protocol check ignores case. An empty or missing protocol is treated as plain
            // HTTP.
            boolean isHTTPS = "https".equalsIgnoreCase(protocol);
            String[] params = {"operation" + "=" + "copyfile", "fileName" + "=" + fromFileName};
            LOGGER.log(Level.INFO,"getHTTPURLConnection() :: Sending request to pull file from peer server with param [ {0} ] server [ {1} ] port [ {2} ] isHttps [ {3} ]",new Object[]{Arrays.asList(params),server,port,isHTTPS});
            urlc = BEFailOverManager.getInstance().sendRequestToRemoteServerForSPTransfer(server, port, params, "POST", isHTTPS, fromFileName);
            // Returns null when the request fails, so callers must check for null before using the
            // connection.
            urlc.setRequestProperty("Content-Type", "application/octet-stream");
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "getHTTPURLConnection() :: Exception while updating the server health check property ", ex);
        }
        return urlc;
    }


}
