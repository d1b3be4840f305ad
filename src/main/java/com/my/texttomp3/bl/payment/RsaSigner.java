/*
 * Signs the UTF-8 bytes of a message with SHA1withRSA, using a PKCS#8 private key given as Base64
 * text, and returns the signature Base64-encoded by Base64Codec. Any failure, such as a malformed
 * key, prints the stack trace and yields null, so callers must check for null.
 */
package com.my.texttomp3.bl.payment;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
    public static String sign(String strMsg, String priKey) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
                    Base64Codec.decode(priKey));

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            PrivateKey priK = keyFactory.generatePrivate(keySpec);

            Signature signet = Signature.getInstance("SHA1WithRSA");

            signet.initSign(priK);

            signet.update(strMsg.getBytes("UTF-8"));

            byte[] bt = signet.sign();

            return Base64Codec.encode(bt);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
