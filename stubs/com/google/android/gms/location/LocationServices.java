// Stand-in for Google Play services location (not served here): a small working replacement over
// android.location.LocationManager. Each app has one geofencing client, as Play services keeps one
// geofence registry for each app.
package com.google.android.gms.location;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class LocationServices {
    private static final Map<Context, GeofencingClient> geofencingClients = new WeakHashMap<>();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context app = context.getApplicationContext();
        GeofencingClient client = geofencingClients.get(app);
        if (client == null) {
            client = new GeofencingClient(app);
            geofencingClients.put(app, client);
        }
        return client;
    }
}
