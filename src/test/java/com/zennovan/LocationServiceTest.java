/*
 * Tests the background location service under Robolectric. moveTo simulates a GPS fix, idles the
 * main looper and then handles each geofence transition service intent that was started, so one
 * move yields both location and geofence events. Events sent to JavaScript reach a lambda
 * registered as the device event emitter, which appends each name and map to two parallel lists.
 * setUp grants fine location, enables the GPS and network providers, creates the bridge module and
 * runs the service once before each test.
 */
package com.zennovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zennovan.stnativebridge.stNativeBridgeModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    Application app;
    LocationManager locationManager;
    NotificationManager notificationManager;
    final List<String> names = new ArrayList<>();
    /**
     * events and names share indexes: events.get(i) is the map sent with names.get(i).
     */
    final List<WritableMap> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            names.add(name);
            events.add((WritableMap) data);
        });
        // The module is built on this context before any service starts, and the instance is not
        // kept.
        new stNativeBridgeModule(reactContext);
        // A location is emitted only within a second of the service's start or 12 s after the
        // last one (wall time): one run first loads the classes, so the tests' runs are quick.
        start(new Intent(app, LocationService.class)).get().stopBGLocationService();
        // Leaves the last fix at the origin, far from every site used below; with the service
        // stopped this sends nothing, so names starts empty.
        moveTo(0.0, 0.0);
    }

    ServiceController<LocationService> start(Intent intent) {
        // Starts with flags 0 and start id 1; tests that start again pass a higher id.
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Fix times follow the wall clock, which the 12 s spacing is measured against.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains every started service intent and handles each one synchronously as a geofence
        // transition, so its events land before moveTo returns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(GeofenceTransitionService.class, intent).create().handleIntent();
        }
    }

    /**
     * Radius and dwell are strings, in metres and minutes, and an empty string falls back to the
     * defaults of 200 m and 5 minutes.
     */
    static Bundle site(String eventId, String radius, String dwellMinutes) {
        Bundle bundle = new Bundle();
        bundle.putString("calendarEventId", eventId);
        bundle.putString("calendarEventName", "Shift " + eventId);
        bundle.putString("jobId", "job");
        bundle.putString("siteId", "site");
        bundle.putString("ENTERED_TAG", "Entered");
        bundle.putString("CHECKIN_TAG", "Checked in");
        bundle.putDouble("latitude", 10.0);
        bundle.putDouble("longitude", 20.0);
        bundle.putString("geofenceRadius", radius);
        bundle.putString("geofenceDwellingTime", dwellMinutes);
        return bundle;
    }

    Intent geofences(Bundle... sites) {
        ArrayList<Bundle> list = new ArrayList<>(List.of(sites));
        return new Intent(app, LocationService.class).putExtra("isGeofenceCheckInEnabled", true).putExtra("geofenceInfo", list);
    }

    List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    @Test
    public void locationsReachJavaScriptInTheForeground() {
        // The service runs in the foreground with its own notification.
        LocationService service = start(new Intent(app, LocationService.class).putExtra("distanceFilter", 100.0)).get();
        assertEquals("Zennovan app is using your location",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // These fixes follow the start closely enough for the one-second window, so only the
        // distance filter is at work: it drops the middle fix, and the third, 0.002 degrees of
        // latitude or about 222 m from the first, is over 100 m.
        moveTo(10.0, 20.0);
        moveTo(10.0005, 20.0); // about 55 m away: under the distance filter
        moveTo(10.002, 20.0);

        assertEquals(List.of("LOCATION_INFO", "LOCATION_INFO"), names);
        assertEquals(10.002, events.get(1).getMap("coords").getDouble("latitude"), 1e-9);
        assertEquals("Movement", events.get(1).getString("eventType"));
        // The timestamp is wall time, allowed to be 5 s off.
        assertEquals(System.currentTimeMillis(), events.get(1).getDouble("timestamp"), 5000);
    }

    @Test
    public void aStickyRestartWithoutAnIntentKeepsUpdatesWithTheDefaultFilter() {
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, null).create();
        // A null intent, as after a sticky restart, still starts updates; 0.004 degrees is about
        // 445 m and stays under the 500 m default, while 0.005, about 556 m, passes it.
        controller.get().onStartCommand(null, 0, 2);
        moveTo(10.0, 20.0);
        moveTo(10.004, 20.0); // about 445 m: under the default 500 m
        moveTo(10.005, 20.0);
        assertEquals(2, names.size());
    }

    @Test
    public void aLocationWithinTwelveSecondsOfTheLastEmittedOneIsDropped() throws InterruptedException {
        start(new Intent(app, LocationService.class).putExtra("distanceFilter", 0.0));
        moveTo(10.0, 20.0);
        // Waiting past the first second leaves only the 12 s rule, so a fix 1 degree away is still
        // dropped even with a 0 m filter.
        Thread.sleep(1100);
        moveTo(11.0, 20.0);
        assertEquals(1, names.size());
    }

    @Test
    public void withLocationOffOrWithoutPermissionNothingIsTracked() {
        // With only the network provider off and GPS still on, the service stops itself without a
        // foreground notification.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationService service = start(new Intent(app, LocationService.class)).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Without the permission, even geofence sites produce no events.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(geofences(site("event-1", "100", "1")));
        moveTo(10.0, 20.0);
        assertEquals(List.of(), names);
    }

    @Test
    public void locationTurnedOnAfterTheServiceWasCreatedIsTrackedInTheForeground() {
        // GPS is off when the service is created and on when the command arrives; the state at the
        // start command is what counts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class)).create();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        moveTo(10.0, 20.0);
        assertEquals(List.of("LOCATION_INFO"), names);
    }

    @Test
    public void enteringASiteAndStayingChecksIn() {
        start(geofences(site("event-1", "100", "1")));
        // The first fix, about 11 km north, sends only a location; the second, at the centre, adds
        // the enter transition.
        moveTo(10.1, 20.0);
        moveTo(10.0, 20.0);
        assertEquals(List.of("LOCATION_INFO", "LOCATION_INFO", "GEOFENCE_TRANSITION_ENTER"), names);
        assertEquals("event-1", events.get(2).getString("calendarEventId"));
        // The site's ENTERED_TAG is used as the notification title.
        assertTrue(notificationTitles().contains("Entered"));

        // 61 s of looper time passes the 1 minute dwell, and the next fix reports the dwell with
        // its coordinates and the CHECKIN_TAG title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        moveTo(10.0, 20.0);
        assertEquals("GEOFENCE_TRANSITION_DWELL", names.get(3));
        assertEquals(10.0, events.get(3).getMap("coords").getDouble("latitude"), 1e-9);
        assertTrue(notificationTitles().contains("Checked in"));
    }

    @Test
    public void aLaterStartsSitesAndNamesReplaceTheEarlierOnes() {
        ServiceController<LocationService> controller = start(geofences(site("event-1", "100", "1")));
        Bundle moved = site("event-1", "100", "1");
        moved.putDouble("latitude", 11.0);
        moved.putString("ENTERED_TAG", "Arrived");
        // A second start with the same calendarEventId moves the site to latitude 11 and renames
        // its enter tag.
        controller.get().onStartCommand(geofences(moved), 0, 2);
        moveTo(10.0, 20.0);
        // The old centre no longer triggers an enter.
        assertTrue(!names.contains("GEOFENCE_TRANSITION_ENTER"));
        moveTo(11.0, 20.0);
        assertEquals("GEOFENCE_TRANSITION_ENTER", names.get(names.size() - 1));
        // Only the new name is shown, and the old one never appears.
        assertTrue(notificationTitles().contains("Arrived") && !notificationTitles().contains("Entered"));
    }

    @Test
    public void aSiteWithoutItsNamesGetsTheEventButNoNotification() {
        Bundle bare = new Bundle();
        bare.putString("calendarEventId", "event-2");
        bare.putDouble("latitude", 10.0);
        bare.putDouble("longitude", 20.0);
        // A site with only an id and a position still sends the enter event; with no tags, the
        // only notification is the foreground one.
        start(geofences(bare));
        moveTo(10.0, 20.0);
        assertEquals("GEOFENCE_TRANSITION_ENTER", names.get(names.size() - 1));
        assertEquals(List.of("Zennovan app is using your location"), notificationTitles());
    }

    @Test
    public void theDefaultRadiusIs200MetresAndTheDefaultDwellFiveMinutes() {
        start(geofences(site("event-3", "", "")));
        // At about 280 m the fix is outside the 200 m default, and at about 165 m it is inside.
        moveTo(10.0025, 20.0); // about 280 m from the centre
        moveTo(10.0015, 20.0); // about 165 m
        assertEquals("GEOFENCE_TRANSITION_ENTER", names.get(names.size() - 1));

        // Four minutes inside falls short of the 5 minute default, and one more minute reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        moveTo(10.0015, 20.0);
        assertTrue(!names.contains("GEOFENCE_TRANSITION_DWELL"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        moveTo(10.0015, 20.0);
        assertTrue(names.contains("GEOFENCE_TRANSITION_DWELL"));
    }

    @Test
    public void aSecondStartReplacesTheLocationCallback() {
        Intent intent = new Intent(app, LocationService.class).putExtra("distanceFilter", 35.0);
        // There are two start commands on one service, yet the move gives a single LOCATION_INFO,
        // so only one callback is registered.
        ServiceController<LocationService> controller = start(intent).startCommand(0, 2);
        moveTo(10.0, 20.0);
        assertEquals(List.of("LOCATION_INFO"), names);
        ((LocationService.LocationServiceBinder) controller.get().onBind(intent)).getService().stopBGLocationService();
        // After the binder stop, no callback is left to report the move.
        moveTo(11.0, 20.0);
        assertEquals(1, names.size());
    }

    @Test
    public void stoppingThroughTheBinderOrRemovingTheTaskStopsEverything() {
        Intent intent = new Intent(app, LocationService.class);
        LocationService service = start(intent).get();
        ((LocationService.LocationServiceBinder) service.onBind(intent)).getService().stopBGLocationService();
        // Stopping through the binder makes the service stop itself, clears every notification and
        // ends updates.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        moveTo(10.0, 20.0);
        assertEquals(List.of(), names);

        LocationService second = start(intent).get();
        // Removing the task stops a newly started service in the same way.
        second.onTaskRemoved(intent);
        assertTrue(shadowOf(second).isStoppedBySelf());
        moveTo(11.0, 20.0);
        assertEquals(List.of(), names);
    }
}
