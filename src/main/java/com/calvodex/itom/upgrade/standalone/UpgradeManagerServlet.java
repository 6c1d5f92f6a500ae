/*
 * Relays upgrade traffic between remote probes and per-probe PPMProvider handlers over HTTP POST,
 * after checking the server role and each probe's headers and auth key. The requestType header
 * picks a path. Download requests carry a serialized PPMObject: a handshake stores a new
 * PPMProvider in the shared static probeHandlers map keyed by probe ID, and later messages go to
 * the provider that the handshake stored. Replies are written as a length-prefixed byte block.
 * Status requests either save an uploaded zip under the support directory or read a Properties
 * object and record the probe's upgrade status.
 */
package com.calvodex.itom.upgrade.standalone;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.upgrade.handlers.PPMObject;
import com.calvodex.itom.upgrade.handlers.PPMProvider;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet acts as an intermediate transfer point for all the requests/response
 * packets coming from the probe to the PPM provider and vice versa.
 */

public class UpgradeManagerServlet extends HttpServlet{
	
	/**
	 * Every GET is answered with 401, so only POST carries probe traffic.
	 */
	public void doGet(HttpServletRequest request , HttpServletResponse response)  throws ServletException, IOException{
    	response.sendError(HttpServletResponse.SC_UNAUTHORIZED , "Unauthorised to access.");
		return;
    }

	public void doPost(HttpServletRequest request , HttpServletResponse response) throws ServletException, IOException{

		// Requests are served only when the server role is 1; any other role gets 401 and the
		// remote host is logged.
		if (NmsUtil.getServerRole() != 1) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised product access.");
			OpManagerLogger.DISTERR.fail("Unauthorised product access for Incoming request from host Name :: "+request.getRemoteHost()+" current Server role :: "+NmsUtil.getServerRole(), null);
			return;
		}

		response.setContentType("text/plain");
		// probeName, probeID and authKey must all be present, otherwise the else branch replies
		// 401 "Parameters missing"; requestType is not part of this check.
		if(!(request.getHeader("probeName") == null || request.getHeader("probeID") == null || request.getHeader("authKey") == null)){
			String probeName = request.getHeader("probeName");
			// A non-numeric probeID throws NumberFormatException here, outside the try block, so
			// it propagates out of doPost.
			long probeID = Long.parseLong(request.getHeader("probeID"));
			String authKey = request.getHeader("authKey");
			String requestType = request.getHeader("requestType");
			// The auth key is validated against the probe ID before any of the body is read.
			boolean isValidRequest = ProbeAuthenticationHandler.getInstance().validateAuthKey(probeID, authKey);
			if(!isValidRequest){
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED , "Unauthorised to access.");
				OpManagerLogger.DISTERR.fail("An unauthenicated access by region :: "+probeName+ " host Name :: "+request.getRemoteHost(), null);
				return ;
			}
			if(probeName != null){
				probeName = URLDecoder.decode(probeName,"UTF-8");
			}
	
