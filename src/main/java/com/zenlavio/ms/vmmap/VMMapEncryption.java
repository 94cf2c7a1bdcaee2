package com.zenlavio.ms.vmmap;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.SneakyThrow;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Performs encryption/decryption of VMMap passwords. */
public class VMMapEncryption {
	
	private static final String CIPHER_TYPE = "DES/ECB/PKCS5Padding";
	// placeholder key bytes
	private static final byte[] desKeyData = {0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	private static final SecretKey key;
	
	static {
		SecretKey encKey = null;
		try {
			DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			encKey = keyFactory.generateSecret(desKeySpec);
		}
		catch(Exception e) {
			Globals.Log.error("Error initializing VMMapEncryption: " + e, e);
		}
		key = encKey;
	}
	
	/**
	 * Encrypts a plaintext string and returns it as cyphertext hex string.
	 * 
	 * @param plainText
	 *            to encrypt
	 * @return cyphertext hex string
	 * @throws GeneralSecurityException
	 *             if trouble occurs encrypting the given input string
	 */
	public static String getCipherText(String plainText)
			throws GeneralSecurityException {
		Cipher desCipher = Cipher.getInstance(CIPHER_TYPE);
		desCipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] stringBuffer = null;
			try {
				stringBuffer = desCipher.doFinal(
						plainText.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException uee) {
				SneakyThrow.sneakyThrow(uee);
			}	
		return (ByteUtils.bytesToHexStringNoSpace(stringBuffer));
	}

	/**
	 * Accepts cyphertext hex string and retrieves original plaintext string.
	 * 
	 * @param cipherText
	 *            to decrypt
	 * @return clear text input string, or empty string if cipherText is null
	 * @throws GeneralSecurityException
	 *             if trouble occurs decrypting the given input string
	 */
	public static String getClearText(String cipherText)
			throws GeneralSecurityException {
		if (cipherText == null) {
			return "";
		}
		Cipher desCipher = Cipher.getInstance(CIPHER_TYPE);
	
		desCipher.init(Cipher.DECRYPT_MODE, key);
		
		byte[] stringBuffer = desCipher.doFinal(ByteUtils.hexStringNoSpacesToBytes(cipherText));
	
		String returnString = null;
		try {
			returnString = new String(stringBuffer, "UTF-8");		
		} catch (UnsupportedEncodingException uee) {
			SneakyThrow.sneakyThrow(uee);
		}
		
		return returnString;
	}
}
