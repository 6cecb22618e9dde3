/*
 * Drives the alarm menu through MainActivity's alarm button and checks it against the alarm rows
 * in DB. menu opens MenuAlarm from the intent MainActivity started and keeps that intent in
 * request, so a pick can be handed back to MainActivity's onActivityResult. list, name and delete
 * act on the laid-out rows after running the main looper. One test walks through picking, refused
 * and allowed deletes, adding and the default alarm; the other puts the picked alarm at a reported
 * position.
 */
package com.sollavan.geomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmTest extends AppTest {
    Intent request;

    /** MainActivity's alarm button opens MenuAlarm. */
    MenuAlarm menu(MainActivity main) {
        click(main, R.id.btAlarm);
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MenuAlarm.class, request).setup().get();
    }

    static ListView list(MenuAlarm m) {
        ListView lv = (ListView) m.findViewById(R.id.lvSimple);
        // Runs pending main-looper work so the rows exist before getChildAt reads them.
        idle();
        return lv;
    }

    static String name(MenuAlarm m, int position) {
        return ((TextView) list(m).getChildAt(position).findViewById(R.id.tvNameAlarm)).getText().toString();
    }

    /** A long press on the row, then the context menu's item. */
    static void delete(MenuAlarm m, int position) {
        ListView lv = list(m);
        lv.showContextMenuForChild(lv.getChildAt(position));
        // Item 0 of the row's context menu is the delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    static int alarms(MainActivity main) {
        Cursor c = main.db.getAAllData();
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void listsTogglesAddsAndDeletesAlarms() {
        MainActivity main = open();
        MenuAlarm m = menu(main);
        ListView lv = list(m);
        // A new database holds one alarm, Будильник №1.
        assertEquals(1, lv.getCount());
        assertEquals("Будильник №1", name(m, 0));

        // Вкл toggled, then the alarm picked: saved, and its id returned
        lv.getChildAt(0).findViewById(R.id.cbOn).performClick();
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertTrue(m.isFinishing());
        assertEquals(1, shadowOf(m).getResultIntent().getIntExtra("AlarmId", 0));
        Cursor c = main.db.getAidData(1);
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex(DB.COLUMN_ON)));
        c.close();

        // deleting the last alarm is refused
        m = menu(main);
        delete(m, 0);
        // The refusal leaves the menu open and the one row in place.
        assertFalse(m.isFinishing());
        assertEquals(1, alarms(main));

        // Add: "Будильник N" with id N
        click(m, R.id.btAdd);
        assertEquals(2, shadowOf(m).getResultIntent().getIntExtra("AlarmId", 0));
        m = menu(main);
        // Added alarms are named without №, unlike the first one.
        assertEquals("Будильник 2", name(m, 1));

        // with two, a delete removes one
        delete(m, 0);
        assertTrue(m.isFinishing());
        assertEquals(1, alarms(main));

        // an empty table gets a default alarm, and picking it returns its id
        main.db.AdelRec(2);
        m = menu(main);
        list(m).performItemClick(null, 0, 0);
        assertEquals(3, shadowOf(m).getResultIntent().getIntExtra("AlarmId", 0));
    }

    @Test
    public void putsThePickedAlarmHere() {
        MainActivity main = open();
        MenuAlarm m = menu(main);
        list(m).performItemClick(null, 0, 0);
        // Hands the pick to MainActivity as if MenuAlarm had returned, which sets its AlarmId to
        // 1.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        // Sets MainActivity's position through a reply with result code 776, as a fix would.
        position(main, 55.75, 37.61);
        ((EditText) main.findViewById(R.id.etRadius)).setText("250");
        click(main, R.id.btHere);

        Cursor c = main.db.getAidData(1);
        c.moveToFirst();
        assertEquals(55.75, c.getDouble(c.getColumnIndex(DB.COLUMN_LATITUDE)), 0);
        assertEquals(37.61, c.getDouble(c.getColumnIndex(DB.COLUMN_LONGITUDE)), 0);
        assertEquals(250, c.getDouble(c.getColumnIndex(DB.COLUMN_RADIUS)), 0);
        c.close();
        assertEquals("Будильник №1: 55.75, 37.61, 250.0 м", text(main, R.id.tvStatus));
    }
}
