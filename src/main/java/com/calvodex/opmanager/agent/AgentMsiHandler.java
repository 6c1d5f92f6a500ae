/*
 * Builds and checks the agent download package, a zip that holds the agent MSI and a server-info
 * JSON. Each file is checked by its SHA-256 against an expected value kept in a static map keyed
 * by file name. Shipped binaries get their expected values from populateAgentChecksumFromDB. The
 * generated JSON and zip get theirs from updateChecksumForFile, which hashes each file right after
 * it is written. Two fair read-write locks keep checksum checks of the JSON or the zip from
 * overlapping the recording of that file's new checksum. setZipFileName renames the zip when the
 * probe name changes and moves its cached checksum to the new name.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AgentMsiHandler
{
    /**
     * Lazily created shared instance. The checksum map is static, so every caller works against
     * the same expected values.
     */
    private static AgentMsiHandler msiHandler = null;
    /**
     * Guards the server-info JSON checksum: a read lock while validating, a write lock while
     * recording. Fairness makes a waiting writer go ahead of readers that arrive later.
     */
    private ReadWriteLock agentJsonLock = new ReentrantReadWriteLock(true);
    private ReadWriteLock agentDldLock = new ReentrantReadWriteLock(true);
    /**
     * Maps a bare file name to its expected lowercase hex SHA-256. Keys are either the shipped
     * file names loaded from the database, the JSON name, or the current zip name.
     */
    private static ConcurrentHashMap agentChecksums = new ConcurrentHashMap();

    /**
     * The second null check inside the synchronized block stops two threads that both saw null
     * from each building an instance.
     */
    public static AgentMsiHandler getInstance()
    {
        if(msiHandler == null)
        {
            synchronized(AgentMsiHandler.class)
            {
                msiHandler = (msiHandler == null) ? new AgentMsiHandler() : msiHandler;
            }
        }
        return msiHandler;
    }
    
    /**
     * Returns true only when the MSI checksum matches, the JSON was rewritten with its checksum
     * recorded, and the zip was written with its checksum recorded. Each finished run writes an
     * audit entry at level 3 on success or level 1 on failure.
     */
    public boolean createAgentDownloadFile()
    {
        boolean zipCreated = false;
        Properties auditProps = new Properties();
        auditProps.put("TIME",System.currentTimeMillis()+"");
        auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download.checksum")+"");
        auditProps.put("USERNAME","System");
        try
        {
            auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
            File dldDirPath = new File(AgentConstants.AGENT_DLD_DIR);
            File dldFile = new File(AgentConstants.agent_DOWNLOAD_PATH);
            
            if(!dldDirPath.exists())
            {
                dldDirPath.mkdirs();
            }
			
			// A path that fails the whitelist check returns before isZipUpdated is touched and
			// before any audit entry is written.
			if(!AgentUtil.getInstance().validateWhitelistedPath(dldFile)){
				AgentLogger.printErr(1, "[Agent Action]:: createAgentDownloadFile operation skipped due to File Integrity Failed. dldZip FileName : "+AgentConstants.agent_DOWNLOAD_PATH);
				return false;
			}
            
            // The old zip is removed before any validation, so a failed MSI check leaves no zip on
            // disk rather than a stale one.
            if(dldFile.exists())
            {
                dldFile.delete();
            }
            
            // Short-circuit order matters here: the JSON is regenerated only after the MSI passes,
            // and the zip is built only when both steps succeed.
            if(validateChecksumForFile("OpManagerAgent.msi") && createServerInfoJsonFile())
            {
                zipCreated = createAgentDldZip();
            }
          }
        catch(Exception dldEx)
        {
            AgentLogger.printErr(1, "Exception Occured while processing Agent Download Validation", dldEx);
        }

        // Set on failure as well. checkAndDownloadAgent and getExactFileChecksum read this flag
        // and rebuild only while it is false.
        AgentUpgradeHandler.isZipUpdated = zipCreated;
        if(zipCreated)
        {
            auditProps.put("LEVEL",3);
            auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.file.creation.success"),AgentConstants.agent_DOWNLOAD));
            AgentLogger.printLog(1, "Agent Download ZipFile created Successfully!!!!");
        }
        else
        {
            auditProps.put("LEVEL",1);
            auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.checksum.valid.failure"),AgentConstants.agent_DOWNLOAD));
            AgentLogger.printLog(1, "Failed to Create Agent Download ZipFile!!!!");
        }	
        AuditUtil.getInstance().auditEntry(auditProps);
        return zipCreated;
    }
    
    /**
     * Writes the MSI and the JSON into one zip named by the current download name, then records
     * the zip's checksum. It returns false on any I/O error or when that checksum cannot be
     * recorded.
     */
    private boolean createAgentDldZip()
    {
        ZipOutputStream zos = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean zipCreated = true;
        try
        {
            File zipFileDir = new File(AgentConstants.AGENT_DLD_DIR);
            fos = new FileOutputStream(zipFileDir.getPath()+File.separator+AgentConstants.agent_DOWNLOAD);
            zos = new ZipOutputStream(fos);
            int bytesIn = 0 ;
            // The copy uses a fixed 3072-byte buffer, and only the bytesIn bytes that each read
            // returns are written.
            byte[ ] data = new byte[3072] ;
            List <File>files = new ArrayList <File>();
            files.add(new File(AgentConstants.AGENT_MSI_PATH));
            files.add(new File(AgentConstants.AGENT_JSON_PATH));
            
            for (File file : files) {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis) ;
                // Entries use the bare file name, so both files sit at the root of the archive.
                zos.putNextEntry(new ZipEntry(file.getName()));
                while((bytesIn = bis.read(data)) != -1)
                {
                    zos.write(data, 0, bytesIn);
                }
                zos.closeEntry();
                zos.flush();
                // Each input file is closed before the next one is opened. The finally block only
                // closes whatever was opened last again.
                try
                {
                    if(bis != null)
                    {
                        bis.close();
                    }
                    if(fis != null)
                    {
                        fis.close();
                    }
                }
                catch(Exception ex)
                {
                    AgentLogger.printErr(4, "Ignore this error ", ex);
                }
            }
            // Closing the zip stream writes the archive's central directory, so the checksum taken
            // next covers a complete zip rather than a partial one.
            zos.close();
            zipCreated = updateChecksumForFile(AgentConstants.agent_DOWNLOAD);
        }
        catch(Exception e)
        {
            AgentLogger.printErr(1, "Error occured while creating Agent Download Zip File.", e);
            zipCreated = false;
        }
        finally
        {
            try
            {
                if(fos != null)
                {
                    fos.close();
                }
                if(bis != null)
                {
                    bis.close();
                }
                if(fis != null)
                {
                    fis.close();
                }
            }
            catch(Exception ex)
            {
                AgentLogger.printErr(4, "Ignore this error ", ex);
            }
        }
        return zipCreated;
    }

    /**
     * Rewrites the server-info JSON from AgentUtil's server-info map and records its new checksum.
     * It returns true only when that checksum was stored.
     */
    private boolean createServerInfoJsonFile()
    {
        Map jsonMap = null;
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        boolean result = false;
        try
        {
            File agentJsonFile = new File(AgentConstants.AGENT_JSON_PATH);
            
            // The whitelist check runs before the delete, so a rejected path leaves the existing
            // file and its cached checksum as they were.
            if(!AgentUtil.getInstance().validateWhitelistedPath(agentJsonFile)){
                AgentLogger.printErr(1, "[Agent Action]:: Agent ServerInfo JsonFile creation Skipped due to File Integrity Failed. agentJsonFile : "+AgentConstants.AGENT_JSON_PATH);
                return false;
            }
            
            if(agentJsonFile.exists())
            {
                agentJsonFile.delete();
            }
            
            jsonMap = AgentUtil.getInstance().getAgentServerInfo();
            fos = new FileOutputStream(agentJsonFile);
            // Java's UTF-16LE encoder writes no byte-order mark, so the file holds two-byte
            // little-endian code units only.
            Charset charset = Charset.forName("UTF-16LE");
            osw = new OutputStreamWriter(fos,charset);
            String jsonString = new String(AgentUtil.mapToJSON(jsonMap).getBytes("UTF-16LE"), "UTF-16LE");
            osw.write(jsonString);
            // The flush pushes the encoder's buffered bytes into the file before it is hashed,
            // because the streams are closed only later in finally.
            osw.flush();
            result = updateChecksumForFile("OPMAgentServerInfo.json");
            
        }
        catch(Exception jsonEx)
        {
            AgentLogger.printErr(1, "Error occured while creating Agent ServerInfo JsonFile.", jsonEx);
        }
        finally
        {
            try
            {
                if(osw !=null)
                {
                    osw.close();
                }
                if(fos != null)
                {
                    fos.close();
                }
            }
            catch(Exception ex)
            {
                AgentLogger.printErr(4, "Ignore this error ", ex);
            }
        }
        return result;
    }
    
    /**
     * Returns the file's SHA-256 as lowercase hex, 64 characters. It returns an empty string when
     * the path fails the whitelist check or the file does not exist. Read errors are logged and
     * rethrown to the caller.
     */
    private String getFileChecksum(String fileName) throws Exception {
        FileInputStream fis = null;
        StringBuilder checkSum = new StringBuilder();
        try {
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            File inputFile = new File(fileName);
			
			if(AgentUtil.getInstance().validateWhitelistedPath(inputFile)) {
				if(inputFile.exists()) {
					fis = new FileInputStream(inputFile);
           
					byte[]      byteArray = new byte[1024];
					int         bytesCount = 0; 
					while((bytesCount = fis.read(byteArray)) != -1) {
						sha256Digest.update(byteArray, 0, bytesCount);
					}
					byte[] bytes = sha256Digest.digest();
           
					for(int i = 0; i < bytes.length; i++) {
						// Adding 0x100 forces three hex digits, and the leading one is dropped.
						// For example, byte 0x0A gives 10+256=266, which is "10a" and becomes
						// "0a". Byte -1 masks to 255, plus 256 is 511, which is "1ff" and becomes
						// "ff".
						checkSum.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
					}
				}
			} else {
				AgentLogger.printLog(1, "AgentMsiHandler :: getFileChecksum : "+ fileName + " : Not whitelisted");
			}
       } catch(Exception e){
			OpManagerLogger.printErr(1,"Exception in getFileChecksum() AgentMsiHandler Checksum Util "+e.getMessage(),e); 
			e.printStackTrace();
			throw e;
       }finally{
           try{ 
               if(fis != null)fis.close();
           }catch(Exception e){}      
       }
       return checkSum.toString();
    }

    /**
     * Checks run in a fixed order and the first failure decides the status. The checks are: MSI or
     * JSON missing, their checksums, installer files missing, then the installer checksums.
     * validateChecksumForFile catches its own errors, so a hashing error there shows as
     * FAILED_CHECKSUM rather than FAILED_UNKNOWN.
     */
    public String deployAgentPreValidation()
    {
        try
        {
            File fMsi = new File(AgentConstants.AGENT_MSI_PATH);
            File fJson = new File(AgentConstants.AGENT_JSON_PATH);
            if(!fMsi.exists() || !fJson.exists())
            {
                return "FAILED_FILE_NOT_FOUND";
            }
            if(!validateChecksumForFile("OpManagerAgent.msi") || !validateChecksumForFile("OPMAgentServerInfo.json"))
            {
                return "FAILED_CHECKSUM";
            }
            if(!new File(AgentConstants.AGENT_INSTALLER_PATH).exists() || !new File(AgentConstants.AGENT_INSTALLER_SVC_PATH).exists())
            {
                return "FAILED_INSTALLER_DISABLED";
            }
            if(!validateChecksumForFile("OPMAgentInstaller.exe") || !validateChecksumForFile("OPMAgentInstallerSvc.exe"))
            {
                return "FAILED_CHECKSUM";
            }
        }
        catch(Exception unknownEx)
        {
            AgentLogger.printErr(1, "Exception occured on validation during deploy Agent", unknownEx);
            return "FAILED_UNKNOWN";  
        }
        return "ERROR_SUCCESS";
    }
    
    /**
     * Compares the file's current hash with its expected value. A name that none of the branches
     * handles leaves passed false and is logged as a failed validation.
     */
    public boolean validateChecksumForFile(String fileName)
    {
        Lock readLock = null;
        boolean passed = false;
        try{
            if(fileName.equals("OPMAgentServerInfo.json"))
            {
                // The read lock is held across both the expected-value lookup and the hash, so
                // recording a new JSON checksum cannot swap the cached value in the middle of a
                // comparison.
                readLock = agentJsonLock.readLock();
                readLock.lock();
                passed = matches(AgentConstants.AGENT_JSON_PATH, getExactFileChecksum("OPMAgentServerInfo.json"));
            }
            else if(fileName.equals(AgentConstants.agent_DOWNLOAD))
            {
                // Taken before the read lock: with no cached value it rebuilds the zip, which needs the write lock.
                String exactChecksum = getExactFileChecksum(AgentConstants.agent_DOWNLOAD);
                readLock = agentDldLock.readLock();
                readLock.lock();
                passed = matches(AgentConstants.agent_DOWNLOAD_PATH, exactChecksum);
            }
            else if(fileName.equals("OpManagerAgent.msi"))
            {
                // The MSI, installer and upgrader branches take no lock. Their expected values
                // come only from populateAgentChecksumFromDB, because setAgentFileChecksum refuses
                // these names.
                passed = matches(AgentConstants.AGENT_MSI_PATH, getExactFileChecksum("OpManagerAgent.msi"));
            }
            else if(fileName.equals("OPMAgentInstaller.exe"))
            {
                passed = matches(AgentConstants.AGENT_INSTALLER_PATH, getExactFileChecksum("OPMAgentInstaller.exe"));
            }
            else if(fileName.equals("OPMAgentInstallerSvc.exe"))
            {
                passed = matches(AgentConstants.AGENT_INSTALLER_SVC_PATH, getExactFileChecksum("OPMAgentInstallerSvc.exe"));
            }
            else if(fileName.equals("OpManagerAgentUpgrade.exe"))
            {
                passed = matches(AgentConstants.AGENT_UPGRADER_PATH, getExactFileChecksum("OpManagerAgentUpgrade.exe"));
            }
            else if(fileName.equals("OpManagerAgentUpgrade_125583.exe"))
            {
                passed = matches(AgentConstants.AGENT_UPGRADER_OLDSIGN_PATH, getExactFileChecksum("OpManagerAgentUpgrade_125583.exe"));
            }
        }
        catch(Exception ex)
        {
            AgentLogger.printErr(1, "Error occured while validating checksum for Agent file"+fileName, ex);
        }
        finally
        {
            // The lock is released only in the JSON and zip branches, the only ones that took it.
            if(readLock != null)
            {
                readLock.unlock();
            }
        }
        if(!passed)
        {
            AgentLogger.printLog(1, "Agent File Operation :: Checksum Validation failed for file "+fileName);
        }      
        return passed;
    }

    /**
     * A file matches only a checksum that is known: a missing file ("") never passes.
     */
    private boolean matches(String filePath, String exactChecksum) throws Exception
    {
        String checksum = getFileChecksum(filePath);
        return !checksum.equals("") && checksum.equals(exactChecksum);
    }

    /**
     * Hashes the JSON or the current zip under that file's write lock and caches the result.
     * Callers pass only these two names. It returns false when the hash is empty, because the path
     * was not whitelisted or the file is missing, and the previous cached value then stays in
     * place.
     */
    private boolean updateChecksumForFile(String fileName)
    {
        Lock writeLock = null;
        boolean uptResult = false;
        try{
            String SHA256FromFile = "";
            if(fileName.equals("OPMAgentServerInfo.json"))
            {
                writeLock = agentJsonLock.writeLock();
                writeLock.lock();
                SHA256FromFile = getFileChecksum(AgentConstants.AGENT_JSON_PATH);
            }
            else if(fileName.equals(AgentConstants.agent_DOWNLOAD))
            {
                writeLock = agentDldLock.writeLock();
                writeLock.lock();    
                SHA256FromFile = getFileChecksum(AgentConstants.agent_DOWNLOAD_PATH);
            }
            if(!SHA256FromFile.equals("")){
                setAgentFileChecksum(fileName,SHA256FromFile);uptResult = true;}
        }
        catch(Exception ex)
        {
            AgentLogger.printErr(1, "Error occured on updating checksum for Agent file"+fileName, ex);
        }
        finally
        {
            writeLock.unlock();
        }
        return uptResult;
    }
    
    /**
     * dldZipCreated starts as true, so when isZipUpdated is already set the existing zip is
     * validated without a rebuild. The method returns true only when the zip's checksum matches.
     */
    public boolean checkAndDownloadAgent()
    {
        boolean dldValidation = false;
        boolean dldZipCreated = true;
        try
        {
            if(!AgentUpgradeHandler.isZipUpdated)
            {
                dldZipCreated = createAgentDownloadFile();
            }

            if(dldZipCreated)
            {
                dldValidation = validateChecksumForFile(AgentConstants.agent_DOWNLOAD);
            }
        }
        catch(Exception dldEx)
        {
            dldEx.printStackTrace();
        }
        return dldValidation;
    }
    
    /**
     * The file's hash is passed to AgentRequestHandler under agentKey. An empty hash, from a path
     * that is not whitelisted or a missing file, is logged and skipped. A null or empty name
     * returns before any hashing.
     */
    public void addQueryconfChecksum(String fileName, String agentKey) {
        if(fileName == null|| fileName.equals(""))
        {
            AgentLogger.printLog(1, "The fileName inside addQueryconfChecksum is null and hence failed to generate checksum");
            return;
        }
        try {
            String checksum = getFileChecksum(fileName);
            if(checksum!=null && !"".equals(checksum)){
                AgentRequestHandler.getInstance().setQueryconfChecksum(agentKey,checksum);
            }else{
                AgentLogger.printLog(1, "Ignoring the getQueryconfChecksum method as the file "+ fileName + " is out of scope ");
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, " Error occured on adding checksum entry for queryconf file download request for the agent "+agentKey, e);
        }
    }
    
    /**
     * Loads the expected checksums of shipped files from the whitelist store, each looked up by
     * directory and name. Until this runs, lookups for these names give an empty string and their
     * validation fails. ConcurrentHashMap rejects null values, so a null from the store throws,
     * and the entries after it are not loaded.
     */
    public void populateAgentChecksumFromDB() throws Exception
   {
      try{
        String WHITELIST_DIR="";
        String BIN_FOLDER="/bin";

        WhitelistHandler whitelistHandler = WhitelistHandler.getInstance();
        agentChecksums.put("OpManagerAgent.msi",whitelistHandler.getFileChecksumFromDB(WHITELIST_DIR, "OpManagerAgent.msi"));
        agentChecksums.put("OpManagerAgentUpgrade.exe",whitelistHandler.getFileChecksumFromDB(WHITELIST_DIR, "OpManagerAgentUpgrade.exe"));
        agentChecksums.put("OpManagerAgentUpgrade_125583.exe",whitelistHandler.getFileChecksumFromDB(WHITELIST_DIR, "OpManagerAgentUpgrade_125583.exe"));
        agentChecksums.put("OPMAgentInstaller.exe",whitelistHandler.getFileChecksumFromDB(BIN_FOLDER, "OPMAgentInstaller.exe"));
        agentChecksums.put("OPMAgentInstallerSvc.exe",whitelistHandler.getFileChecksumFromDB(BIN_FOLDER, "OPMAgentInstallerSvc.exe"));
        agentChecksums.put("tracetcp.exe",whitelistHandler.getFileChecksumFromDB("/tools/NetworkPath", "tracetcp.exe"));
        agentChecksums.put("FileOPM.vbs",whitelistHandler.getFileChecksumFromDB(WHITELIST_DIR, "FileOPM.vbs"));
        agentChecksums.put("FolderOPM.vbs",whitelistHandler.getFileChecksumFromDB(WHITELIST_DIR, "FolderOPM.vbs"));
      }catch(Exception e){
        e.printStackTrace();
      }  
   }
    
    /**
     * Looks the name up in the cache. On a miss for the current zip name while isZipUpdated is
     * false, it rebuilds the zip, which caches the zip's checksum, and reads the value back. Any
     * other miss returns an empty string, which matches() never accepts.
     */
    public String getExactFileChecksum(String fileName){
        String checksum ="";
        if(agentChecksums.containsKey(fileName)){
            checksum = (String) agentChecksums.get(fileName);
        }else{
				if(fileName.equals(AgentConstants.agent_DOWNLOAD))
				{
					AgentLogger.printLog(3, "AgentMSIHandler :: Checksum not found in cache for file " + fileName + " ,hence going to regenerate the file again.");
					if(!AgentUpgradeHandler.isZipUpdated)
					{
						boolean dldResult = createAgentDownloadFile();
						if(dldResult && agentChecksums.containsKey(fileName)){
							checksum = (String) agentChecksums.get(fileName);
						}
					}
				}
        }
        return checksum;
    }
    
    /**
     * Only the current zip name and the JSON name are stored. Any other name is ignored, so
     * shipped-file expectations cannot be changed through this method.
     */
    public void setAgentFileChecksum(String fileName,String checksum)
    {
        if(fileName.equals(AgentConstants.agent_DOWNLOAD) || fileName.equals("OPMAgentServerInfo.json"))
        {
            agentChecksums.put(fileName, checksum);
        }
    }
	
	/**
	 * Runs only on a probe. It renames the download zip to the fixed agent prefix, an underscore,
	 * newName, and ".zip", all in the download directory.
	 */
	public void setZipFileName(String newName, boolean isStartup){
        try {
			if(!NmsUtil.isProbe || newName == null || newName.equals("")){
				return;
			}
			
			boolean isUpdated = false;
			
			AgentLogger.printLog(3, "@@@@@@@ Entering setZipFileName :: isStartup - "+isStartup+" updatedName "+newName+"@@@@@@@");
			
			String newZipName = "OpManagerAgent_"+newName+".zip";
			String newFilePath = AgentConstants.AGENT_DLD_DIR+File.separator+newZipName;
			
			// At startup only the name and path constants change. No file is touched and no
			// checksum is moved.
			if(isStartup){
				AgentConstants.agent_DOWNLOAD = newZipName;
				AgentConstants.agent_DOWNLOAD_PATH = newFilePath;
				AgentLogger.printLog(3, "setZipFileName :: Agent zip file name and path updated during Startup!!!");
				return;
			}
			
			String oldZipName = AgentConstants.agent_DOWNLOAD;
			File oldFile = new File(AgentConstants.agent_DOWNLOAD_PATH);
			File newFile = new File(newFilePath);
			
			if(newZipName.equals(oldZipName)){
				AgentLogger.printLog(3, "setZipFileName :: Agent Zip file name is not renamed as the Probe Name is not updated!!!");
				return;
			}
			
			AgentUtil util = AgentUtil.getInstance();
			
			// Both the old and the new path must pass the whitelist check before anything is
			// copied, renamed or rebuilt.
			if(!util.validateWhitelistedPath(oldFile) || !util.validateWhitelistedPath(newFile)) {
				AgentLogger.printErr(1,"[Agent Action] - Update Agent zip file operation skipped due to File Integrity Failed. OldFileName : "+AgentConstants.agent_DOWNLOAD_PATH+" NewFileName : "+newFilePath);
				return;
			}
				
			isUpdated = true;
			
			if(oldFile.exists()){
				// A passing check here means the old name has a cached checksum, so the remove
				// below returns a real value.
				if(validateChecksumForFile(AgentConstants.agent_DOWNLOAD)){
					Files.copy(oldFile.toPath(),newFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
					// The constants are switched before setAgentFileChecksum is called, because
					// that method stores only under the current zip name, which must already be
					// the new one.
					AgentConstants.agent_DOWNLOAD = newZipName;
					AgentConstants.agent_DOWNLOAD_PATH = newFilePath;
					setAgentFileChecksum(AgentConstants.agent_DOWNLOAD,(String)agentChecksums.remove(oldZipName));
					oldFile.delete();
					AgentLogger.printLog(3, "setZipFileName :: New file with new Probe name is created as "+newFilePath);
				}
				else
				{
					isUpdated = false;
					AgentLogger.printLog(3, "setZipFileName :: Agent file "+oldZipName+"'s checksum validation failed, So unable to peform zip renaming operation!!!");
				}
			}else{
				// The constants switch first, so the rebuild below writes the zip under the new
				// name. When isZipUpdated is already true, the constants still change but no zip
				// is built and isUpdated stays false.
				AgentConstants.agent_DOWNLOAD = newZipName;
				AgentConstants.agent_DOWNLOAD_PATH = newFilePath;
				if(!AgentUpgradeHandler.isZipUpdated)
				{
					isUpdated = createAgentDownloadFile();
					AgentLogger.printLog(3, "setZipFileName :: "+newZipName+" file wasn't created and trying again. AgentZip File creation status - "+isUpdated);
				}
				else
				{
					isUpdated = false;
					AgentLogger.printLog(3, "setZipFileName :: Agent file "+oldZipName+" is Missing, So unable to peform zip renaming operation!!!");
				} 
			}
			// An audit entry is written only when the zip was copied or rebuilt under the new
			// name.
			if(isUpdated)
			{
				Properties auditProps = new Properties();
				auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download.checksum")+"");
				auditProps.put("TIME",System.currentTimeMillis()+"");
				auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.file.rename.success"),oldZipName,AgentConstants.agent_DOWNLOAD));
				auditProps.put("MOID", "-1");
				auditProps.put("LEVEL",3);
				auditProps.put("USERNAME", "System");  
				auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
				AuditUtil.getInstance().auditEntry(auditProps);
				AgentLogger.printLog(3, "setZipFileName :: Agent zip file "+AgentConstants.agent_DOWNLOAD+" renamed successfully!!!");
			}
			
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
