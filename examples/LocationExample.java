/*
 * Runs the location and geofence flow under Robolectric. The example grants fine location and
 * enables both providers, routes React Native device events to standard output, and starts
 * LocationService with two site bundles. Simulated GPS fixes are delivered on the main looper,
 * where LocationService receives them. Robolectric only records service starts, so after each step
 * the example starts GeofenceTransitionService by hand for every geofence intent that was queued.
 * Last, it stops the service through its binder and prints what is left.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zennovan.GeofenceTransitionService;
import com.zennovan.LocationService;
import com.zennovan.stnativebridge.stNativeBridgeModule;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hosts' part: Android starts LocationService with two geofences, the device reports a few
 * locations, Play services' geofence intents are delivered to GeofenceTransitionService, and
 * JavaScript receives the events. Prints the events, the notifications and the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted and both providers are enabled before the service starts, so
        // the service can request updates from them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // The emitter is replaced with a lambda that takes the event name and its data, so
        // everything sent to JavaScript appears on standard output instead of reaching a JS
        // runtime.
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> System.out.println("JavaScript receives " + name + " " + data));
        // The module is created but not kept, so the example relies only on what its constructor
        // does with reactContext.
        new stNativeBridgeModule(reactContext);

        ArrayList<Bundle> geofences = new ArrayList<>();
        // The first site passes "150" as its radius and "1" as its dwell value, while the second
        // passes empty strings for both, so the service's handling of blank values is exercised
        // too.
        geofences.add(site("event-1", "Morning shift", "job-7", "North site", 52.5200, 13.4050, "150", "1"));
        geofences.add(site("event-2", "Evening shift", "job-8", "South site", 52.4000, 13.3000, "", ""));
        // The start intent carries a distanceFilter of 50.0, the geofence check-in switch and the
        // list of site bundles under "geofenceInfo".
        Intent start = new Intent(app, LocationService.class)
                .putExtra("distanceFilter", 50.0)
                .putExtra("isGeofenceCheckInEnabled", true)
                .putExtra("geofenceInfo", geofences);
        // This calls create and then onStartCommand with flags 0 and start id 1, as Android would
        // for a first start.
        LocationService service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1).get();
        System.out.println("Foreground notification: "
                + shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // The first two points differ by 0.0001 degrees of latitude, and the third lies 0.0001
        // degrees in each direction from the first site's centre.
        for (double[] point : new double[][]{{52.5300, 13.4050}, {52.5301, 13.4050}, {52.5201, 13.4051}}) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(point[0]);
            location.setLongitude(point[1]);
            // Each fix is stamped with the current time.
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle(); // the locations are delivered on the main looper
            // Geofence intents are drained after each fix, so transitions are handled in the same
            // order as the locations.
            deliverGeofenceIntents(app);
        }
        // Advancing the main looper by one minute runs any work delayed by up to a minute, and the
        // intents that work queued are delivered next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        deliverGeofenceIntents(app);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Newlines in each notification's text are replaced with commas to keep one notification
        // per printed line; a missing text prints as "null" because of String.valueOf.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", ", "));
        }

        // The service's stop method is reached through the binder returned by onBind, as a bound
        // client would reach it.
        LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service.onBind(start);
        binder.getService().stopBGLocationService();
        System.out.println("Stopped: " + shadowOf(service).isStoppedBySelf()
                + ", notifications left: " + shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * The radius and dwell values are passed as strings, because that is the type the site bundles
     * hold them in.
     */
    static Bundle site(String eventId, String eventName, String job, String site, double latitude, double longitude,
                       String radius, String dwellMinutes) {
        Bundle bundle = new Bundle();
        bundle.putString("calendarEventId", eventId);
        bundle.putString("calendarEventName", eventName);
        bundle.putString("jobId", job);
        bundle.putString("siteId", site);
        bundle.putString("ENTERED_TAG", "Arrived at " + site);
        bundle.putString("CHECKIN_TAG", "Checked in at " + site);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putString("geofenceRadius", radius);
        bundle.putString("geofenceDwellingTime", dwellMinutes);
        return bundle;
    }

    /** What Android does with the geofence PendingIntent: starts GeofenceTransitionService with it. */
    static void deliverGeofenceIntents(Application app) {
        // getNextStartedService removes each intent as it returns it, so the loop ends once the
        // queue is empty; an intent for any other service is taken off the queue and ignored.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (GeofenceTransitionService.class.getName().equals(intent.getComponent().getClassName())) {
                // handleIntent runs the IntentService's work on this thread, so the transition has
                // been handled before the loop continues.
                Robolectric.buildIntentService(GeofenceTransitionService.class, intent).create().handleIntent();
            }
        }
    }
}
