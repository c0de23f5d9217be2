package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.Signature;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.hal.utils.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the signed answer to an account sharing request.
 */
class RequestSigner
{
    /**
     * SHA-256 of each signing certificate, as lower-case hex, in the given order.
     */
    public static String[] hashSignatures(Signature[] signatures) throws GeneralSecurityException
    {
        String[] hashes = new String[signatures.length];
        for (int i = 0; i < signatures.length; ++i)
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            hashes[i] = toHex(digest.digest(signatures[i].toByteArray()));
        }
        return hashes;
    }

    /**
     * The answer is a JSON object {"body": text, "signature": base64}: body is the request
     * params plus this app's package, the requester's signature hashes, the time and the
     * credentials, and signature its HMAC-SHA256 under the account key. The credentials are
     * readable only by the holder of the sharing certificate's private key: they are encrypted
     * with a fresh AES key (AES/CBC/PKCS5Padding), which is itself encrypted with the
     * certificate's RSA key.
     */
    public static String sign(Context context, GPrimitive params, String[] hashes, String key, GPrimitive auth)
            throws GeneralSecurityException
    {
        GPrimitive body = params.clone();
        body.put("responder_package", context.getPackageName());
        GPrimitive signatures = CoreFactory.createPrimitive(1);
        for (String hash : hashes)
        {
            signatures.put(hash);
        }
        body.put("signatures", signatures);
        body.put("time", System.currentTimeMillis());
        body.put("auth", encrypt(JsonSerializer.toString(auth).getBytes(StandardCharsets.UTF_8)));

        String text = JsonSerializer.toString(body);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));

        GPrimitive signed = CoreFactory.createPrimitive(2);
        signed.put("body", text);
        signed.put("signature", encode(signature));
        return JsonSerializer.toString(signed);
    }

    /**
     * {"key": RSA-encrypted AES key, "iv": ..., "data": ...}, each in base64.
     */
    private static GPrimitive encrypt(byte[] data) throws GeneralSecurityException
    {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(SharingCertificate.KEY_LENGTH);
        SecretKey secret = generator.generateKey();

        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
        byte[] encrypted = aes.doFinal(data);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, getSharingKey());
        byte[] wrappedKey = rsa.doFinal(secret.getEncoded());

        GPrimitive result = CoreFactory.createPrimitive(2);
        result.put("key", encode(wrappedKey));
        result.put("iv", encode(iv));
        result.put("data", encode(encrypted));
        return result;
    }

    private static PublicKey getSharingKey() throws GeneralSecurityException
    {
        byte[] der = Base64.decode(SharingCertificate.getCertificate());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return factory.generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
    }

    private static String encode(byte[] data)
    {
        return Base64.encode(data, data.length, 0);
    }

    private static String toHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
