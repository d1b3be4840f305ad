/*
 * Computes MD5 digests of a string or of a file's contents and renders them as lowercase
 * hexadecimal, two characters per byte from HEX_DIGITS. Both public methods return null instead of
 * throwing on any failure.
 */
package com.my.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {
    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5',

            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static final String md5(String s) {
        try {
            // getBytes uses the platform default charset; a null s is caught and yields null.
            byte[] btInput = s.getBytes();

            // 获得MD5摘要算法的 MessageDigest 对象

            MessageDigest mdInst = MessageDigest.getInstance("MD5");

            // 使用指定的字节更新摘要

            mdInst.update(btInput);

            // 获得密文

            byte[] md = mdInst.digest();

            // 把密文转换成十六进制的字符串形式

            int j = md.length;

            char str[] = new char[j * 2];

            int k = 0;

            for (int i = 0; i < j; i++)
            {
                byte byte0 = md[i];

                // byte0 >>> 4 & 0xf takes the high nibble: byte 0xAB is -85, widens to 0xFFFFFFAB,
                // shifts to 0x0FFFFFFA and masks to 0xA, giving 'a', then the low nibble 0xB gives
                // 'b'.
                str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];

                str[k++] = HEX_DIGITS[byte0 & 0xf];

            }

            return new String(str);

		} catch (Exception e) {

			return null;

		}

	}
    /**

     * 把byte[]数组转换成十六进制字符串表示形式

     * */

    private static final String toHex(byte[] bytes) {

        StringBuilder buf = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            byte byte0 = bytes[i];

            buf.append(HEX_DIGITS[byte0 >>> 4 & 0xf]);

            buf.append(HEX_DIGITS[byte0 & 0xf]);
        }

        return buf.toString();
    }


    public static final String fileMd5(String filePath) {
        MessageDigest md5 = null;
        InputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            in = new FileInputStream(filePath);
            md5 = MessageDigest.getInstance("MD5");
            // Reads 1024-byte chunks until read stops returning bytes, feeding only the filled
            // length to the digest; a missing or unreadable file yields null.
            while ((len = in.read(buffer)) > 0) {
                md5.update(buffer, 0, len);
            }
            in.close();
            return toHex(md5.digest());
        } catch (Exception e) {
            return null;
        }
    }

}
