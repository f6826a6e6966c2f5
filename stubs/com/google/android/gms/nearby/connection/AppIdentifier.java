// Stand-in for Google Play services (Nearby Connections): names an app that can take part.
package com.google.android.gms.nearby.connection;

public class AppIdentifier {
    private final String identifier;

    public AppIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return identifier;
    }
}
