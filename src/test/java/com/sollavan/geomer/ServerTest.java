/*
 * Runs the app's send, message and vote buttons against a running GeomServer and checks what the
 * app makes of its replies. send sets the static credentials and fills the note, recipient and
 * image fields. It then clicks Send, waits through answer for the reply and returns the
 * credentials the reply left; a null user gets a fresh one from the server. Each note carries
 * System.nanoTime, so find can pick it out from server data left by earlier tests. The last test
 * skips the network and feeds replies straight to the requests' onPostExecute.
 */
package com.sollavan.geomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Against stubs/GeomServer.java, which the build starts; its users and geoms outlive a test. */
public class ServerTest extends AppTest {

    /** Send, as the user whose id, name and password are given; with none, a new user signs in. */
    static String[] send(MainActivity a, String[] user, String note, String rcp, String img) throws Exception {
        MainActivity.User_id = user == null ? "0" : user[0];
        MainActivity.Username = user == null ? "" : user[1];
        MainActivity.Password = user == null ? "" : user[2];
        ((EditText) a.findViewById(R.id.etNote)).setText(note);
        ((EditText) a.findViewById(R.id.etRcp)).setText(rcp);
        ((EditText) a.findViewById(R.id.etImg)).setText(img);
        click(a, R.id.btSend);
        answer(a);
        return new String[] {MainActivity.User_id, MainActivity.Username, MainActivity.Password};
    }

    /** The icon that the list's row shows. */
    static int icon(ListView lv, int position, int view) {
        // A new row view is built from the adapter, so rows off the screen can be checked too.
        ImageView iv = (ImageView) lv.getAdapter().getView(position, null, lv).findViewById(view);
        // Names the drawable resource that the row's icon was made from.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    static GeomData find(java.util.List<GeomData> list, String note) {
        // Returns the first row with that note, or null.
        for (GeomData g : list) if (g.Note.equals(note)) return g;
        return null;
    }

