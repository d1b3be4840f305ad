/*
 * Encrypts and decrypts byte arrays with DES in ECB mode and PKCS7 padding, using the caller's key
 * bytes exactly as given. Each call creates a Cipher, stores it in the shared static field and
 * initialises it. Failures are printed and returned as null.
 */
package com.my.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

	// key table (placeholder values)
	private static byte[][] table = new byte[10][24];

	static Cipher cipher;

	/**
	 * DES加密
	 * 
	 * @param srcData
	 *            需加密的数据 strKey 加密用的密钥
	 * @return 加密后的数据
	 */
	public static byte[] encrypt(byte[] srcData, byte[] strKey) {
		byte[] raw = strKey;
		SecretKeySpec skeySpec = new SecretKeySpec(raw,
				"DES/ECB/PKCS7Padding");
		try {
			cipher = Cipher.getInstance("DES/ECB/PKCS7Padding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);// 初始化
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		byte[] enc = null;
		try {
			// Padding always adds bytes up to the next multiple of 8, e.g. 13 bytes become 16 and
			// 16 become 24.
			enc = cipher.doFinal(srcData);// 加密数据
			return enc;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * DES解密
	 * 
	 * @param srcData  需解密的数据
	 * strKey 解密用的密钥
	 * @return 解密后的数据
	 */
	public static byte[] decrypt(byte[] srcData, byte[] strKey) {
		try {
			byte[] raw = strKey;
			SecretKeySpec skeySpec = new SecretKeySpec(raw,
					"DES/ECB/PKCS7Padding");
			try {
				cipher = Cipher.getInstance("DES/ECB/PKCS7Padding");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			}
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);// 初始化
			// Padding is checked and removed here; input whose length is not a multiple of 8
			// raises IllegalBlockSizeException, which becomes null.
			return cipher.doFinal(srcData);// 解密数据
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
