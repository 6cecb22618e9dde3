/*
 * Runs the app's main screen and ties GPSService, the alarm and message pickers and the server
 * requests together. onCreate binds the views, opens DB and shows the static GeomData in the list.
 * It then asks the service for its status with startGPS(0) and starts a loop that checks the
 * static flags UpdateGeomMarkers and UpdateMsgData for the value 2 once a second. Service replies
 * and picker choices all return through onActivityResult, told apart by GPS_REQUEST, ALARM_REQUEST
 * and MSG_REQUEST. They update the last position, AlarmId or GeomId.
 */
package com.sollavan.geomer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Main screen: track recording through GPSService, alarm points, and marks and messages of the
 * web server.
 */
public class MainActivity extends Activity {

    // данные пользователя и сервера, их читают и пишут запросы
    static String User_id = "0", Username = "", Password = "";
    /**
     * Count shown in the messages button label; it is read only when the markers flag reaches 2.
     */
    static int GeomMsg;
    /**
     * Row positions of the main list index GeomData directly; GeomMsgData is indexed by the
     * GeomDataId that the message menu returns.
     */
    static ArrayList<GeomData> GeomData = new ArrayList<GeomData>(), GeomMsgData = new ArrayList<GeomData>();
    // 2 - пришли новые данные
    static int UpdateGeomMarkers, UpdateMsgData;
    /**
     * LikeUpDate shows index 1 as the like count and index 0 as the dislike count.
     */
    static int[] LikeIdData = new int[2];
    /**
     * Static so that the static LikeUpDate can reach them; each onCreate points them at the newest
     * screen's buttons.
     */
    static Button btLike, btDislike;

    // коды запросов
    static final int GPS_REQUEST = 1, ALARM_REQUEST = 2, MSG_REQUEST = 3;

    DB db;
    TextView tvGeom, tvStatus;
    EditText etRadius, etNote, etRcp, etImg;
    Button btMsg;
    GeomAdapter geomAdapter;
    Handler h = new Handler();
    /**
     * Last position from a GPSService reply, 0 until one arrives; onBtHere and onBtSend use it.
     */
    double Latitude, Longitude;
    /**
     * AlarmId comes from the alarm menu and GeomId from select; both stay 0 until then.
     */
    int AlarmId, GeomId;

    /**
     * The window feature is requested before super.onCreate and setContentView, since Android
     * refuses it once content has been added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // скрываем заголовок
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        tvGeom = (TextView) findViewById(R.id.tvGeom);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        etRadius = (EditText) findViewById(R.id.etRadius);
        etNote = (EditText) findViewById(R.id.etNote);
        etRcp = (EditText) findViewById(R.id.etRcp);
        etImg = (EditText) findViewById(R.id.etImg);
        btMsg = (Button) findViewById(R.id.btMsg);
        btLike = (Button) findViewById(R.id.btLike);
        btDislike = (Button) findViewById(R.id.btDislike);
        tvGeom.setText("G-" + User_id);

        // открываем подключение к БД
        db = new DB(this);
        // Opened before any handler can run, as each of them reads or writes db; onDestroy closes
        // it.
        db.open();

        geomAdapter = new GeomAdapter(this, GeomData);
        ListView lvGeom = (ListView) findViewById(R.id.lvGeom);
        lvGeom.setAdapter(geomAdapter);
        lvGeom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                select(GeomData.get(position));
            }
        });

        // спрашиваем статус у сервиса: запущенный ответит 400, незапущенный выключится
        startGPS(0);
        // Runs update at once; it then reschedules itself every second until onDestroy removes it.
        h.post(update);
    }

    // раз в секунду проверяем, пришли ли метки и сообщения
    Runnable update = new Runnable() {
        public void run() {
            if (UpdateGeomMarkers == 2) {
                // Reset before acting, so each arrival of data is handled once.
                UpdateGeomMarkers = 0;
                geomAdapter.notifyDataSetChanged();
                btMsg.setText("Сообщения (" + GeomMsg + ")");
            }
            if (UpdateMsgData == 2) {
                UpdateMsgData = 0;
                // Opens the message list for a pick, which comes back under MSG_REQUEST.
                startActivityForResult(new Intent(MainActivity.this, MenuGeomData.class), MSG_REQUEST);
            }
            h.postDelayed(update, 1000);
        }
    };

    /**
     * A time of 0 only asks the service for its status; the pending result brings each reply the
     * service sends to onActivityResult as GPS_REQUEST.
     */
    void startGPS(int time) {
        startService(new Intent(this, GPSService.class).putExtra("time", time)
                .putExtra("pendingIntent", createPendingResult(GPS_REQUEST, new Intent(), 0)));
    }

    public void onBtStart(View v) {
        // Uses the geomuptime preference, 30 when it was never set.
        startGPS(PreferenceManager.getDefaultSharedPreferences(this).getInt("geomuptime", 30));
    }

    public void onBtStop(View v) {
        stopService(new Intent(this, GPSService.class));
    }

    public void onBtClear(View v) {
        db.delAllRec();
        tvStatus.setText("Точек: " + db.countRec());
    }

