/* Stand-in for Google Play services (not Google's code): only what EAPGoogleMapsActivity calls. */
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with. */
public final class Api {
}
