package com.belrito.android.xsilibrary.security;

import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.belrito.android.log.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects stored values: AES with a key bound to the device and the user, RSA with a key pair kept in the
 * Android key store under the user's name, and the key pair ("initial") whose public half the SSO and
 * activation servers encrypt their answers for.
 */
public final class CryptoHelper {

    private static final String TAG = "CryptoHelper";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    private CryptoHelper() {
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** AES-encrypts a value with the device and user key; null when it can't. */
    public static String encrypt(Context context, String user, String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = aesCipher(Cipher.ENCRYPT_MODE, context, user, iv);
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return encodeBase64(iv) + ":" + encodeBase64(data);
        } catch (Exception e) {
            Logger2.logException(TAG, "encrypt failed", e);
            return null;
        }
    }

    public static String decrypt(Context context, String user, String value) throws GeneralSecurityException {
        int split = value.indexOf(':');
        if (split < 0) {
            throw new GeneralSecurityException("not an encrypted value");
        }
        Cipher cipher = aesCipher(Cipher.DECRYPT_MODE, context, user, Base64.decode(value.substring(0, split), Base64.NO_WRAP));
        return new String(cipher.doFinal(Base64.decode(value.substring(split + 1), Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /** RSA-encrypts a value with the user's key pair in the key store; null when it can't. */
    public static String encryptRsa(Context context, String user, String value) {
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey2(context, user));
            return encodeBase64(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Logger2.logException(TAG, "encryptRsa failed", e);
            return null;
        }
    }

    /** Decrypts a value of {@link #encryptRsa}; null when it can't. */
    public static String decryptRsa(String user, String value) {
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(user));
            return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger2.logException(TAG, "decryptRsa failed", e);
            return null;
        }
    }

    /**
     * Decrypts a value the server encrypted for the "initial" public key: the AES key wrapped with RSA,
     * the GCM IV, and the cipher text with its tag (each base64url).
     */
    public static String decryptAes(String wrappedKey, String iv, String cipherText) throws GeneralSecurityException, IOException {
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.DECRYPT_MODE, getPrivateKey("initial"));
        byte[] key = rsa.doFinal(decodeBase64(wrappedKey));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, decodeBase64(iv)));
        return new String(aes.doFinal(decodeBase64(cipherText)), StandardCharsets.UTF_8);
    }

    /** @return the public key of the key pair named alias, made on first use. */
    public static PublicKey getPublicKey2(Context context, String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setKeySize(2048)
                    .build());
            return generator.generateKeyPair().getPublic();
        }
        return keyStore.getCertificate(alias).getPublicKey();
    }

    public static void saveObject(Context context, String user, Object object, OutputStream out) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        ObjectOutputStream objectOut = new ObjectOutputStream(new CipherOutputStream(out, aesCipher(Cipher.ENCRYPT_MODE, context, user, iv)));
        objectOut.writeObject(object);
        objectOut.close();
    }

    public static Object readObject(Context context, String user, InputStream in) throws GeneralSecurityException, IOException, ClassNotFoundException {
        byte[] iv = new byte[16];
        if (in.read(iv) != iv.length) {
            throw new IOException("no data");
        }
        ObjectInputStream objectIn = new ObjectInputStream(new CipherInputStream(in, aesCipher(Cipher.DECRYPT_MODE, context, user, iv)));
        return objectIn.readObject();
    }

    private static PrivateKey getPrivateKey(String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        return (PrivateKey) keyStore.getKey(alias, null);
    }

    private static Cipher aesCipher(int mode, Context context, String user, byte[] iv) throws GeneralSecurityException {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] key = MessageDigest.getInstance("SHA-256").digest((deviceId + ":" + user).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