    public void onBtAlarm(View v) {
        startActivityForResult(new Intent(this, MenuAlarm.class), ALARM_REQUEST);
    }

    // ставим выбранный будильник в текущую точку
    public void onBtHere(View v) {
        // Only position and radius change; name, sound, vibration and on flags are copied from the
        // stored row. If AlarmId has no row, as before any pick, nothing is saved. An empty or
        // non-numeric radius makes parseDouble throw.
        Cursor c = db.getAidData(AlarmId);
        if (c.moveToFirst()) {
            db.ARecEdit(AlarmId, c.getString(c.getColumnIndex(DB.COLUMN_NAME)), Latitude, Longitude,
                    Double.parseDouble(etRadius.getText().toString()),
                    c.getInt(c.getColumnIndex(DB.COLUMN_SOUND)) > 0,
                    c.getInt(c.getColumnIndex(DB.COLUMN_VIBRA)) > 0,
                    c.getInt(c.getColumnIndex(DB.COLUMN_ON)) > 0);
        }
        c.close();
        showAlarm();
    }

    // фоновый режим: сервис проверяет будильники
    public void onBtWatch(View v) {
        // Starts the service with no extras at all: no time and no pending result.
        startService(new Intent(this, GPSService.class));
    }

    // без получателя - общая метка, с получателем - сообщение
    public void onBtSend(View v) {
        String rcp = etRcp.getText().toString();
        // An empty field means no recipient; a non-numeric one makes parseInt throw.
        int rcp_id = rcp.length() > 0 ? Integer.parseInt(rcp) : 0;
        // The current position goes in twice; with a recipient the two flag arguments are 1 and
        // 100, without one they are 0 and 0.
        new SigninActivity(this, tvGeom, 1, Username, Password, Latitude, Longitude, Latitude, Longitude,
                rcp_id > 0 ? 1 : 0, etNote.getText().toString(), rcp_id, etImg.getText().toString(),
                rcp_id > 0 ? 100 : 0).execute();
    }

    public void onBtMsg(View v) {
        new MsgRequest(this, tvGeom, Username, Password).execute();
    }

    public void onBtLike(View v) {
        // Votes +1 on GeomId, which is 0 if no row was selected.
        new LikeRequest(this, tvGeom, Username, Password, GeomId, 1).execute();
    }

    public void onBtDislike(View v) {
        // Votes -1 on the same GeomId.
        new LikeRequest(this, tvGeom, Username, Password, GeomId, -1).execute();
    }

    static void LikeUpDate() {
        btLike.setText("Лайк " + LikeIdData[1]);
        btDislike.setText("Дизлайк " + LikeIdData[0]);
    }

    // выбранная метка или сообщение - для лайка
    void select(GeomData g) {
        // Keeps the id for the vote buttons and shows the author's id with the note.
        GeomId = g.Id;
        tvStatus.setText("G-" + g.Id_user + ": " + g.Note);
    }

    void showAlarm() {
        Cursor c = db.getAidData(AlarmId);
        if (c.moveToFirst()) {
            // Doubles print in Java's form, so a radius of 250 shows as 250.0 м.
            tvStatus.setText(c.getString(c.getColumnIndex(DB.COLUMN_NAME)) + ": "
                    + c.getDouble(c.getColumnIndex(DB.COLUMN_LATITUDE)) + ", "
                    + c.getDouble(c.getColumnIndex(DB.COLUMN_LONGITUDE)) + ", "
                    + c.getDouble(c.getColumnIndex(DB.COLUMN_RADIUS)) + " м");
        }
        c.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without a result gives null data, which is ignored.
        if (data == null) return;
        if (requestCode == GPS_REQUEST) {
            // 400 - статус, 776 - новая точка
            Latitude = data.getDoubleExtra("latitude", Latitude);
            Longitude = data.getDoubleExtra("longitude", Longitude);
            // Distance and speed are rounded; for example, two fixes 100 m and 30 s apart show
            // Путь: 100 м, 12 км/ч.
            tvStatus.setText("Запись: " + (data.getBooleanExtra("GPSwork", false) ? "да" : "нет")
                    + "\nПуть: " + Math.round(data.getDoubleExtra("TotalDistance", 0)) + " м, "
                    + Math.round(data.getDoubleExtra("speed", 0)) + " км/ч"
                    + "\nПо прямой: " + Math.round(data.getDoubleExtra("line", 0)) + " м"
                    + "\n" + Latitude + ", " + Longitude
                    + "\nТочек: " + db.countRec());
        } else if (requestCode == ALARM_REQUEST) {
            AlarmId = data.getIntExtra("AlarmId", 0);
            showAlarm();
        } else if (requestCode == MSG_REQUEST) {
            // The returned index points into GeomMsgData; 0 is used when it is missing.
            select(GeomMsgData.get(data.getIntExtra("GeomDataId", 0)));
        }
    }

    @Override
    protected void onDestroy() {
        // The loop is stopped before db closes, so no later tick runs on this screen.
        h.removeCallbacks(update);
        // закрываем подключение при выходе
        db.close();
        super.onDestroy();
    }
}