			DataOutputStream dos = null;	
			try{
				if(requestType.equals(UpgradeManagerConstants.PPM_DOWNLOAD_REQUEST)){
					PPMObject ppmObject = PPMObject.deSerializeObject(request.getInputStream());
					int requestId = ppmObject.getId();
					byte[] responseData = null;
					// On a handshake, any provider already stored for this probe ID is closed
					// before being replaced, so the map keeps one provider per probe.
					if(requestId == UpgradeManagerConstants.HANDSHAKE){
						PPMProvider reqHandler =  new PPMProvider( request.getRemoteHost() ,probeName,  probeID);
						if(PPMProvider.probeHandlers.containsKey(probeID)){
							PPMProvider probeObj = PPMProvider.probeHandlers.get(probeID);
							probeObj.close();
						}
						PPMProvider.probeHandlers.put(probeID, reqHandler);
						response.setStatus(HttpServletResponse.SC_OK);
						PPMObject sendPPMObject = new PPMObject();
						sendPPMObject.setId(UpgradeManagerConstants.CONNECTED);
						responseData = PPMObject.serializeObject(sendPPMObject);
						
					}else {
						// Any other message ID is processed by the provider registered by this
						// probe's earlier handshake.
						PPMProvider centralPPMHandler = PPMProvider.probeHandlers.get(probeID);
						responseData = centralPPMHandler.process(ppmObject);
					}
					// A null result is sent as length 0 with an empty body; a 120-byte result is
					// sent as the 4-byte int 120 followed by those 120 bytes.
					int length = 0;
					if(responseData != null){
						length = responseData.length;
					}
					else{
						responseData = new byte[0];
					}
					dos = new DataOutputStream(response.getOutputStream ());
		            dos.writeInt(length);
		            dos.flush();
		            dos.write(responseData);
		            dos.flush();
				}else if(requestType.equals(UpgradeManagerConstants.STATUS_DATA_TRANSFER)){ //For handling status log request.
					handleStatusRequest(request, response);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Errors while closing the output stream are ignored.
				try{
					if(dos != null){
						dos.close();
					}
				}catch(Exception e){
				}
			}
		}else{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED , "Parameters missing");
			OpManagerLogger.DISTERR.fail("An Incoming request from host Name :: "+request.getRemoteHost()+ "has some parameters missing", null);
		}
	}

	/**
	 * The Content-Type chooses the payload form: a zip file upload or a serialized Properties
	 * status object.
	 */
	private void handleStatusRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		response.setContentType("text/plain");
		String contentType = request.getContentType(); 
		String probeName = request.getHeader("probeName");
		String fileName = request.getHeader("filename");
		if(probeName != null){
			probeName = URLDecoder.decode(probeName,"UTF-8");
		}
		// The zip path needs Content-Type application/zip and a non-blank filename header.
		if("application/zip".equals(contentType) && fileName != null && !fileName.trim().equals("")){
			String zipFileName = FileConstants.SUPPORT_DIR + File.separator + fileName;
			String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();			
			String canonicalDestinationDirPath = new File(FileConstants.SUPPORT_DIR).getCanonicalPath();
			// The resolved path must lie strictly inside the support directory; a name such as
			// "../x.zip" resolves outside and gets 401. Appending the separator also rejects a
			// sibling directory whose name starts with the same text.
			if(!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)){
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED , "Unauthorised to access.");
				OpManagerLogger.DISTERR.fail("The file name is vulnerable :: "+fileName, null);
				return;
			}
			File zipDir = new File(FileConstants.SUPPORT_DIR);
			if(!zipDir.exists()){
				OpManagerLogger.DISTOUT.log("Creating the UpgradeManager logs directory :: "+zipDir.mkdirs(), 2);
			}
			// The body is copied in 10000-byte chunks, and an existing file with the same name is
			// overwritten.
			try(InputStream in = request.getInputStream();FileOutputStream fos = new FileOutputStream(zipFileName);){
				byte[] bytes = new byte[10000];
				int bytesRead;
				while((bytesRead = in.read(bytes)) != -1){
					fos.write(bytes,0,bytesRead);
				}
				fos.flush();
			}catch(Exception e){
				OpManagerLogger.DISTERR.fail("Exception occurred while handling the upgrade failure log of ["+probeName+"]",e);
			}
		}else{
			ITOMObjectInputStream ois = null;
			try{
				ois = new ITOMObjectInputStream(request.getInputStream());
				// The names of Properties and the numeric and timestamp classes are passed to the
				// stream before the object is read.
				String[] allowedClassNames = {Properties.class.getName(), Integer.class.getName(), Number.class.getName(), Timestamp.class.getName(), Long.class.getName()};
				ois.setClassName(allowedClassNames);
				Properties statusProp = (Properties)ois.readObject();
				OpManagerLogger.DISTOUT.log("UpgradeManagerServlet :: status update request " + statusProp, 2);
				// Missing keys take defaults: STATUS becomes DEFAULT, DESCRIPTION and REMARKS
				// become empty, SERVERMODE becomes "PRIMARY". A non-numeric STATUS throws, is
				// logged below, and nothing is updated.
				int status = statusProp.getProperty("STATUS") == null ? UpgradeManagerConstants.DEFAULT : Integer.parseInt(statusProp.getProperty("STATUS"));
				String desc = statusProp.getProperty("DESCRIPTION") == null ? "" : statusProp.getProperty("DESCRIPTION");
				String remarks = statusProp.getProperty("REMARKS") == null ? "" : statusProp.getProperty("REMARKS");
				String serverMode = statusProp.getProperty("SERVERMODE") == null ? "PRIMARY" : statusProp.getProperty("SERVERMODE","PRIMARY");
				// For probe builds below UI_UPGRADE_BUILD_NUMBER, the status code is mapped to its
				// backward-compatible value before it is stored.
				if(UpgradeManagerUtil.getInstance().getProbeBuild(false) < UpgradeManagerConstants.UI_UPGRADE_BUILD_NUMBER) {
					status = UpgradeManagerUtil.getInstance().getBackwardCompatibleStatusCode(status);
				}
				OpManagerLogger.DISTOUT.log("UpgradeManagerServlet :: status update request probeName: " + probeName + " serverMode: " + serverMode, 2);
				// The status is recorded against the URL-decoded probe name and the server mode.
				UpgradeManagerUtil.getInstance().updateUMDetails(probeName, serverMode, status, desc, remarks);
			}catch(Exception e){
				OpManagerLogger.DISTERR.fail("Exception occurred while handling the upgrade manager status request ", e);
			}finally{
				// The stream is closed even after a failed read, and close errors are logged.
				if(ois != null){
					try{
						ois.close();
					}catch(Exception e){
						OpManagerLogger.DISTERR.fail("Exception occurred while closing the input stream ", e);
					}
				}
			}
		}

	}

}
