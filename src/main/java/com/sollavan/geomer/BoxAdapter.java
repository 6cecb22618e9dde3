/*
 * Binds a list of Alarm objects to list rows, each showing the alarm's name and three check boxes
 * for Sound, Vibra and On. getView fills a row from the alarm at its position and stores that
 * position as each box's tag. Three shared listeners read the tag back, write the new checked
 * state into that Alarm and swap the box's background image. getBox then collects the alarms whose
 * On flag is set. Nothing in this class writes to the database.
 */
package com.sollavan.geomer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class BoxAdapter extends BaseAdapter
{
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Alarm> objects;

    /**
     * Keeps the caller's list itself, not a copy, so the listeners below change the caller's Alarm
     * objects directly.
     */
    BoxAdapter(Context context, ArrayList<Alarm> Alarms)
    {
        ctx = context;
        objects = Alarms;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id shifts when alarms are added or removed
        // ahead of it.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // используем созданные, но не используемые view
        View view = convertView;
        // A recycled row still carries the listeners and tags from its earlier position; all of
        // them are reassigned below before any state is set.
        if (view == null) {
           view = lInflater.inflate(R.layout.item, parent, false);
        }

        Alarm p = getAlarm(position);

        // заполняем View в пункте списка данными
        ((TextView) view.findViewById(R.id.tvNameAlarm)).setText(p.Name);

        CheckBox cbSound = (CheckBox) view.findViewById(R.id.cbSound);
        CheckBox cbVibra = (CheckBox) view.findViewById(R.id.cbVibra);
        CheckBox cbOn = (CheckBox) view.findViewById(R.id.cbOn);

        //назначаем слушателя
        cbSound.setOnCheckedChangeListener(mySoundCheckChangList);
        cbVibra.setOnCheckedChangeListener(myVibraCheckChangList);
        cbOn.setOnCheckedChangeListener(myOnCheckChangList);
        // присваиваем checkBox тег
        cbSound.setTag(position);
        cbVibra.setTag(position);
        cbOn.setTag(position);
        //задаем видимость данных
        cbSound.setChecked(p.Sound);
        cbVibra.setChecked(p.Vibra);
        cbOn.setChecked(p.On);

        // The default check mark is replaced by R.drawable.zero, so the on or off look comes from
        // the background the listeners set.
        cbSound.setButtonDrawable(R.drawable.zero);
        cbVibra.setButtonDrawable(R.drawable.zero);
        cbOn.setButtonDrawable(R.drawable.zero);

        return view;
    }

    // будильник по позиции
    Alarm getAlarm(int position) {
        return ((Alarm) getItem(position));
    }

    // включённые будильники
    ArrayList<Alarm> getBox() {
        // Returns the same Alarm objects, not copies, keeping only those with On true; for alarms
        // A (on), B (off) and C (on) the result is [A, C].
        ArrayList<Alarm> box = new ArrayList<Alarm>();
        for (Alarm p : objects) {
            // будильник включён - добавляем его в список
            if (p.On)
                box.add(p);
        }
        return box;
    }
    // ловим нажатие на чекбокс для каждой строки, какую пытаемся менять
    CheckBox.OnCheckedChangeListener mySoundCheckChangList = new CheckBox.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {

            // The tag is the Integer position set in getView, unboxed here for getAlarm.
            getAlarm((Integer) buttonView.getTag()).Sound = isChecked;
            if(isChecked) buttonView.setBackgroundResource(R.drawable.spsoundon);
            else buttonView.setBackgroundResource(R.drawable.spsoundoff);
        }
    };

    CheckBox.OnCheckedChangeListener myVibraCheckChangList = new CheckBox.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
        {
            getAlarm((Integer) buttonView.getTag()).Vibra = isChecked;
            if(isChecked) buttonView.setBackgroundResource(R.drawable.spvibraon);
            else buttonView.setBackgroundResource(R.drawable.spvibraoff);
        }
    };

    CheckBox.OnCheckedChangeListener myOnCheckChangList = new CheckBox.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Clearing this box only sets On to false; the alarm stays in the list, but getBox
            // leaves it out.
            getAlarm((Integer) buttonView.getTag()).On = isChecked;
            if(isChecked) buttonView.setBackgroundResource(R.drawable.spalarmon);
            else buttonView.setBackgroundResource(R.drawable.spalarmoff);
        }
    };

}
