/*
 * Answers platform callbacks with Android services: a network check, opening a URL in the browser,
 * and key storage routed to EncryptionUtils. Each key callback builds a fresh EncryptionUtils from
 * the application context, so the only state between calls is the keystore and shared preferences.
 * Crypto and keystore exceptions are not caught here and reach the caller.
 */
package com.wx.scf

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import com.cisco.uc.impl.SparkLogging
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

open class PlatformUtils(private val applicationContext: Context) : PlatformUtilsCallback {

    val KEYSTORE_TAG = "KEYSTORE_TAG"

    override fun onIsNetworkConnectivityAvailable(): Boolean {
        // A missing service gives null and leads to false.
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        // activeNetworkInfo is null when no network is active.
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected
    }

    override fun onOpenLinkInDefaultBrowser(url: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting an activity from a non-activity context requires NEW_TASK; without it
        // startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(intent)
    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    override fun onStoreKey(alias: String, bytes: ByteArray) {
        SparkLogging.d(KEYSTORE_TAG, "Store key of size: " + bytes.size + " bytes")
        EncryptionUtils(applicationContext).storeNewDBKey(alias, bytes)
    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    override fun onCreateKey(alias: String): ByteArray {
        SparkLogging.d(KEYSTORE_TAG, "Requesting new key for alias '$alias'")
        val encryption = EncryptionUtils(applicationContext)
        return encryption.getOrCreateDatabaseKey(alias, true).encoded
    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    override fun onGetKey(alias: String): ByteArray {
        SparkLogging.d(KEYSTORE_TAG, "Requesting existing key for alias '$alias'")
        val encryption = EncryptionUtils(applicationContext)
        val existingSymmetricKey = encryption.getOrCreateDatabaseKey(alias)
        return existingSymmetricKey.encoded
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun onDeleteKey(alias: String) {
        SparkLogging.d(KEYSTORE_TAG, "Delete existing key for alias '$alias'")
        val encryption = EncryptionUtils(applicationContext)
        encryption.deleteKey(alias)
    }

    override fun onBrowseToFile(file: String?) {
    }
}
