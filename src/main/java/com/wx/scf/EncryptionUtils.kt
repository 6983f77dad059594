/*
 * Keeps a 256-bit AES database key wrapped by an RSA key pair that lives in the Android keystore,
 * and stores the wrapped key Base64-encoded in shared preferences. Each sub-alias maps through
 * makeAlias to one keystore entry and one preferences entry under the same name.
 * getOrCreateDatabaseKey reuses or regenerates both halves, and storeNewDBKey wraps a
 * caller-supplied key under a fresh pair. A stored preference value can be unwrapped only by the
 * private key that was in the keystore when it was written, so the two halves must be replaced
 * together.
 */
package com.wx.scf

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import com.cisco.uc.impl.SparkLogging
import java.io.IOException
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Calendar
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class EncryptionUtils(private val context: Context) {

    /**
     * These are mutable vars shared by every instance, so reassigning one changes the keystore
     * provider, preferences file or cipher for all callers.
     */
    companion object {
        var TAG = "KeyStore"
        var AndroidKeyStore = "AndroidKeyStore"
        var SharedPrefNode = "com.webex.teams.db.prefs"
        var Algorithm_AES = "AES"
        /**
         * PKCS#1 v1.5 padding takes 11 bytes, so a 1024-bit key fits at most 117 bytes in one
         * block; the 32-byte AES key fits.
         */
        var TransformPadding = "RSA/ECB/PKCS1Padding"
    }

    @Throws(KeyStoreException::class, CertificateException::class, NoSuchAlgorithmException::class, IOException::class)
    fun deleteKey(alias: String) {
        val keyStore = KeyStore.getInstance(AndroidKeyStore)
        keyStore.load(null)
        keyStore.deleteEntry(alias)
    }

    /**
     * For example, "abc" becomes "db-key-abc", which serves as both the keystore alias and the
     * preference key.
     */
    fun makeAlias(subAlias: String): String {
        return "db-key-$subAlias"
    }

    /**
     * Removes only the preference half; the keystore pair stays. Mode 0 is private mode.
     */
    fun clearSharedPrefEntry(subAlias: String) {
        val alias = makeAlias(subAlias)
        val prefs = context.getSharedPreferences(SharedPrefNode, 0)
        if (prefs.contains(alias)) {
            val editor = prefs.edit()
            editor.remove(alias)
            editor.apply()
        }
    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun storeNewDBKey(subAlias: String, existingSymmetricKeyEncoded: ByteArray): Boolean {
        val alias = makeAlias(subAlias)

        val keyStore = KeyStore.getInstance(AndroidKeyStore)
        keyStore.load(null)
        if (keyStore.containsAlias(alias)) {
            SparkLogging.d(TAG, "Unexpectedly found an existing store entry for alias: $alias")
            keyStore.deleteEntry(alias)
        }
        val asymmetricKey = generateAsymmetricKey(alias)

        val prefs = context.getSharedPreferences(SharedPrefNode, 0)
        // An existing entry is only logged, because putString below overwrites it.
        if (prefs.contains(alias)) {
            SparkLogging.d(TAG, "Shared prefs unexpectedly has existing entry of DB Key for alias; $alias")
        }

        // The bytes are not checked for length here.
        val dbKey = SecretKeySpec(existingSymmetricKeyEncoded, Algorithm_AES)
        val editor = prefs.edit()
        val key64 = encryptSymmetricKey(dbKey, asymmetricKey)
        val encodedKey = Base64.encodeToString(key64, Base64.DEFAULT)
        SparkLogging.d(TAG, "Stash encoded encrypted sym key for $alias : $encodedKey")
        editor.putString(alias, encodedKey)
        // apply() writes asynchronously, so the method can return before the value reaches disk.
        editor.apply()
        return true
    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun getOrCreateDatabaseKey(subAlias: String, reset: Boolean = false): SecretKey {

        val alias = makeAlias(subAlias)

        SparkLogging.d(TAG, "Get or create for alias: $alias with reset set as: $reset")

        val keyStore = KeyStore.getInstance(AndroidKeyStore)
        keyStore.load(null)
        var asymmetricKey: KeyPair
        if (keyStore.containsAlias(alias) && !reset) {
            SparkLogging.d(TAG, "Should already have asymmetric key")
            asymmetricKey = getAsymmetricKey(keyStore, alias)
        } else {
            SparkLogging.d(TAG, "Gen new asymmetric key")
            asymmetricKey = generateAsymmetricKey(alias)
        }

        var dbKey: SecretKey
        val prefs = context.getSharedPreferences(SharedPrefNode, 0)
        if (prefs.contains(alias) && !reset) {
            SparkLogging.d(TAG, "Decrypt existing symmetric key")
            // contains() was checked first, so the null default is reached only if a null was
            // stored.
            val encodedKey = prefs.getString(alias, null)
            SparkLogging.d(TAG, "Attempt to decrypt encoded symmetric key: $encodedKey")
            val key64 = Base64.decode(encodedKey, Base64.DEFAULT)
            dbKey = decryptSymmetricKey(key64, asymmetricKey)
        } else {
            SparkLogging.d(TAG, "Create new symmetric key")
            dbKey = createSymmetricKey()
            val editor = prefs.edit()
            val key64 = encryptSymmetricKey(dbKey, asymmetricKey)
            val encodedKey = Base64.encodeToString(key64, Base64.DEFAULT)
            SparkLogging.d(TAG, "Stash encoded encrypted symmetric key: $encodedKey")
            editor.putString(alias, encodedKey)
            editor.apply()
        }
        return dbKey
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableKeyException::class)
    private fun getAsymmetricKey(keyStore: KeyStore, alias: String): KeyPair {
        // The method is called only after containsAlias; getKey takes no password for Android
        // keystore entries.
        val priv = keyStore.getKey(alias, null) as PrivateKey

        // Get certificate of public key
        val cert = keyStore.getCertificate(alias)

        // Get public key
        val pub = cert.publicKey

        return KeyPair(pub, priv)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    private fun encryptSymmetricKey(key: SecretKey, pair: KeyPair): ByteArray {
        val encryptCipher = Cipher.getInstance(TransformPadding)
        encryptCipher.init(Cipher.ENCRYPT_MODE, pair.public)
        // A 32-byte key yields 128 bytes of ciphertext under 1024-bit RSA, which Base64 turns into
        // 172 characters plus the line breaks of DEFAULT; decode with DEFAULT accepts them.
        val encryptedSymmetricKey = encryptCipher.doFinal(key.encoded)
        return encryptedSymmetricKey
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class, IllegalBlockSizeException::class, InvalidKeyException::class, BadPaddingException::class)
    private fun decryptSymmetricKey(encryptedKey: ByteArray, pair: KeyPair): SecretKey {
        val cipher = Cipher.getInstance(TransformPadding)
        cipher.init(Cipher.DECRYPT_MODE, pair.private)
        // Decryption returns the original 32 bytes, which are rewrapped as an AES key.
        return SecretKeySpec(cipher.doFinal(encryptedKey), Algorithm_AES)
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun createSymmetricKey(): SecretKey {
        // THE SECRET KEY IS GENERATED OUTSIDE OF THE KEYSTORE
        val kgen = KeyGenerator.getInstance(Algorithm_AES)
        // 256 bits gives a 32-byte key. Copying it into a SecretKeySpec yields plain key bytes for
        // getEncoded.
        kgen.init(256)
        return SecretKeySpec(kgen.generateKey().encoded, Algorithm_AES)
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class, InvalidAlgorithmParameterException::class)
    private fun generateAsymmetricKey(alias: String): KeyPair {
        return generateAsymmetricKey21(alias)
    }

    @Throws(NoSuchProviderException::class, NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class)
    private fun generateAsymmetricKey21(alias: String): KeyPair {
        // The certificate is valid for 20 years from now with serial 1, for example with the
        // subject "CN=db-key-abc CA Certificate".
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        end.add(Calendar.YEAR, 20)
        val spec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSerialNumber(BigInteger.ONE)
                .setSubject(X500Principal("CN=" + alias + " CA Certificate"))
                .setStartDate(start.time)
                .setEndDate(end.time)
                .setKeySize(1024)
                .build()
        // Generating through the keystore provider stores the pair under the alias, so no separate
        // setEntry call is needed.
        val gen = KeyPairGenerator.getInstance("RSA", AndroidKeyStore)
        gen.initialize(spec)
        return gen.generateKeyPair()
    }
}
