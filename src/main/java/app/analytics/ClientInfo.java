/*
 * Gathers a description of the running app and device into one nested map. The create method fills
 * a separate LinkedMap for each section (app, device, library, network, OS and screen) and puts it
 * under its own top-level key. Locale, user agent and time zone are stored as plain strings. Blank
 * text from the package manager and system properties becomes the string "undefined" through
 * putOrUndefined. DeviceInfo is the ValueMap type used for the device section.
 */
package app.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.gesture.thread.LinkedMap;

import com.gainsight.px.mobile.ValueMap;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ClientInfo
        extends ValueMap
{
    public ClientInfo(final Map<String, Object> map)
    {
        super(map);
    }

    /**
     * Builds the client description from the package, device, library bridge, locale, network, OS,
     * screen, user agent and time zone. The class lock makes concurrent calls run one at a time.
     * deviceId is stored unchanged.
     */
    public static synchronized ClientInfo create(final Context context, final String deviceId)
    {
        int deviceType;
        // Top-level map returned at the end; every section is added to it in turn.
        final ClientInfo info = new ClientInfo(new LinkedMap<>());
        // If the app's own package can't be found, the whole appInfo section is left out.
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            final LinkedMap<String, Object> appInfo = new LinkedMap<>();
            ClientInfo.putOrUndefined(appInfo, "name", packageInfo.applicationInfo.loadLabel(packageManager));
            ClientInfo.putOrUndefined(appInfo, "version", packageInfo.versionName);
            ClientInfo.putOrUndefined(appInfo, "namespace", packageInfo.packageName);
            // versionCode is stored as text, so 42 becomes "42"; it is never replaced by
            // "undefined".
            appInfo.put("build", String.valueOf(packageInfo.versionCode));
            info.put("appInfo", appInfo);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        final DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.put("id", deviceId);
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("name", Build.DEVICE);
        deviceInfo.put("version", Build.DISPLAY);
        // getIdentifier returns 0 when the app defines no integer resource with this name, and
        // that case is treated as type 0.
        final int deviceTypeId = context.getResources().getIdentifier("gpx_device_type", "integer", context.getPackageName());
        if (deviceTypeId != 0) {
            deviceType = context.getResources().getInteger(deviceTypeId);
        }
        else {
            deviceType = 0;
        }
        // 1 gives phone, 2 gives tablet, and 0 or any other number falls to the default "Other".
        switch (deviceType) {
            default: {
                deviceInfo.put("type", "Other");
                break;
            }
            case 2: {
                deviceInfo.put("type", "Android Tablet");
                break;
            }
            case 1: {
                deviceInfo.put("type", "Android Phone");
            }
        }
        info.put("deviceInfo", deviceInfo);
        final LinkedMap<String, Object> libraryInfo = new LinkedMap<>();
        libraryInfo.put("name", "gainsight-px-android");
        libraryInfo.put("version", "1.1.0");
        String bridge = null;
        // The class check runs first. Only if it fails are the three packages tried in order, and
        // the first one found sets the bridge.
        try {
            Class.forName("com.reactlibrary.RNGainsightPxModule");
            bridge = "RN";
        } catch (ClassNotFoundException ignored) {
        }
        if (bridge == null) {
            if (Package.getPackage("org.nativescript.nativescript_gainsight_px") != null) {
                bridge = "NS";
            } else if (Package.getPackage("com.xamarin.java_interop") != null) {
                bridge = "XAM";
            } else if (Package.getPackage("com.facebook.react") != null) {
                bridge = "RN";
            }
        }
        // With no match the bridge key is omitted rather than stored as null.
        if (bridge != null) {
            libraryInfo.put("bridge", bridge);
        }
        info.put("libraryInfo", libraryInfo);
        // Language and country are joined by a hyphen, so "en" and "US" give "en-US"; an empty
        // country leaves "en-".
        info.put("locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        final LinkedMap<String, Object> networkInfo = new LinkedMap<>();
        // Without ACCESS_NETWORK_STATE the three connection flags are left out and networkInfo
        // holds only the carrier.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Each flag is false both when the type doesn't exist on the device (null info)
                // and when it exists but isn't connected.
                final NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                networkInfo.put("wifi", wifi != null && wifi.isConnected());
                final NetworkInfo bluetooth = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
                networkInfo.put("bluetooth", bluetooth != null && bluetooth.isConnected());
                final NetworkInfo cellular = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                networkInfo.put("cellular", cellular != null && cellular.isConnected());
            }
        }
        final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            networkInfo.put("carrier", telephonyManager.getNetworkOperatorName());
        }
        else {
            // Carrier is always present; "unknown" is used only when the telephony service is
            // unavailable.
            networkInfo.put("carrier", "unknown");
        }
        info.put("networkInfo", networkInfo);
        final LinkedMap<String, Object> osInfo = new LinkedMap<>();
        osInfo.put("name", "Android");
        osInfo.put("type", "ANDROID");
        osInfo.put("version", Build.VERSION.RELEASE);
        info.put("osInfo", osInfo);
        final LinkedMap<String, Object> screenInfo = new LinkedMap<>();
        final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Density is the display scale factor; height and width are in pixels of the default
        // display.
        screenInfo.put("density", metrics.density);
        screenInfo.put("height", metrics.heightPixels);
        screenInfo.put("width", metrics.widthPixels);
        info.put("screenInfo", screenInfo);
        // User agent and time zone ID go through putOrUndefined, so blank values appear as
        // "undefined".
        ClientInfo.putOrUndefined(info, "userAgent", System.getProperty("http.agent"));
        ClientInfo.putOrUndefined(info, "timezone", TimeZone.getDefault().getID());
        return info;
    }

    /**
     * Handles putting blank values as undefined.
     */
    public static void putOrUndefined(final Map<String, Object> map, final String key, final CharSequence value) {
        // The key is written on every call. A non-blank value is stored as the CharSequence it is,
        // not converted to a String.
        map.put(key, SdkUtils.isBlank(value) ? "undefined" : value);
    }

    @Override
    public ValueMap putValue(final String key, final Object value)
    {
        super.putValue(key, value);
        return this;
    }

    /**
     * Type of the deviceInfo section; like the outer map, its putValue returns itself for
     * chaining.
     */
    public static class DeviceInfo
            extends ValueMap
    {
        public DeviceInfo() {
        }

        public DeviceInfo(final Map<String, Object> map)
        {
            super(map);
        }

        @Override
        public ValueMap putValue(final String key, final Object value)
        {
            super.putValue(key, value);
            return this;
        }
    }
}
