/*
 * Encrypts strings with DES into Base64 text and decrypts them back, building the key from the
 * caller's key placed between two fixed strings. Any failure is logged through Logger and returned
 * as null.
 */
package com.my.util;

import android.util.Base64;

import com.my.util.log.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringCipher {
	private final static String TAG = "StringCipher";

    // init vector
    private static byte[] iv = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	// 解密
	public static String decrypt(String raw, String key) {
        SecretKey deskey = null;
        try {
        	String realKey = "KEY_PREFIX_PLACEHOLDER"+key+"texttomp3";
            // DESKeySpec uses only the first 8 bytes of the combined string and needs at least 8.
            DESKeySpec spec = new DESKeySpec(realKey.getBytes());
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
            deskey = keyfactory.generateSecret(spec);
            // Plain "DES" takes the provider's default mode and padding; encrypt uses the same
            // string, so both sides agree.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, deskey);
            // Input must be Base64 without line breaks; the plaintext bytes become text through
            // the platform default charset.
            return new String(cipher.doFinal(Base64.decode(raw, Base64.NO_WRAP)));
        } catch (Exception ne) {
            Logger.error(TAG, "Decrypt error: " +  ne.getMessage());
            return null;
		}
    }

    // 加密
	public static String encrypt(String raw, String key) {
        SecretKey deskey = null;
        try {
            String realKey = "KEY_PREFIX_PLACEHOLDER"+key+"texttomp3";
			IvParameterSpec zeroIv = new IvParameterSpec("12345678".getBytes());
			DESKeySpec spec = new DESKeySpec(realKey.getBytes());
			SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");			
			deskey = keyfactory.generateSecret(spec);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
			byte[] encryptedData = cipher.doFinal(raw.getBytes());
			// NO_WRAP keeps the Base64 output on one line, which matches what decrypt expects.
			return new String(Base64.encode(encryptedData, Base64.NO_WRAP));
		} catch (Exception ne) {
            Logger.error(TAG, "Encrypt error: " +  ne.getMessage());
            return null;
		}
    }
}
