/*
 * Maps SSO server endpoints to display labels by matching each endpoint's name,
 * case-insensitively, against a fixed set of tag strings read from resources. filterKnownProviders
 * uses that mapping to keep only endpoints with a recognised tag, and isBroadworksTag tests a
 * single tag. The static ssoProviders list is process-wide shared state.
 */
package com.belrito.android.common.branding;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrito.android.xsilibrary.model.ServerEndpoint;
import app.shared.sso.res.values.AppResources.Strings;

import java.util.ArrayList;
import java.util.List;

public class SsoProviders {

    public static ArrayList<ServerEndpoint> ssoProviders = new ArrayList<>();

    /**
     * Compares the endpoint name with the broadworks tag resource, ignoring case.
     */
    public static boolean isBroadworksTag(@NonNull Context context, @NonNull ServerEndpoint provider) {
        return provider.getName().equalsIgnoreCase(context.getString(Strings.broadworks_tag));
    }

    /**
     * Tags are tried in order and the first match wins. A null or empty name, or one matching none
     * of the nine tags, yields null. Each comparison reads its resource again, so a name matching
     * the last tag costs nine lookups.
     */
    public static String getProviderLabel(@NonNull Context context, @NonNull ServerEndpoint provider) {
        String tag = provider.getName();
        if (TextUtils.isEmpty(tag)) {
            return null;
        }

        if (tag.equalsIgnoreCase(context.getString(Strings.broadworks_tag))) {
            return context.getString(Strings.enterprise);
        } else if (tag.equalsIgnoreCase(context.getString(Strings.google_tag))) {
            return context.getString(Strings.google);
        } else if (tag.equalsIgnoreCase(context.getString(Strings.okta_tag))) {
            return context.getString(Strings.okta);
        } else if (tag.equalsIgnoreCase(context.getString(Strings.microsoft_tag))) {
            return context.getString(Strings.microsoft);
        } else if (tag.equalsIgnoreCase(context.getString(Strings.other_tag))) {
            return context.getString(Strings.other);
        } else if (tag.equalsIgnoreCase(context.getString(Strings.custom1_tag))) {
            return context.getString(Strings.sso_custom1);
        } else if (tag.equalsIgnoreCase(context.getString(Strings.custom2_tag))) {
            return context.getString(Strings.sso_custom2);
        } else if (tag.equalsIgnoreCase(context.getString(Strings.custom3_tag))) {
            return context.getString(Strings.sso_custom3);
        } else if (tag.equalsIgnoreCase(context.getString(Strings.custom4_tag))) {
            return context.getString(Strings.sso_custom4);
        } else {
            return null;
        }
    }

    /**
     * Keeps each endpoint whose label is non-empty, in input order and with duplicates kept, in a
     * new list; the input list itself is not modified.
     */
    public static List<ServerEndpoint> filterKnownProviders(@NonNull Context context, @NonNull List<ServerEndpoint> endpoints) {
        List<ServerEndpoint> results = new ArrayList<>();

        for (ServerEndpoint serverEndpoint : endpoints) {
            String name = SsoProviders.getProviderLabel(context, serverEndpoint);
            if (!TextUtils.isEmpty(name)) {
                results.add(serverEndpoint);
            }
        }

        return results;
    }
}
