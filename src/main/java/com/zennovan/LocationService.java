/*
 * Runs a foreground service that streams fused location updates to React Native as LOCATION_INFO
 * events and, on request, registers geofences whose transitions are delivered to
 * GeofenceTransitionService. onCreate sets up the clients and the foreground notification only
 * when both GPS and network location are on. onStartCommand stops the service when they are off
 * and otherwise finishes any skipped setup, replaces the location callback, builds a request from
 * the distanceFilter extra and starts updates. It then registers geofences from the geofenceInfo
 * extra when isGeofenceCheckInEnabled is set. The callback throttles emits through firstDate, and
 * clients bound in the same process reach the instance through LocationServiceBinder.
 */
package com.zennovan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zennovan.stnativebridge.stNativeBridgeModule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationService extends Service {

    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private NotificationManager notificationManager;
    private IBinder mIBinder = new LocationServiceBinder();
    private ArrayList<Geofence> mGeofenceList;
    private GeofencingClient mGeofencingClient;
    private PendingIntent mGeofencePendingIntent;
    private LocationCallback mLocationCallback;
    private String CHANNEL_ID = "ST_CHANNEL_01";
    private String ZENNOVAN_GROUP_KEY = "ST_NOTIFICATION_GROUP_001";
    /**
     * Time of the last emitted location, set at construction, so a location in the first 12
     * seconds is emitted only if it arrives in under one second.
     */
    private Date firstDate = new Date();
    /**
     * Set once per location result and shared by every location in that result.
     */
    private Date secondDate;

    public LocationService() {}

    @Override
    public IBinder onBind(Intent intent) {
        // Only hands out the binder; binding alone does not start location updates.
        return mIBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // With GPS or network location off, the fields below stay null and the service does not
        // enter the foreground until a start command finds location on.
        if(isLocationServiceEnabled() == false) {
            return;
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Get an instance of the Notification manager
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Lives as long as the service. getGeofence fills it anew from each geofence start's
        // intent.
        mGeofenceList = new ArrayList<>();
        mGeofencePendingIntent = null;
        mGeofencingClient = LocationServices.getGeofencingClient(this);

        // Android O requires a Notification Channel.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "Zennovan";

            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);

            // Set the Notification Channel for the Notification Manager.
            mChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Build the notification.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_st_white)
                .setAutoCancel(true)
                .setGroup(ZENNOVAN_GROUP_KEY)
                .setContentTitle("Zennovan app is using your location")
                .setContentIntent(null)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        // Issue the notification and set the service to the foreground
        startForeground(1, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task from recents stops updates, cancels notifications and stops the
        // service, but registered geofences stay.
        stopBGLocationService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        if(isLocationServiceEnabled() == false) {
            try {
                // Stopping here also cancels every notification the app has posted, geofence
                // notifications included.
                stopBGLocationService();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return START_STICKY;
        }

        // Created while location was off: set up now that it is on.
        if (mFusedLocationClient == null) {
            onCreate();
        }

        // A sticky restart passes a null intent, so it keeps the 500 m default and skips
        // geofencing.
        double distance = 500;

        if (intent != null) {
            distance = intent.getDoubleExtra("distanceFilter", 500);
        }

        // A new callback is created on every start command. The one that an earlier start
        // registered is removed first, so that only one is registered and a stop removes it.
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        // requestLocationUpdates is given a null looper from onStartCommand, so this callback runs
        // on the main thread.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                secondDate = new Date();

                for (Location location : locationResult.getLocations()) {


                    // Whole seconds since the last emit: 0 (under one second) or 12 and more
                    // emits, and 1 to 11 is dropped. With emits at 0 s, a location at 5 s is
                    // dropped and one at 12.4 s is sent. Once one location in a result is sent,
                    // the rest of that result give 0 and are sent too.
                    long difference =  Math.abs(secondDate.getTime() - firstDate.getTime())/1000;

                    if(difference == 0 || difference >= 12)
                    {
                        firstDate = secondDate;

                        WritableMap map = Arguments.createMap();
                        WritableMap coords = Arguments.createMap();

                        // emit location info as a device event
                        coords.putDouble("latitude", location.getLatitude());
                        coords.putDouble("longitude", location.getLongitude());

                        map.putMap("coords", coords);
                        // Epoch milliseconds fit exactly in a double, and WritableMap has no long
                        // setter.
                        map.putDouble("timestamp", location.getTime());
                        map.putString("eventType", "Movement");

                        try {
                            stNativeBridgeModule.emitDeviceEvent("LOCATION_INFO", map);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };

        // The displacement setter takes a float, so the extra is narrowed here.
        float locationRequestDistance = (float)distance;

        try {

            createLocationRequest(locationRequestDistance);

            // Does nothing without a location permission; startGeofence checks the permission
            // again on its own.
            startLocationUpdates();

            boolean isGeofenceCheckInEnabled = false;

            if (intent != null) {
                // Equivalent to reading the extra with a false default: a missing extra means no
                // geofencing.
                isGeofenceCheckInEnabled = intent.hasExtra("isGeofenceCheckInEnabled") ? intent.getBooleanExtra("isGeofenceCheckInEnabled", isGeofenceCheckInEnabled) : false;
            }

            // Start listening the geofence regions, if geofence based check in is enabled.
            if (isGeofenceCheckInEnabled) {
                // An empty geofenceInfo list makes GeofencingRequest.Builder.build throw, and
                // non-numeric radius or dwelling text throws too. Either is caught below and
                // leaves location updates running without geofences.
                startGeofence(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * getService returns the running instance itself, so a bound client can call
     * stopBGLocationService or startGeofence directly.
     */
    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Interval 0 asks for updates as fast as the provider gives them, and the smallest
     * displacement filters them by distance: with the default 500, a location is reported only
     * after the device has moved at least 500 m.
     */
    private void createLocationRequest(float distance) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setSmallestDisplacement(distance);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if(checkPermission() && isLocationServiceEnabled()) {
            // Removing first keeps this callback from being registered twice when it is started
            // again; the callback of an earlier start command was removed in onStartCommand.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            // Passing a null looper delivers callbacks on the calling thread's looper, which is
            // the main thread when this runs from onStartCommand.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        }
    }

    /**
     * cancelAll removes every notification the app posted, not only the foreground one, and
     * geofences registered with Play services are left in place. An exception is printed and the
     * remaining steps are skipped.
     */
    public void stopBGLocationService() {
        try {
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            if (mFusedLocationClient != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }

            stopForeground(true);
            stopSelf();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads only the calendarEventId of each geofenceInfo bundle and unregisters those ids; it
     * needs the mGeofencingClient that onCreate creates.
     */
    public void stopGeofenceRegionsMonitoring(Intent intent) {

        List<String> geofenceIds = new ArrayList<String>();

        List<Bundle> geofenceInfo = (List<Bundle>) intent.getSerializableExtra("geofenceInfo");

        if (geofenceInfo != null && geofenceInfo.size() > 0) {

            for (Bundle geofence : geofenceInfo) {
                String calendarEventId = geofence.getString("calendarEventId");
                geofenceIds.add(calendarEventId);
            }
        }

        // Remove any geofences already registered under the ids listed in the intent
        if (geofenceIds.size() > 0) {
            mGeofencingClient.removeGeofences(geofenceIds);
        }
    }

    @SuppressLint("MissingPermission")
    public void startGeofence(Intent intent) {
        // Removing the intent's ids before adding them means that repeating a start with the same
        // ids replaces those geofences.
        if(checkPermission() && isLocationServiceEnabled()) {

            stopGeofenceRegionsMonitoring(intent);

            // A fresh client replaces the one made in onCreate.
            mGeofencingClient = LocationServices.getGeofencingClient(this);
            Task<Void> geofenceTask = mGeofencingClient.addGeofences(getGeofencingRequest(intent), getGeofencePendingIntent(intent));

            geofenceTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Geofences added
                }
            });

            geofenceTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Failed to add geofences
                }
            });
        }
    }

    private GeofencingRequest getGeofencingRequest(Intent intent) {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // A device already inside a region when it is registered gets an ENTER event right away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        builder.addGeofences(getGeofence(intent));

        return builder.build();
    }

    /**
     * Clears mGeofenceList and refills it from the intent, then returns that same list object.
     */
    private ArrayList<Geofence> getGeofence(Intent intent) {

        List<Bundle> geofenceInfo = (List<Bundle>) intent.getSerializableExtra("geofenceInfo");
        mGeofenceList.clear();

        if (geofenceInfo != null && geofenceInfo.size() > 0) {

            for (Bundle geofence : geofenceInfo) {

                String calendarEventId = geofence.getString("calendarEventId");
                // getDouble returns 0.0 for a missing key.
                double lat = geofence.getDouble("latitude");
                double lang = geofence.getDouble("longitude");
                String radiusString = geofence.getString("geofenceRadius");
                if(radiusString == null || radiusString.isEmpty()) {
                    radiusString = "200";
                }
                String dwellingTimeString = geofence.getString("geofenceDwellingTime");
                if(dwellingTimeString == null || dwellingTimeString.isEmpty()) {
                    dwellingTimeString = "5";
                }
                // The radius is in meters and the dwelling time in minutes; both parsers throw on
                // non-numeric text, which ends the whole registration.
                float radius = Float.valueOf(radiusString);
                int dwellingTime = Integer.parseInt(dwellingTimeString);
                // Converts minutes to milliseconds: the default 5 gives 300000 ms, and 10 gives
                // 600000.
                dwellingTime = dwellingTime * 60 * 1000;
                
                // Exit is registered too, but GeofenceTransitionService acts only on enter and
                // dwell.
                Geofence gf = new Geofence.Builder()
                        .setRequestId(calendarEventId)
                        .setCircularRegion(lat, lang, radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                        .setLoiteringDelay(dwellingTime)
                        .build();

                mGeofenceList.add(gf);
            }
        }
        
        return mGeofenceList;
    }

    /**
     * FLAG_UPDATE_CURRENT gives the PendingIntent the latest intent's extras, so
     * GeofenceTransitionService reads the latest geofenceInfo. It is mutable, as the geofence
     * event is filled into it.
     */
    private PendingIntent getGeofencePendingIntent(Intent dataIntent) {

        // Every extra of the start intent, geofenceInfo included, is copied so that
        // GeofenceTransitionService can build its notification text.
        Intent intent = new Intent(this, GeofenceTransitionService.class);
        intent.putExtras(dataIntent);

        // A fixed request code and the same target make every call resolve to one PendingIntent,
        // shared by all the registered geofences.
        int requestCode = 110;

        mGeofencePendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return mGeofencePendingIntent;
    }

    private boolean checkPermission() {
        // Either fine or coarse location permission is enough.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private Boolean isLocationServiceEnabled(){
        LocationManager locationManager = null;
        boolean gps_enabled = false,network_enabled = false;

        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        // The network provider is only queried when the GPS query succeeded.
        try{
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // Both providers must be on: with GPS on and network off this returns false, and
        // onStartCommand then stops the service.
        if (!gps_enabled || !network_enabled) {
            return false;
        }

        return true;
    }

}
