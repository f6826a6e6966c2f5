// Stand-in for Google Play services (Nearby Connections): the apps an advertiser names. The
// loopback stand-in does not use them.
package com.google.android.gms.nearby.connection;

import java.util.ArrayList;
import java.util.List;

public class AppMetadata {
    private final List<AppIdentifier> appIdentifiers;

    public AppMetadata(List<AppIdentifier> appIdentifiers) {
        this.appIdentifiers = new ArrayList<>(appIdentifiers);
    }

    @Override
    public String toString() {
        return "AppMetadata" + appIdentifiers;
    }
}
