// Stand-in for Play services' com.google.android.gms.common.api.Api (not served here): the token that names an
// API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
}
