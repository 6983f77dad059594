package com.wx.scf;

/**
 * The platform services the native Webex engine calls back for: connectivity, browser, key store, files.
 */
public interface PlatformUtilsCallback {

    boolean onIsNetworkConnectivityAvailable();

    void onOpenLinkInDefaultBrowser(String url);

    void onStoreKey(String alias, byte[] bytes);

    byte[] onCreateKey(String alias);

    byte[] onGetKey(String alias);

    void onDeleteKey(String alias);

    void onBrowseToFile(String file);
}
