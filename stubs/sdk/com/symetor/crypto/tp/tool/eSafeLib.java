// Stand-in for the vendor's eSafe crypto library (com.symetor.crypto.tp.tool.eSafeLib).
// Real javax.crypto work: every key is derived with SHA-256 from the constructor's init string as
// given (it is never decoded) and a purpose label; "local" keys also take the app's package and the
// device's ANDROID_ID, so they only open on the device that made them. Encryption is AES-GCM with a
// random IV (Base64 of IV + ciphertext), so a wrong key or altered text throws on decrypt.
// calc_HMAC is HMAC-SHA256 as lower-case hex. verify() always refuses: it cannot compare the app's
// certificate with the one the init string names.
package com.symetor.crypto.tp.tool;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class eSafeLib {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LEN = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final String initParam;

    public eSafeLib(Context context, String initParam) {
        this.context = context;
        this.initParam = initParam;
    }

    private byte[] key(String purpose) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(purpose.getBytes(UTF8));
        md.update((byte) 0);
        md.update(initParam.getBytes(UTF8));
        if ("local".equals(purpose)) {
            md.update((byte) 0);
            md.update(context.getPackageName().getBytes(UTF8));
            md.update((byte) 0);
            md.update(String.valueOf(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID)).getBytes(UTF8));
        }
        return md.digest();
    }

    private String encrypt(String purpose, String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LEN];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(purpose), "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plainText.getBytes(UTF8));
        byte[] out = new byte[IV_LEN + ct.length];
        System.arraycopy(iv, 0, out, 0, IV_LEN);
        System.arraycopy(ct, 0, out, IV_LEN, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private String decrypt(String purpose, String cipherText) throws GeneralSecurityException {
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        if (in.length <= IV_LEN)
            throw new GeneralSecurityException("cipher text too short");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(purpose), "AES"), new GCMParameterSpec(128, in, 0, IV_LEN));
        return new String(c.doFinal(in, IV_LEN, in.length - IV_LEN), UTF8);
    }

    public String calc_HMAC(String plainText) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key("hmac"), "HmacSHA256"));
        byte[] h = mac.doFinal(plainText.getBytes(UTF8));
        StringBuilder sb = new StringBuilder();
        for (byte b : h)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public boolean verify() {
        return false;
    }

    public String localEncrypt(String plainText) throws GeneralSecurityException {
        return encrypt("local", plainText);
    }

    public String localDecrypt(String cipherText) throws GeneralSecurityException {
        return decrypt("local", cipherText);
    }

    public String tranEncrypt(String plainText) throws GeneralSecurityException {
        return encrypt("tran", plainText);
    }

    public String tranDecrypt(String cipherText) throws GeneralSecurityException {
        return decrypt("tran", cipherText);
    }

    public String jumpEncrypt(String plainText) throws GeneralSecurityException {
        return encrypt("jump", plainText);
    }

    public String jumpDecrypt(String cipherText) throws GeneralSecurityException {
        return decrypt("jump", cipherText);
    }
}
