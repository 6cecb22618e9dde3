/*
 * Drives GPSService by hand beside MainActivity. Each test takes the intent the activity passed to
 * startService from Robolectric, swaps in the pending result from results so replies reach
 * onActivityResult, and starts the service with it. Fixes come from Robolectric's location manager
 * through fix, which also advances the clock. The tests cover the status request, recording and
 * restarting a track, clearing it, and the watch mode that notifies inside an enabled alarm's
 * radius.
 */
package com.sollavan.geomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class TrackTest extends AppTest {

    /** The service as Android starts it for the intent that the activity gave startService. */
    ServiceController<GPSService> service(Intent started, int startId) {
        // Calls create and then startCommand with the given startId, in the order Android calls
        // them.
        return Robolectric.buildService(GPSService.class, started).create().startCommand(0, startId);
    }

    @Test
    public void opensAndAsksTheServiceForItsStatus() {
        MainActivity a = open();
        assertEquals("G-0", text(a, R.id.tvGeom));
        Intent status = shadowOf(app).getNextStartedService();
        assertEquals(0, status.getIntExtra("time", -1));
        assertTrue(status.hasExtra("pendingIntent"));
        // a service that was not running stops again
        GPSService s = service(status.putExtra("pendingIntent", results(a)), 1).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void recordsATrack() {
        MainActivity a = open();
        // Drops the status request from onCreate, so the next started service is Start's.
        shadowOf(app).getNextStartedService();
        click(a, R.id.btStart);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(30, start.getIntExtra("time", 0));
        PendingIntent pi = results(a);
        ServiceController<GPSService> s = service(start.putExtra("pendingIntent", pi), 1);
        idle();
        assertTrue(text(a, R.id.tvStatus).startsWith("Запись: да"));

        float[] d = new float[1];
        // Here 0.0009° of latitude is about 100 m, and fixes 30 s apart give 100 m / 30 s ≈ 3.3
        // m/s, shown as 12 km/h.
        Location.distanceBetween(55.75, 37.61, 55.7509, 37.61, d);
        fix(0, 55.75, 37.61);
        fix(30, 55.7509, 37.61);
        assertEquals(100, Math.round(d[0]));
        DB db = a.db;
        Cursor c = db.getAllData();
        assertEquals(2, c.getCount());
        c.moveToLast();
        // The last point stores the distance from the point before it.
        assertEquals(d[0], c.getDouble(c.getColumnIndex(DB.COLUMN_DISTANCE)), 0.01);
        c.close();
        String screen = text(a, R.id.tvStatus);
        assertTrue(screen, screen.contains("Путь: 100 м, 12 км/ч"));
        assertTrue(screen, screen.contains("По прямой: 100 м"));
        assertTrue(screen, screen.contains("55.7509, 37.61"));
        assertTrue(screen, screen.contains("Точек: 2"));

        // a running service answers the status request
        ((TextView) a.findViewById(R.id.tvStatus)).setText("");
        // A start that carries only a pending result asks the running service for its status.
        s.withIntent(new Intent(app, GPSService.class).putExtra("pendingIntent", pi)).startCommand(0, 2);
        idle();
        assertTrue(text(a, R.id.tvStatus).startsWith("Запись: да"));

        click(a, R.id.btStop);
        // Robolectric only records the stopService call, so the test destroys the service itself.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        s.destroy();

        // a restart resumes the total
        service(start, 1);
        fix(30, 55.7518, 37.61);
        c = db.getAllData();
        c.moveToLast();
        assertEquals(d[0], c.getDouble(c.getColumnIndex(DB.COLUMN_DISTANCE)), 0.01);
        c.close();
    }

    @Test
    public void clearsTheTrack() {
        MainActivity a = open();
        // One stored point, which Clear then removes.
        a.db.addRec(55.75, 37.61, 1000, 0);
        click(a, R.id.btClear);
        assertEquals("Точек: 0", text(a, R.id.tvStatus));
        assertEquals(0, a.db.countRec());
    }

    @Test
    public void watchRingsInsideAnEnabledAlarm() {
        MainActivity a = open();
        shadowOf(app).getNextStartedService();
        click(a, R.id.btWatch);
        Intent watch = shadowOf(app).getNextStartedService();
        // Watch starts the service with no extras.
        assertTrue(watch.getExtras() == null);
        service(watch, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        a.db.ARecEdit(1, "Дом", 55.75, 37.61, 200, true, true, false);
        fix(0, 55.75, 37.61);
        assertNull("a disabled alarm rings", shadowOf(nm).getNotification(1));
        a.db.ARecEdit(1, "Дом", 55.75, 37.61, 200, true, true, true);
        // 55.76 is about 1.1 km north, outside the 200 m radius; 55.7505 below is about 56 m away,
        // inside it.
        fix(30, 55.76, 37.61);
        assertNull("an alarm rings outside its radius", shadowOf(nm).getNotification(1));
        fix(30, 55.7505, 37.61);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Дом", shadowOf(n).getContentTitle().toString());
        assertEquals("android.resource://com.sollavan.geomer/" + R.raw.alarm, n.sound.toString());
        // The notification carries the alarm's sound resource, a 31-entry vibration pattern and an
        // intent that opens MainActivity.
        assertEquals(31, n.vibrate.length);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
