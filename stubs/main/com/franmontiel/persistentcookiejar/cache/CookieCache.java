// Stand-in for PersistentCookieJar's com.franmontiel.persistentcookiejar.cache.CookieCache (JitPack, not
// served here): the cookies a PersistentCookieJar holds in memory.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    // Adds the cookies, each replacing a cached one with the same name, domain, path, secure and host-only.
    void addAll(Collection<Cookie> cookies);
}
