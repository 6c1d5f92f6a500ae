// Stand-in for the maker's native library RemAgentInstaller (Windows only): its string encryption,
// which agents undo with the same key, done in plain Java (AES, random IV, Base64).
package com.calvodex.opmanager.agent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RemAgentInstaller {

  private static final SecretKeySpec KEY = new SecretKeySpec(key(), "AES");
  private static final SecureRandom RANDOM = new SecureRandom();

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
}
