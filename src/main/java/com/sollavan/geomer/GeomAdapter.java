/*
 * Fills list rows from the itemgeom layout with GeomData entries for a list view. getView reuses
 * convertView when one is given. It picks a received or sent icon by comparing the recipient with
 * MainActivity.User_id, picks a mark or message icon by Type, and shows the formatted time and the
 * note. The list position doubles as the item id.
 */
package com.sollavan.geomer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GeomAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<GeomData> objects; 
	
	GeomAdapter(Context context, ArrayList<GeomData> GeomDatas) {
	  ctx = context;
	  objects = GeomDatas; 
	  lInflater = (LayoutInflater) ctx
	      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	  return position;
	}
	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	  // используем созданные, но не используемые view
	  View view = convertView;
	  if (view == null) {
	    view = lInflater.inflate(R.layout.itemgeom, parent, false);
	  }
	  GeomData p = getGeomData(position);
	  // заполняем View в пункте списка данными
	  	if (Integer.parseInt(MainActivity.User_id)==p.Id_rcp) {
			((ImageView) view.findViewById(R.id.ivMsg)).setImageResource(R.drawable.geom_msg_received);	
			((TextView) view.findViewById(R.id.tvMsgUser)).setText("G-"+p.Id_user);	
		} else { 
			((ImageView) view.findViewById(R.id.ivMsg)).setImageResource(R.drawable.geom_msg_sent);	
			((TextView) view.findViewById(R.id.tvMsgUser)).setText (p.Id_rcp==0?"":"G-"+p.Id_rcp);	
		}
     	// A Type below 100 gets the mark icon, and 100 or above gets the message icon.
     	if (p.Type<100){
    		((ImageView) view.findViewById(R.id.ivType)).setImageResource(R.drawable.geom_morm_metka);		
    	} else {
    		((ImageView) view.findViewById(R.id.ivType)).setImageResource(R.drawable.geom_morm_msg);		
    	} 
    	SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy (HH:mm:ss)");
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Formatting in UTC after adding the raw offset shows local standard time without daylight
		// saving. For example, Time 0 at UTC+3 shows 01/01/1970 (03:00:00).
		Date date = new Date(p.Time+TimeZone.getDefault().getRawOffset()); 
		((TextView) view.findViewById(R.id.tvMsgTime)).setText (format.format(date));	
		((TextView) view.findViewById(R.id.tvMsgNote)).setText (p.Note);
		
	  return view;
	}
	// данные по позиции
	GeomData getGeomData(int position) {
	  return ((GeomData) getItem(position));
	}	
	
}
