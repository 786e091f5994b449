package com.rensara.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA signature of the request parameters sent to the SDK server.
 */
public class EGRSASignature {

    private static final String TAG = "EGRSASignature";

    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    /**
     * Signs content (UTF-8) with SHA1WithRSA.
     *
     * @param content    text to sign, e.g. the sorted "a=1&b=2" parameter string
     * @param privateKey base64 of a PKCS#8 RSA private key
     * @return base64 of the signature, on one line; null if the key or signing fails
     */
    public static String sign(String content, String privateKey) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(key);
            // Bytes are taken as UTF-8 explicitly, so the result does not depend on the device's
            // default charset.
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the signature on one line. Wrapped output would put line breaks into
            // the request parameter.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            EGUtil.log(TAG, "sign failed: " + e.toString());
        }
        return null;
    }
}
