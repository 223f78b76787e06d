/*
 * Signs order text with RSA: the Base64 key text is decoded into PKCS#8 bytes, a private key is
 * built from them, the UTF-8 bytes of the content are signed with SHA1withRSA, and the signature
 * is returned as Base64 on a single line.
 */
package com.valrimex.payapi.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 订单签名: 用PKCS8格式(Base64)的RSA私钥做SHA1withRSA签名, 结果Base64编码
 */
public class SignUtils {

    public static String sign(String content, String privateKey) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
