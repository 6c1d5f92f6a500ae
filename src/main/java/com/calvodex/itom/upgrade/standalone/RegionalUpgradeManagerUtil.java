/*
 * Gives a probe-side upgrade process one shared helper for talking to a central server and for
 * handling local files. init stores the central address, identity values and optional proxy
 * settings from a Properties object. getConnection builds HTTP or HTTPS POST connections from that
 * state, adding identity and proxy headers, and sendDataToCentral uses those connections to upload
 * either a serialized object or a file. The remaining methods work on disk: they zip files, list
 * files whose names match a regex, and pick a downloaded .ppm file of an expected size. init must
 * run before any connection is made, because the URL and headers are read from the fields it sets.
 */
package com.calvodex.itom.upgrade.standalone;

import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class RegionalUpgradeManagerUtil 
{
	/**
	 * Lazily created single instance; getList and getPPMName reach their filter through
	 * getInstance rather than through this reference.
	 */
	private static RegionalUpgradeManagerUtil utilObject = null;
	
	/**
	 * All are set only by init; the proxy fields stay null, or keep values from an earlier init,
	 * unless isProxyEnabled is the string "true".
	 */
	private String centralHost, centralProtocol, probeName,authKey, probeID, proxyHost, proxyPort, proxyUserName, proxyPassword;
	private int centralPort;
	public boolean isInitialized = false;

	/**
	 * Static, so setLogger replaces it for every caller once init runs.
	 */
	private static Logger logger =  Logger.getLogger(UpgradeManagerConstants.LOGGER_NAME);
	
	/**
	 * Synchronized so that concurrent first calls cannot build two instances.
	 */
	public static synchronized RegionalUpgradeManagerUtil getInstance()
	{
		return (utilObject = (utilObject==null) ? new RegionalUpgradeManagerUtil() : utilObject);
	}
	
	/**
	 * centralPort must be stored as an Integer object, not a String, or the cast throws
	 * ClassCastException. isInitialized becomes true only if every step, setLogger included,
	 * completes.
	 */
	public void init(Properties initProps) throws Exception
	{
		centralHost = (String) initProps.get("centralHost");
		centralPort = (Integer) initProps.get("centralPort");
		centralProtocol = (String) initProps.get("centralProtocol");
		authKey = (String) initProps.get("authKey");
		probeName = (String) initProps.get("probeName");
        probeID = (String) initProps.get("probeID");
				
		if (initProps.get("isProxyEnabled") != null && ((String) initProps.get("isProxyEnabled")).equals("true"))
		{
			proxyHost = (String) initProps.get("host");
			proxyPort = (String) initProps.get("port");
			proxyUserName = (String) initProps.get("username");
			proxyPassword = (String) initProps.get("password");	
		}
		
		// loggerName must be present, because Logger.getLogger rejects null with a
		// NullPointerException, which would leave isInitialized false.
		setLogger((String) initProps.get("loggerName"));
		
		isInitialized = true;
	}
	
	private void setLogger(String loggerName)
	{    
		RegionalUpgradeManagerUtil.logger = Logger.getLogger(loggerName);
		RegionalUpgradeManagerUtil.logger.info("UpgradeManagerUtil class initilaized successfully");
	}
	
	/**
	 * Any existing zip with this name is deleted first. Entries use only the file name, so two
	 * sources with the same name in different directories produce duplicate entries, and
	 * ZipOutputStream throws on them. Any failure is thrown on to the caller.
	 */
	public void zipFiles(List filesTobeZipped, String zipFileName) throws Exception
	  {

	    File f = new File(zipFileName);

	    if (f.exists())
	    {
	      f.delete();
	    }

	    FileOutputStream fos = null;
	    FileInputStream fis = null;
	    try
	    {
	      byte[] buffer = new byte[1024];
	      fos = new FileOutputStream(zipFileName);

	      // Closing zos after the loop writes the archive's central directory. On a failure,
	      // finally closes only fos, so the zip left on disk is incomplete.
	      ZipOutputStream zos = new ZipOutputStream(fos);

	      for (int i = 0; i < filesTobeZipped.size(); i++)
	      {
	        File srcFile = new File((String) filesTobeZipped.get(i));
	        // Each stream is closed after its entry is written; if a copy fails, finally closes
	        // only the most recent one.
	        fis = new FileInputStream(srcFile);

	        zos.putNextEntry(new ZipEntry(srcFile.getName()));

	        int length;

	        while ((length = fis.read(buffer)) > 0)
	        {
	          zos.write(buffer, 0, length);
	        }

	        zos.closeEntry();

	        fis.close();
	      }

	      zos.close();
	    }
	    catch (Exception ioe)
	    {
	      ioe.printStackTrace();
	      throw ioe;
	    }
	    finally
	    {
	      try
	      {
	        if (fos != null)
	        {
	          fos.close();
	        }
	      }
	      catch (Exception e)
	      {
	      }
	      try
	      {
	        if (fis != null)
	        {
	          fis.close();
	        }
	      }
	      catch (Exception e)
	      {
	      }
	    }
	  }


	/**
	 * Sends data as a serialized Java object, so it must be Serializable; failures are logged, not
	 * thrown.
	 */
	public void sendDataToCentral( Object data ){
		sendDataToCentral(data, false, null, null);
	}
	
	/**
	 * In file mode the request goes to /servlet/UpgradeManagerServlet?operation=file with a zip
	 * Content-Type and a fileName header, and data is ignored. Otherwise it goes to
	 * ?operation=object and data is written with ObjectOutputStream. Every exception is caught and
	 * logged, so the caller gets no signal of failure.
	 */
	public void sendDataToCentral( Object data, boolean isFile, String filePath, String fileName )
	{
		BufferedOutputStream bos		= null;
		FileInputStream fis				= null;
		HttpURLConnection urlc			= null;
		ObjectOutputStream oos			= null;
		logger.info("Sending data to Central");
		try
		{
			Properties requestProp=new Properties();
			String operationParam = "";
			if ( isFile )
			{
				operationParam = "?operation=file";
				requestProp.put("Content-Type","application/zip");
				requestProp.put("fileName",fileName);
			}
			
			else
			{
				operationParam = "?operation=object";
				requestProp.put("Content-Type","application/octet-stream");
			}
			requestProp.put("requestType", UpgradeManagerConstants.STATUS_DATA_TRANSFER);
			// Entries in requestProp are set after the defaults in getConnection, so this
			// Content-Type replaces text/plain.
			urlc = getConnection(UpgradeManagerConstants.PPM_DOWNLOAD_SERVLET + operationParam,requestProp);

			if (urlc == null)
			{
				logger.info("Failed to establish with central server. connection made is null");
				throw new Exception("Unable to connect to Smart Update Manager Server. The URLConnection is null");
			}
			
			if( isFile )
			{
				logger.info("Sending file to Central");
				bos = new BufferedOutputStream(urlc.getOutputStream());
				fis = new FileInputStream(filePath + File.separator + fileName);
				// The buffer is sized from available(). For an empty file this is a zero-length
				// array and read returns 0 rather than -1, which ends the loop too.
				byte bytes[] = new byte[fis.available()];
				int i=0;
				while((i = fis.read(bytes)) > 0){
					bos.write(bytes,0,i);
				}
				bos.flush();
				// Reading the response completes the exchange; an error status from the server
				// makes getInputStream throw, which lands in the catch block.
				InputStream in = urlc.getInputStream();
				in.close();
			}
			else
			{
				logger.info("Sending status to  Central");
				oos = new ObjectOutputStream(urlc.getOutputStream());
				oos.writeObject(data);
				oos.flush();
				InputStream in = urlc.getInputStream();
				in.close();
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE,"##### Error while contacting Central",ex);
			ex.printStackTrace();
		}
		finally{
			try{
	        	if(bos!=null){
	        		try{	bos.close();	}catch(Exception ex){}
	        	}
	        	if(fis!=null){
	        		try{	fis.close();	}catch(Exception ex){}
	        	}
	        	if(oos!=null){
	        		try{	oos.close();	}catch(Exception ex){}
	        	}
           }catch(Exception e){
        	   
           }
		}
	}
	
	/**
	 * Sets probeName (URL-encoded as UTF-8), authKey and probeID headers, then any proxy
	 * credentials, then the caller's headers. setRequestProperty replaces a same-named earlier
	 * value, so caller headers win. probeName must be non-null for URLEncoder.encode.
	 */
	public HttpURLConnection getConnection(String urlPath, Properties requestProp) throws Exception
	{
		HttpURLConnection urlc = getConnection(urlPath);
		
		urlc.setDoInput(true);
		urlc.setDoOutput(true);
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Content-Type",
				"text/plain");
		urlc.setRequestProperty("probeName",
				URLEncoder.encode(probeName, "UTF-8"));
		urlc.setRequestProperty("authKey",authKey);
		urlc.setRequestProperty("probeID",probeID);
		
		setProxyAuthorizationHeader(urlc);
		if(requestProp!=null && !requestProp.isEmpty()){
			Iterator itr=requestProp.keySet().iterator();
			while(itr.hasNext()){
				String key=(String) itr.next();
				urlc.setRequestProperty(key,(String)requestProp.get(key));
			}
		}
		return urlc;
	}
	
	public HttpURLConnection getConnection(String urlPath) throws Exception
	{
		URL url = null;
				
		try
		{
			if (centralProtocol.equals("https"))
			{
				url = new URL("https", centralHost, centralPort, urlPath);
			}
			else
			{
				url = new URL("http", centralHost, centralPort, urlPath);
			}
		}
		catch (Exception ie)
		{
			throw new Exception(ie.toString());
		}

		if (url == null)
		{
			throw new Exception("Unable to connect to PPM Download Manager Server.The URL is null");
		}

		HttpURLConnection urlc = null;
		HttpsURLConnection httpsurlc = null;
		if (centralProtocol.equals("https"))
		{
			httpsurlc = (HttpsURLConnection) url.openConnection(getProxy());
			 EEFrameworkUtil.setHNV(httpsurlc, true);
		} else
		{
			 urlc = (HttpURLConnection) url.openConnection(getProxy());
		}
		
		return urlc == null ? httpsurlc : urlc;
	}
	
	/**
	 * A proxy is used only when both host and port are set. A non-numeric port makes
	 * Integer.parseInt throw NumberFormatException out of getConnection.
	 */
	private Proxy getProxy()
	{
		if (proxyHost == null || proxyPort == null)
		{
			return Proxy.NO_PROXY;
		}

		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
	}
	
	/**
	 * The header is added only when both the user name and the password are non-empty.
	 */
	private void setProxyAuthorizationHeader(URLConnection conn)
	{
		if ((proxyUserName != null) && !proxyUserName.equals("") && (proxyPassword != null) && !proxyPassword.equals(""))
		{
			String credentials = getBasicAuthorizationString(proxyUserName, proxyPassword);

			conn.setRequestProperty("Proxy-Authorization", credentials);
		}
	}
	
	/**
	 * For user and pass this gives "Basic dXNlcjpwYXNz". getBytes uses the platform default
	 * charset, so the result for non-ASCII credentials depends on that charset.
	 */
	private String getBasicAuthorizationString(String username, String password)
	{
		String credentials = username + ":" + password;

		return "Basic " + new String(Base64.getEncoder().encode(credentials.getBytes()));
	}
	
	/**
	 * matches tests the whole name, not a substring, and directories are always rejected. With
	 * PPM_REGEX, "Patch 1.ppm" is accepted but "a.ppm.bak" is not.
	 */
	public FileFilter getFileFilterForRegex(final String regex) {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if( pathname.isFile() ){
                    String fileName = pathname.getName();
                    if(fileName.matches(regex)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
	
	/**
	 * Returns the absolute paths of matching files. A missing directory gives an empty list. A
	 * path that exists but is not a directory makes listFiles return null; the stream call on it
	 * then throws, the exception is caught, and the list is again empty.
	 */
	public List getList(String regex, String directory){
        List fileLists = new ArrayList();
        File dir = null;
        try {
            dir = new File(directory);
            if (dir.exists()) {
                final FileFilter fileFilter = getInstance().getFileFilterForRegex(regex);
                File[] fileList = dir.listFiles(fileFilter);
                Arrays.stream(fileList).forEach(file -> fileLists.add(file.getAbsolutePath()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileLists;
    }
	
	/**
	 * Ensures UM_DIR exists, then walks its .ppm files in the order listFiles gives. Files larger
	 * than ppmSize are deleted and smaller ones are left alone. An equal-sized file is returned at
	 * once if validatePPM returns an empty result; otherwise the search continues and the last
	 * equal-sized name is returned. For "1000" with files of 1200 and 1000 bytes, the first is
	 * deleted and the second is the candidate. A non-numeric ppmSize is logged and gives null.
	 */
	public String getPPMName(String ppmSize)
    {
        String fileName = null;
        try
        {
            long size = Long.parseLong(ppmSize);
            UpgradeManagerUtil.getInstance().createDirs(UpgradeManagerConstants.UM_DIR);
            File dir = new File(UpgradeManagerConstants.UM_DIR);

            final FileFilter fileFilter = getInstance().getFileFilterForRegex(UpgradeManagerConstants.PPM_REGEX);

            final File[] fileList = dir.listFiles(fileFilter);

            for ( final File currFile :fileList )
            {
                logger.log(Level.INFO,"Current File [ {0} ] with size [ {1} ] expected size [ {2} ]",new Object[] {  currFile.getAbsolutePath(), currFile.length(), size });
                if ( currFile.length() > size )
                {
                	currFile.delete();
                } else if ( currFile.length() == size )
                {
                    fileName =  currFile.getName();
                    if( UpgradeManagerUtil.getInstance().validatePPM().isEmpty() ) {
                        return fileName;
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error occurred while get file name for upgrade",e);
        }
        return fileName;
    }
}