    @Test
    public void signsInAndPostsAMark() throws Exception {
        MainActivity a = open();
        String[] user = send(a, null, "", "", "");
        // A new user gets an id other than 0, which the label then shows, plus a name and a
        // password.
        assertNotEquals("0", user[0]);
        assertEquals("G-" + user[0], text(a, R.id.tvGeom));
        assertTrue(user[1].length() > 0 && user[2].length() > 0);

        File jpg = new File(app.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        String note = "Мост " + System.nanoTime();
        // in the south, where the latitude is negative
        position(a, -33.92, 18.42);
        send(a, user, note, "", "file://" + jpg.getPath());
        GeomData mark = find(MainActivity.GeomData, note);
        assertEquals(0, mark.Type);
        // In the server's record, lat and lon are joined by '-', so this position is sent as
        // !-33.92-18.42:, and the check shows that the leading minus survives parsing.
        assertEquals(-33.92, mark.Lat, 0);
        assertTrue(mark.Img.endsWith(".jpg"));
        ListView lv = (ListView) a.findViewById(R.id.lvGeom);
        // A type 0 row shows the mark icon.
        assertEquals(R.drawable.geom_morm_metka, icon(lv, MainActivity.GeomData.indexOf(mark), R.id.ivType));

        // another user sees it
        send(a, null, "", "", "");
        // A second, new user gets the same mark, with the same id, in its list.
        assertEquals(mark.Id, find(MainActivity.GeomData, note).Id);
    }

    @Test
    public void readsMessages() throws Exception {
        MainActivity a = open();
        String[] from = send(a, null, "", "", "");
        String[] to = send(a, null, "", "", "");
        String note = "Привет " + System.nanoTime();
        // in the south, where the latitude is negative
        position(a, -33.92, 18.42);
        // A message from one user to the other's id; the receiver's sign-in then counts it in the
        // button label.
        send(a, from, note, to[0], "");
        send(a, to, "", "", "");
        int marks = MainActivity.GeomData.size();
        assertEquals("Сообщения (1)", text(a, R.id.btMsg));
        // Sent with a recipient, the note comes back as type 100.
        assertEquals(100, find(MainActivity.GeomData, note).Type);

        for (int i = 0; i < 2; i++) {
            click(a, R.id.btMsg);
            answer(a);
        }
        // After two requests the message list holds one entry, so it is refilled rather than added
        // to, and GeomData keeps its size.
        assertEquals(1, MainActivity.GeomMsgData.size());
        assertEquals(-33.92, MainActivity.GeomMsgData.get(0).Lat, 0);
        assertEquals(marks, MainActivity.GeomData.size());

        // The update loop started MenuGeomData for the fetched messages.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MenuGeomData.class.getName(), started.intent.getComponent().getClassName());
        MenuGeomData m = Robolectric.buildActivity(MenuGeomData.class, started.intent).setup().get();
        ListView lv = (ListView) m.findViewById(R.id.lvMsg);
        // The row shows the received icon and the message type icon.
        assertEquals(R.drawable.geom_msg_received, icon(lv, 0, R.id.ivMsg));
        assertEquals(R.drawable.geom_morm_msg, icon(lv, 0, R.id.ivType));
        lv.performItemClick(null, 0, 0);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        // Picking row 0 selects the message, and the status names the sender.
        assertEquals("G-" + from[0] + ": " + note, text(a, R.id.tvStatus));
    }

    @Test
    public void likesAndDislikes() throws Exception {
        MainActivity a = open();
        String[] user = send(a, null, "", "", "");
        String note = "Лес " + System.nanoTime();
        send(a, user, note, "", "");
        ListView lv = (ListView) a.findViewById(R.id.lvGeom);
        int position = MainActivity.GeomData.indexOf(find(MainActivity.GeomData, note));
        // Selecting the row sets GeomId for the vote buttons.
        lv.performItemClick(null, position, position);

        click(a, R.id.btLike);
        answer(a);
        // The labels come from the reply to the vote.
        assertEquals("Лайк 1", text(a, R.id.btLike));
        assertEquals("Дизлайк 0", text(a, R.id.btDislike));
        send(a, user, "", "", "");
        GeomData mark = find(MainActivity.GeomData, note);
        // Signing in again fetches the mark with the server's counts.
        assertEquals(1, mark.Like);
        assertEquals(0, mark.DisLike);

        click(a, R.id.btDislike);
        answer(a);
        assertEquals("Лайк 0", text(a, R.id.btLike));
        // After the dislike the labels read 0 and -1, while the counts read 0 likes and 1 dislike,
        // since the server keeps one vote per user and replaces it.
        assertEquals("Дизлайк -1", text(a, R.id.btDislike));
        send(a, user, "", "", "");
        mark = find(MainActivity.GeomData, note);
        assertEquals(0, mark.Like);
        assertEquals(1, mark.DisLike);
    }

    @Test
    public void readsRepliesWithMoreAfterTheLastRecord() {
        MainActivity a = open();
        TextView tv = (TextView) a.findViewById(R.id.tvGeom);
        // The replies here have text after the last record, here a vote reply of 1. followed by a
        // space.
        new LikeRequest(a, tv, "", "", 1, 1).onPostExecute("1. ");
        assertEquals("Лайк 1", text(a, R.id.btLike));
        String record = "0?7!1.5-2.5:3@1700000000000;0|0`0#x<br> ";
        // The sign-in reply has a header of id, name, password and count (3, u, p, 0) before the
        // records; in the record 0?7!1.5-2.5, 7 is the geom id.
        new SigninActivity(a, tv, 1, "", "", 0, 0, 0, 0, 0, "", 0, "", 0).onPostExecute("3-u.p/0:" + record);
        assertEquals(7, MainActivity.GeomData.get(0).Id);
        new MsgRequest(a, tv, "", "").onPostExecute(record);
        assertEquals(7, MainActivity.GeomMsgData.get(0).Id);
    }
}
