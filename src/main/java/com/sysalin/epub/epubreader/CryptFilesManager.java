package com.sysalin.epub.epubreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 
 * Handles the encryption/decryption of files
 * 
 * Log cat:
 * 
 * CryptFilesManager - anything related to creating the initialization Vector (IV)
 * 
 *
 */
public class CryptFilesManager {
	
	/**
	 * Builds the singleton once. Later calls return it and ignore their arguments. getInstance()
	 * returns null until this has run.
	 */
	public static CryptFilesManager initialize(Context context,
			SharedPreferences prefs) {
		
		if (instance == null) {
			instance = new CryptFilesManager(prefs);
			
			// If no value for IV was saved, saved it.
			if (!instance.preferences.contains("crypt.secret")) {
				
				// Note: we assume here it's OK to look only at secret, not
				// IV at the same time, as both are saved together.
				
				String iv = deriveSecret(context,"1");
				// IV and key are random on the first run and reused from preferences afterwards,
				// so earlier encrypted files stay readable. Losing these preferences makes those
				// files unreadable.
				String secret = deriveSecret(context,"2");
				
				SharedPreferences.Editor editor = instance.preferences.edit();
				editor.putString("crypt.iv", iv);
				editor.putString("crypt.secret", secret);
				// commit() writes synchronously, so both values are stored before they are read
				// below.
				editor.commit();
				
			}
			
			try {
				
				// Base64 of a 64-byte digest is 88 characters. The first 16 give a 16-byte IV and
				// the first 32 give a 32-byte AES key, because ISO-8859-1 maps each Base64
				// character to one byte.
				String ivStr = instance.preferences.getString("crypt.iv",null).substring(0,16);
				byte[] iv = ivStr.getBytes(Charset.forName("ISO-8859-1"));
				
				instance.iv = new IvParameterSpec(iv);
					
				String secretStr = instance.preferences.getString("crypt.secret",null).substring(0,32);
				byte[] secret = secretStr.getBytes(Charset.forName("ISO-8859-1"));
				instance.secretKey = new SecretKeySpec(secret, "AES");
				
				
			} catch (Exception e) {
				// On failure iv or secretKey stay null, and both cipher factories then fall back
				// to NullCipher.
				e.printStackTrace();
				Log.e("CryptFilesManager","Unable to create IV or secret key",e);
			}

		}
		
		return instance;
		
	}
	

	
	public static CryptFilesManager getInstance() {
		return instance;
	}
	
	/**
	 * 
	 * @return a NullCipher if it couldn't be constructed due to any error in key parameters
	 */
	public Cipher createEncryptionCipher(boolean nullCipher) {

		Cipher encryptionCipher = null;
		
		if (nullCipher) {
			encryptionCipher =  new NullCipher();
		} else { 
			
			// Any failure, including a missing key, gives a NullCipher, so the output is written
			// unencrypted.
			try {
				// Initialize the cipher for encryption
				encryptionCipher = Cipher.getInstance(
						"AES/CBC/PKCS5Padding", "BC");
				encryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("CryptFilesManager","Unable to create encryptionCipher",e);
				// if we were unable to create a cipher, better damaged files
				// than crashed app
				encryptionCipher =  new NullCipher();
			}
		}
		
		return encryptionCipher;
	}
	
	/**
	 * 
	 * @return a NullCipher if it couldn't be constructed due to any error in key parameters
	 */
	public Cipher createDecryptionCipher(boolean nullCipher) {

		Cipher decipher = null;

		if (nullCipher) {
			decipher = new NullCipher();
		} else {
			try {
				// Initialize the cipher for decryption
				decipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
				// Uses the same per-install key and IV as encryption, so files from
				// createEncryptionCipher(false) can be read back.
				decipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("CryptFilesManager", "Unable to create decryptionCipher",
						e);
				// if we were unable to create a cipher, better damaged files
				// than crashed app
				decipher = new NullCipher();
			}
		}
		return decipher;
	}
	
	
	
	private CryptFilesManager(SharedPreferences preferences) {
		this.preferences = preferences;
	}
	
	/**
	 * Returns Base64 of SHA-512 over the time, ANDROID_ID, secretPiece and 64 random bytes.
	 * Without SHA-512, the random bytes alone are encoded.
	 */
	private static String deriveSecret(Context context, String secretPiece) {
		
		
		// The timestamp, the Android ID and random bytes are used as sources of entropy.

		String timestamp = String.valueOf((new Date()).getTime());

		String sourceOfEntropy = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		byte[] randomBytes = new byte[64];
		new SecureRandom().nextBytes(randomBytes);
		
		String info = null;
		
		try {
			MessageDigest digester;
			digester = MessageDigest.getInstance("SHA-512");
			digester.update(timestamp.getBytes(Charset.forName("ISO-8859-1")));
			digester.update(sourceOfEntropy.getBytes(Charset.forName("ISO-8859-1")));
			digester.update(secretPiece.getBytes(Charset.forName("ISO-8859-1")));
			digester.update(randomBytes);
			byte[] digested = digester.digest();
			info = Base64.encodeToString(digested, Base64.DEFAULT);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.d("CryptFilesManager",
					"The digest for IV/secret key is not hashed due to missing algorithm.");
			info = Base64.encodeToString(randomBytes, Base64.DEFAULT);
		}
		
		return info;
		
	}
	
	private IvParameterSpec iv;
	private SecretKeySpec secretKey;
	private SharedPreferences preferences;
	
	private static CryptFilesManager instance = null; 
	
}
