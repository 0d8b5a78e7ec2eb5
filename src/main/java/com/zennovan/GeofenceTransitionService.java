/*
 * Handles the geofence events that Play services delivers through a PendingIntent. For each
 * triggering geofence it posts a local notification and emits a React Native device event through
 * stNativeBridgeModule. Each intent first copies its geofenceInfo bundle list into jobSiteInfoMap,
 * keyed by calendar event id, and the request id of each triggering geofence is then looked up
 * there to build the notification text. Enter uses the entry label as the title and emits only the
 * id, dwell uses the check-in label and also emits the triggering coordinates, and any other
 * transition does nothing. IntentService handles intents one at a time on one worker thread, so
 * the map and the counter are only touched from that thread.
 */
package com.zennovan;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zennovan.stnativebridge.stNativeBridgeModule;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofenceTransitionService extends IntentService {

    private NotificationManager notificationManager;

    /**
     * Added to the timestamp in sendNotification so that notifications posted in the same
     * millisecond get different ids; it starts from zero with each new service instance.
     */
    private int notificationCounter = 0;

    private String CHANNEL_ID = "ST_CHANNEL_02";

    private String ZENNOVAN_GROUP_KEY = "ST_NOTIFICATION_GROUP_001";

    /**
     * Kept across the intents this instance handles; a repeated calendar event id is overwritten
     * by the latest intent's values.
     */
    private HashMap<String, HashMap<String, String>> jobSiteInfoMap = new HashMap<>();

    public GeofenceTransitionService() {
        super("GeofenceTransitionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // An error event has no triggering geofences to read, so the whole intent is dropped
            // with no notification or event.
            if (geofencingEvent.hasError()) return;

            // These extras come from LocationService.getGeofencePendingIntent, which copies the
            // start intent's extras, this list included.
            List<Bundle> geofenceInfo = (List<Bundle>) intent.getSerializableExtra("geofenceInfo");

            if (geofenceInfo != null && geofenceInfo.size() > 0) {

                for (Bundle geofence : geofenceInfo) {

                    String calendarEventId = geofence.getString("calendarEventId");
                    String calendarEventName = geofence.getString("calendarEventName");
                    String jobName = geofence.getString("jobId");
                    String siteName = geofence.getString("siteId");
                    String checkInLabel = geofence.getString("CHECKIN_TAG");
                    String entryLabel = geofence.getString("ENTERED_TAG");

                    HashMap<String, String> jobSiteInfo = new HashMap<>();

                    jobSiteInfo.put("jobName", jobName);
                    jobSiteInfo.put("siteName", siteName);
                    jobSiteInfo.put("eventName", calendarEventName);
                    jobSiteInfo.put("entryLabel", entryLabel);
                    jobSiteInfo.put("checkInLabel", checkInLabel);

                    // HashMap keeps keys whose value is null, so the map always has five entries
                    // and every bundle is stored, even with missing strings; a null
                    // calendarEventId becomes the null key.
                    if (jobSiteInfo.size() > 0) {
                        jobSiteInfoMap.put(calendarEventId, jobSiteInfo);
                    }
                }
            }

            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();

            for (Geofence geofence : triggerList) {
                // LocationService.getGeofence sets the request id to the calendarEventId, which
                // links this geofence to its jobSiteInfoMap entry.
                String calendarEventId = geofence.getRequestId();

                HashMap<String, String> dataMap = new HashMap<>();

                // Without a matching entry, dataMap holds only the id and the status,
                // sendNotification returns early because siteName is missing, and the device event
                // is still emitted.
                if (jobSiteInfoMap.containsKey(calendarEventId) && jobSiteInfoMap.get(calendarEventId) != null) {
                    dataMap.putAll(jobSiteInfoMap.get(calendarEventId));
                }

                dataMap.put("calendarEventName", calendarEventId);

                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                    // The status becomes the notification title; a null entry label still allows a
                    // notification, just without a title.
                    dataMap.put("status", dataMap.get("entryLabel"));

                    // Add a dely of 2000 miliseconds before driving the call to sendNotification()
                    SystemClock.sleep(2000);

                    // Send notification.
                    sendNotification(dataMap);

                    // The sleep above blocks the single worker thread, so an event with three
                    // triggering geofences takes at least six seconds, and queued intents wait
                    // behind it.
                    WritableMap event = Arguments.createMap();
                    event.putString("calendarEventId", calendarEventId);

                    stNativeBridgeModule.emitDeviceEvent("GEOFENCE_TRANSITION_ENTER", event);

                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {

                    dataMap.put("status", dataMap.get("checkInLabel"));

                    // Add a dely of 2000 miliseconds before driving the call to sendNotification()
                    SystemClock.sleep(2000);

                    // Send notification.
                    sendNotification(dataMap);

                    // The dwell location comes from the same GeofencingEvent, not from
                    // LocationService's updates.
                    Location triggeringLatLang = geofencingEvent.getTriggeringLocation();

                    WritableMap coords = Arguments.createMap();
                    coords.putDouble("latitude", triggeringLatLang.getLatitude());
                    coords.putDouble("longitude", triggeringLatLang.getLongitude());

                    WritableMap event = Arguments.createMap();

                    event.putMap("coords", coords);
                    event.putString("calendarEventId", calendarEventId);

                    stNativeBridgeModule.emitDeviceEvent("GEOFENCE_TRANSITION_DWELL", event);
                }
            }
        } catch (Exception ex) {
            // Any exception ends this intent, so the triggering geofences after the failing one
            // get no notification and no event.
            ex.printStackTrace();
        }
    }

    /**
     * Posts nothing unless siteName, jobName and eventName are all non-empty, and the counter is
     * incremented even when it returns early.
     */
    private void sendNotification(Map<String, String> dataMap) {

        notificationCounter++;

        String title = dataMap.get("status");
        String siteName = dataMap.get("siteName");
        String jobName = dataMap.get("jobName");
        String eventName = dataMap.get("eventName");

        String notificationText = "";

        if (siteName != null && siteName.length() > 0 &&
                (jobName != null && jobName.length() > 0) &&
                (eventName != null && eventName.length() > 0)) {

            notificationText = "Site: " + siteName + "\nJob: " + jobName + "\nEvent: " + eventName;

        } else {
            return;
        }

        // Get an instance of the Notification manager
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel whose id already exists does not add a second channel, so this
            // can run on every notification.
            CharSequence name = "Zennovan Notification";

            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);

            // Set the Notification Channel for the Notification Manager.
            mChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Build the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_st_white)
                .setContentTitle(title)
                .setContentText(notificationText)
                .setGroup(ZENNOVAN_GROUP_KEY)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(null)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setAutoCancel(true);

        builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

        // Casting the millisecond time to int keeps its low 32 bits, which can be negative; the
        // counter separates ids in the same millisecond, so low bits T with counters 1 and 2 give
        // T+1 and T+2.
        int uniqueNotificationId = (int) new Date().getTime() + notificationCounter;

        // A new id each time posts a separate notification under the shared group key instead of
        // replacing an earlier one.
        notificationManager.notify(uniqueNotificationId , builder.build());

    }
}
