/*
 * Shows the stored alarms in a list and lets the user pick, add or delete one; each of these
 * actions finishes the activity with an "AlarmId" extra in a RESULT_OK result for the caller. The
 * database is opened in onCreate and closed in onDestroy, and db_id links each list position to
 * its row _id. The name and the sound, vibra and on flags of every list row are written back both
 * on item click and in onDestroy, so edits made through the adapter are kept.
 */
package com.sollavan.geomer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class MenuAlarm extends Activity {

    Button btAdd;

    DB db;

    final String ATTRIBUTE_NAME_TEXT = "text";
    final String ATTRIBUTE_NAME_CHECKED = "checked";

    // константы для бд
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_SOUND = "aSound";
    public static final String COLUMN_VIBRA = "aVibra";
    public static final String COLUMN_ON = "aOn";
    public static final String COLUMN_RADIUS = "aRadius";

    ListView lvSimple;
    BoxAdapter boxAdapter;
    ArrayList<Alarm> alarms = new ArrayList<Alarm>();

    EditText etName;

    int[] db_id;//хранит _id из бд

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // скрываем заголовок
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.menualarm);

        btAdd = (Button) findViewById(R.id.btAdd);

        // открываем подключение к БД
        db = new DB(this);
        // The connection stays open for the activity's lifetime; the click, add, delete and
        // destroy paths all use it, and only onDestroy closes it.
        db.open();

        // получаем информацию всех обьектов
        Cursor c = db.getAAllData();

        String[] alarm_name = new String[c.getCount()];
        boolean[] alarm_checked = new boolean[c.getCount()];
        // One slot beyond the row count lets the empty-table branch store the default alarm's id
        // at index 0 when the count is 0.
        db_id = new int[c.getCount() + 1];
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    //доставем данные из бд
                    boolean _sound;
                    // Flags are stored as integers; any value above zero reads as true, zero or a
                    // negative value as false.
                    if (c.getInt(c.getColumnIndex(COLUMN_SOUND)) > 0) {
                        _sound = true;
                    } else {
                        _sound = false;
                    }
                    boolean _vibra;
                    if (c.getInt(c.getColumnIndex(COLUMN_VIBRA)) > 0) {
                        _vibra = true;
                    } else {
                        _vibra = false;
                    }
                    boolean _on;
                    if (c.getInt(c.getColumnIndex(COLUMN_ON)) > 0) {
                        _on = true;
                    } else {
                        _on = false;
                    }
                    // Only the name and the three flags come from the row; the three numeric
                    // arguments are passed as 0.0.
                    alarms.add(new Alarm(c.getString(c.getColumnIndex(COLUMN_NAME)), 0.0, 0.0, 0.0, _sound, _vibra, _on));
                    // The cursor position is the zero-based index at which this alarm was just
                    // added, so db_id[i] is the row _id of list item i.
                    db_id[c.getPosition()] = c.getInt(c.getColumnIndex(COLUMN_ID));
                } while (c.moveToNext());
            }
            // закрываем курсор
            c.close();
        } else {
            // An empty table gets one default alarm, in the database, in db_id and in the list, so
            // the list never starts empty.
            db_id[0] = db.AaddRec("Будильник 1", 0.0, 0.0);
            c.close();
            alarms.add(new Alarm("Будильник 1", 0.0, 0.0, 0.0, true, true, false));
        }

        boxAdapter = new BoxAdapter(this, alarms);

        // находим список
        lvSimple = (ListView) findViewById(R.id.lvSimple);

        // присваиваем адаптер списку
        lvSimple.setAdapter(boxAdapter);

        registerForContextMenu(lvSimple);
        lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {

                Intent intent = new Intent();
                // The clicked row's database _id is returned, not its list position.
                intent.putExtra("AlarmId", db_id[position]);
                setResult(RESULT_OK, intent);

                //сохраняем все настройки будильников
                for (int i = 0; i < boxAdapter.getCount(); i++) {
                    // Relies on adapter index i matching db_id[i], which holds because both were
                    // filled in cursor order.
                    Alarm p = boxAdapter.getAlarm(i);
                    db.ARecEditNoData(db_id[i], p.Name, p.Sound, p.Vibra, p.On);
                }

                finish();
            }
        });

    }

    public void onBtAdd(View v) {
        // AaddRec's return value is taken as the new row's id and the name is built from it, so id
        // 7 gives "Будильник 7"; all three flags are then switched on.
        int id = db.AaddRec("", 0.0, 0.0);

        String name = "Будильник " + id;
        db.ARecEditNoData(id, name, true, true, true);

        Intent intent = new Intent();
        intent.putExtra("AlarmId", id);
        setResult(RESULT_OK, intent);

        finish();
    }

    private static final int CM_DELETE_ID = 1;

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_DELETE_ID, 0, "Удалить запись");
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Deletion is refused while only one item is shown, so the list keeps at least one alarm;
        // a refused or other item falls through to the default handling.
        if (item.getItemId() == CM_DELETE_ID && boxAdapter.getCount() > 1) {
            // получаем инфу о пункте списка
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // удаляем из бд запись, id которой получили выше по пункту
            db.AdelRec(db_id[acmi.position]);

            Intent intent = new Intent();
            // After a deletion the result carries the fixed id 1, not the deleted row's id.
            intent.putExtra("AlarmId", 1);
            setResult(RESULT_OK, intent);

            finish();

            return true;
        }
        return super.onContextItemSelected(item);
    }

    protected void onDestroy() {

        // Saving has to come before db.close below.
        for (int i = 0; i < boxAdapter.getCount(); i++) {
            Alarm p = boxAdapter.getAlarm(i);
            db.ARecEditNoData(db_id[i], p.Name, p.Sound, p.Vibra, p.On);
        }

        // закрываем подключение при выходе
        db.close();
        super.onDestroy();
    }

}
