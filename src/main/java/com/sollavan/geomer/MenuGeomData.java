/*
 * Lists the messages held in MainActivity.GeomMsgData and returns the tapped one's position as the
 * "GeomDataId" extra of a RESULT_OK result. Each record is copied into a new GeomData for the
 * local list that GeomAdapter displays, with an empty string as the last argument.
 */
package com.sollavan.geomer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class MenuGeomData  extends Activity {
	
	ListView lvMsg;
	GeomAdapter geomadapter;
	ArrayList<GeomData> geomdatas = new ArrayList<GeomData>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // скрываем заголовок
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.menugeom);
        
     // заполняем данные для адаптера
        for (int i = 0; i < MainActivity.GeomMsgData.size(); i++) {
        	// The copy keeps the source order, so a list position is also an index into
        	// MainActivity.GeomMsgData as long as that list has not changed since onCreate.
        	geomdatas.add(new GeomData(MainActivity.GeomMsgData.get(i).Id, 
        			          MainActivity.GeomMsgData.get(i).Type, 
        			          MainActivity.GeomMsgData.get(i).Lat, 
        			          MainActivity.GeomMsgData.get(i).Lon, 
        			          MainActivity.GeomMsgData.get(i).Id_user, 
        			          MainActivity.GeomMsgData.get(i).Time, 
        			          MainActivity.GeomMsgData.get(i).Note, 
        			          MainActivity.GeomMsgData.get(i).Id_rcp,
        			          MainActivity.GeomMsgData.get(i).DisLike,
        			          MainActivity.GeomMsgData.get(i).Like,""));
		}
        
        geomadapter = new GeomAdapter(this, geomdatas);
        
        // находим список
        lvMsg = (ListView) findViewById(R.id.lvMsg);

        // присваиваем адаптер списку
        lvMsg.setAdapter(geomadapter);
        
        lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                
            	Intent intent = new Intent();
                // The list position is sent, not the record's Id field.
                intent.putExtra("GeomDataId", position);
                setResult(RESULT_OK, intent);  	
                
                finish();
            }
        });
                
    }
    
    protected void onDestroy() {

        super.onDestroy();
    }
    
}
