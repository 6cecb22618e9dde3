package com.sollavan.geomer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric stands in for the phone: the GPS device, and the host's part where it has none. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the app's statics outlive a test in this JVM, as they outlive an activity on a phone
        MainActivity.User_id = "0";
        MainActivity.Username = "";
        MainActivity.Password = "";
        MainActivity.GeomData.clear();
        MainActivity.GeomMsgData.clear();
    }

    MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric gives no createPendingResult: this one hands what the service sends to onActivityResult. */
    static PendingIntent results(final MainActivity a) {
        a.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent data) {
                shadowOf(a).callOnActivityResult(MainActivity.GPS_REQUEST, getResultCode(), data);
            }
        }, new IntentFilter("gps"));
        return PendingIntent.getBroadcast(a, 0, new Intent("gps"), 0);
    }

    /** The position, as the service sends it with a fix. */
    static void position(MainActivity a, double lat, double lon) {
        shadowOf(a).callOnActivityResult(MainActivity.GPS_REQUEST, 776,
                new Intent().putExtra("latitude", lat).putExtra("longitude", lon));
    }

    /** A fix from the GPS device, after the given seconds on Robolectric's clock. */
    void fix(int seconds, double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /**
     * Waits for the request that the last click started (each ends with the label G-<id>), then a
     * second for the screen's Handler to take what it brought.
     */
    static void answer(Activity a) throws InterruptedException {
        for (int i = 0; i < 200 && !text(a, R.id.tvGeom).startsWith("G-"); i++) {
            Thread.sleep(50);
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
