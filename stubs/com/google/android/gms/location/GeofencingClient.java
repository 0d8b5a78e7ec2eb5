// Stand-in for Google Play services location (not served here): geofences are circles checked
// against each GPS location from LocationManager. Coming inside sends ENTER (also for the first
// location when the request asks for the initial ENTER), staying inside for the loitering delay
// sends DWELL, and leaving sends EXIT, each through the geofence's PendingIntent with the extras
// that GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Region> regions = new LinkedHashMap<>();
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (Region region : new ArrayList<>(regions.values())) {
                region.check(location);
            }
        }
    };
    private boolean listening = false;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences) {
            Region old = regions.put(geofence.requestId, new Region(geofence, pendingIntent, request.initialTrigger));
            if (old != null) {
                handler.removeCallbacks(old.dwell);
            }
        }
        if (!listening) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                // Geofences are checked only against GPS locations from LocationManager, once per
                // update, not by Play services' own location sources.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            } catch (SecurityException e) {
                return Task.forException(e);
            }
            listening = true;
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        for (String requestId : requestIds) {
            Region region = regions.remove(requestId);
            if (region != null) {
                handler.removeCallbacks(region.dwell);
            }
        }
        return Task.forResult(null);
    }

    private class Region {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside;
        Location last;
        final Runnable dwell = new Runnable() {
            @Override
            public void run() {
                if (Boolean.TRUE.equals(inside)) {
                    send(Geofence.GEOFENCE_TRANSITION_DWELL, last);
                }
            }
        };

        Region(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }

        void check(Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean nowInside = distance[0] <= geofence.radius;
            last = location;
            if (nowInside && !Boolean.TRUE.equals(inside)) {
                // Only the ENTER initial trigger is honoured here: a first location outside the
                // circle sends no EXIT, even for a request with INITIAL_TRIGGER_EXIT, which Play
                // services would answer with an EXIT at once.
                if (inside != null || (initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    send(Geofence.GEOFENCE_TRANSITION_ENTER, location);
                }
                handler.postDelayed(dwell, geofence.loiteringDelay);
            } else if (!nowInside && Boolean.TRUE.equals(inside)) {
                handler.removeCallbacks(dwell);
                send(Geofence.GEOFENCE_TRANSITION_EXIT, location);
            }
            inside = nowInside;
        }

        void send(int transition, Location location) {
            if ((geofence.transitionTypes & transition) == 0) {
                return;
            }
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{geofence.requestId})
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }
}
