// Stand-in for Google Play services (Nearby): the entry point to the loopback Nearby Connections
// stand-in.
package com.google.android.gms.nearby;

import com.google.android.gms.nearby.connection.Connections;

public final class Nearby {

    /** The API key for GoogleApiClient.Builder.addApi. */
    public static final Object CONNECTIONS_API = new Object();

    public static final Connections Connections = new Connections();

    private Nearby() {
    }
}
