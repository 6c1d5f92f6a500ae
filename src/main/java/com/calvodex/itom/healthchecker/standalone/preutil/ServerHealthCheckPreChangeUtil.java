/*
 * Runs the prechange classes named in the patch's prechangeconfig.xml, either applying or
 * reverting their changes. Each public call first rebuilds the shared class-name list from the
 * XML. It then walks that list, creates each class by reflection and calls its update or revert
 * method with the given properties. Exceptions are logged rather than thrown to the caller.
 */
package com.calvodex.itom.healthchecker.standalone.preutil;

import com.adventnet.me.opmanager.server.util.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerHealthCheckPreChangeUtil {

    private static Logger logger = Logger.getLogger(ServerHealthCheckPreChangeUtil.class.getName());
    /**
     * Filled anew by readXMLDocument for each update or revert call.
     */
    private List<String> classesList = new ArrayList<>();
    
    public void updateChanges(Properties properties) {
        try {
            readXMLDocument();
            executeProcessUnit("PPM_APPLY", properties);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while updateChanges. ", ex);
        }
    }

    public void revertChanges(Properties properties) {
        // No try block is needed here for ordinary exceptions because both helpers catch and log
        // their own.
        readXMLDocument();
        executeProcessUnit("PPM_REVERT", properties);

    }

    /**
     * Reads the patch file from conf/prechangeconfig.xml and add all classes in the config file to the classesList
     */
    private void readXMLDocument() {
        // Clearing first means a missing or unreadable file leaves the list empty, so the later
        // run does nothing instead of repeating old classes.
        classesList.clear();
        try {
            String sourceFilePath = System.getProperty("standalone.healthcheck.patch", "") + File.separator + "conf" + File.separator + "prechangeconfig.xml";
            Document doc = XmlUtil.parseXML(sourceFilePath);
            NodeList nl = doc.getElementsByTagName("prechange");
            // Only the first prechange element is used; if there is none, typeNode is null and the
            // next line throws, which the catch below logs.
            Element typeNode = (Element) nl.item(0);
            typeNode.getAttributes();
            NodeList preChangeClassNL = typeNode.getElementsByTagName("prechangeclass");
            for(int j = 0; j< preChangeClassNL.getLength(); j++){
                Node preChangeClassNode = preChangeClassNL.item(j);
                NamedNodeMap classNM = preChangeClassNode.getAttributes();
                // Entries without a classname attribute are skipped.
                if (classNM.getNamedItem("classname")!=null) {
                    classesList.add(String.valueOf(classNM.getNamedItem("classname").getNodeValue()));
                }
            }
            logger.log(Level.INFO, "classesList after parse :: {0}", classesList);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading xml document. ",e);
        }
    }

    /**
     * Object of each class in the config file will be created and based on the action (update or revert) respective functions will be called.
     */
    private void executeProcessUnit(String action, Properties properties) {
        try {
            logger.log(Level.INFO, "classesList count :: {0}", classesList.size());
            // An exception from any class ends the loop, since the try surrounds it, so classes
            // listed later are not run.
            for (String classname : classesList) {
                logger.log(Level.INFO, "Classname in prechange :: " + classname);
                Class classObj = Class.forName(classname);
                Class confChangesObj = Class.forName("com.calvodex.itom.healthchecker.standalone.preutil.AbstractServerHealthCheckPreChange");
                // Listed classes that do not extend the base type are skipped without a log entry.
                if (confChangesObj.isAssignableFrom(classObj)) {
                    // Needs an accessible no-argument constructor; a new instance is made on every
                    // call.
                    AbstractServerHealthCheckPreChange obj = (AbstractServerHealthCheckPreChange) classObj.newInstance();
                    if (obj == null) {
                        logger.log(Level.SEVERE, "Unable to take instance of class :: {0} ", classname);
                        continue;
                    }
                    // Any action other than the two known strings creates the object but calls
                    // neither method.
                    if (action.equals("PPM_APPLY")) {
                        logger.log(Level.INFO, "About to execute update for class :: {0}", classname);
                        obj.updateChanges(properties);
                    } else if (action.equals("PPM_REVERT")) {
                        logger.log(Level.INFO, "About to execute revert for class :: {0}", classname);
                        obj.revertChanges(properties);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while executing prechange ", ex);
        }
    }
}
