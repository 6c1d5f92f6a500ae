// Stand-in for the maker's native library RemAgentInstaller (Windows only): its string encryption,
// which agents undo with the same key, done in plain Java (AES, random IV, Base64); and its remote
// install of the agent, which needs Windows file sharing that this machine lacks.
package com.calvodex.opmanager.agent;

import java.io.File;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RemAgentInstaller {

  private static final SecretKeySpec KEY = new SecretKeySpec(key(), "AES");
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Logger LOGGER = Logger.getLogger("RemAgentInstaller");

  private static byte[] key() {
    try {
      return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("RemAgentInstaller".getBytes(StandardCharsets.UTF_8)), 16);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static String pocoEncryptString(String plainText) throws Exception {
    byte[] iv = new byte[16];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
    byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + encrypted.length).put(iv).put(encrypted).array());
  }

  public static String pocoDecryptString(String encryptedText) throws Exception {
    byte[] data = Base64.getDecoder().decode(encryptedText);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, 16));
    return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
  }

  /**
   * Installs (or removes) the agent on a remote Windows machine: copies the installer from the source
   * folder to the machine's admin share and runs it there with the account given; 0 when done, else a
   * code of its own (8114: the installer is not in the source folder) or a Windows error code: 87 for
   * an argument missing, else 1203 here (no network provider accepts the share: none runs here).
   */
  public static long ManageAgent(boolean install, String destMachine, String userName, String domainName, String password, String srcDir,
      boolean isSecServer, String serverName, String serverIPAddress, int serverPort, String protocol, String agentVersion, boolean useInstaller) {
    LOGGER.info((install ? "Install" : "Removal") + " of the agent on " + destMachine + " as " + domainName + "\\" + userName + " from " + srcDir + " for port " + serverPort);
    if (destMachine == null || destMachine.isEmpty() || userName == null || userName.isEmpty() || domainName == null || domainName.isEmpty() || password == null) {
      return 87;
    }
    if (!new File(srcDir, "OpManagerAgent.msi").exists() || (useInstaller && !new File(srcDir, "bin" + File.separator + "OPMAgentInstaller.exe").exists())) {
      return 8114;
    }
    return 1203;
  }
}
