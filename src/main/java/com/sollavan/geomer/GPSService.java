/*
 * Runs as a started Android service that records a track. It subscribes to GPS or network location
 * updates, appends each fix to the DB with the running total distance, and reports progress to a
 * caller-supplied PendingIntent. onCreate restores the start time and total distance from stored
 * records, opens the DB and starts updates. onStartCommand then begins recording, answers a later
 * start with the current status, or stops the service, depending on startId and the extras. When
 * no PendingIntent is held, each fix is instead checked against enabled alarm points, and a match
 * raises a notification.
 */
package com.sollavan.geomer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class GPSService extends Service {
	
	
	private LocationManager myLocationManager;
	private LocationListener myLocationListener;

	
	DB db;
	Double latitude;
	Double longitude;
	Location location; 
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean canGetLocation = false;
	/**
	 * Running path length in metres, summed from distanceBetween results and restored from the
	 * last stored row by MarkerUpdate.
	 */
	Double geoDistance;
	/**
	 * Previous fix. A value of 0 means no fix has arrived yet, which sends the next fix to the
	 * start-point branch of onLocationChanged.
	 */
	Double oldlatitude;
	Double oldlongitude;
	/**
	 * Time of the first stored record, or the service creation time when the DB has no rows.
	 */
	long geoStartTime;
	long geoStopTime;
	/**
	 * Wall-clock time of the latest fix. onLocationChanged pairs it with the previous value to
	 * derive speed.
	 */
	long geoTime;
	
	Double LastSpeed;
	/**
	 * Straight-line distance in metres from StartLatitude/StartLongitude to the latest fix.
	 */
	Double geoLine;
	/**
	 * Update interval in seconds, multiplied by 1000 when passed to requestLocationUpdates.
	 */
	int GeomUpTime;
	/**
	 * Receiver of status intents. While it is null, fixes trigger alarm checks instead of status
	 * reports.
	 */
	PendingIntent pi;
	NotificationManager nm;
	boolean GPSwork = false;
	Double StartLatitude; 
	Double StartLongitude; 
	public static final String COLUMN_LATITUDE = "Latitude";
	public static final String COLUMN_LONGITUDE = "Longitude";
	public static final String COLUMN_TIME = "Time";
	public static final String COLUMN_DISTANCE = "Distance";
	/**
	 * Latest startId seen. MyRun passes it to stopSelfResult when its wait ends.
	 */
	int maxStartId = 0;

	final String LOG_TAG = "myLogs";
	

	public void onCreate() {
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		super.onCreate();
		GeomUpTime = 10;
		myLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		myLocationListener = new MyLocationListener();
		pi=null;
		latitude = 0.0; 
		longitude = 0.0; 
		LastSpeed=0.0;
		geoDistance = 0.0;
		oldlatitude = 0.0;
		oldlongitude = 0.0;
		geoStartTime = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The "geomuptime" preference replaces the value above, defaulting to 30 seconds. A
		// nonzero "time" extra in onStartCommand overrides it later.
		GeomUpTime =prefs.getInt("geomuptime", 30);
		// Runs after the defaults above are set, so stored start time and distance replace them.
		// It opens and closes its own DB instance.
		MarkerUpdate();
		db = new DB(this);
		db.open();
		// Must follow the preference read, because startLocation uses GeomUpTime as the update
		// interval.
		startLocation();
		Log.d(LOG_TAG, "MyService onCreate");
	}	
	
	
	
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener before the DB closes, so no later fix reaches db.addRec on a closed
		// DB.
		stopUsingGPS();
		db.close();
		Log.d(LOG_TAG, "MyService onDestroy");
	}
	
	
    /**
     * With a PendingIntent, startId 1 plus a positive time starts recording and replies, and
     * startId above 1 replies with status including position. Any other case with a PendingIntent
     * stops the service. Without a PendingIntent, pi is cleared so fixes go to alarm checks. A
     * null intent stops the service.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent!=null){
	        int xGeomUpTime = intent.getIntExtra("time", 0);
	        // A time of 0 means the extra is absent, so the current interval is kept.
	        if (xGeomUpTime!= 0) {GeomUpTime=xGeomUpTime;};
	        PendingIntent pix = intent.getParcelableExtra("pendingIntent");
	        if (pix!=null) {
	        	if (startId==1&&xGeomUpTime>0) { // первый запуск- записываем путь
		        	GPSwork = true;
		    		pi = pix;
		    		// Re-registers with the new interval. LocationManager replaces an earlier
		    		// request made for the same listener.
		    		startLocation();    		
		    		Log.d(LOG_TAG, "MyService Запустился");
		    		readFlags(flags);
		            Intent intent_back = new Intent();
		            intent_back.putExtra("GPSwork", GPSwork)
		            .putExtra("time", GeomUpTime)
		            .putExtra("TotalDistance", geoDistance)
		            .putExtra("StartTime", geoStartTime)
		            .putExtra("lastline", geoTime)
		            .putExtra("line", geoLine)
		            .putExtra("speed", LastSpeed);
		    		try {
		    			// Result code 400 marks a status reply, while onLocationChanged uses 776
		    			// for per-fix updates.
		    			pi.send(getBaseContext(), 400, intent_back);
		    		} catch (PendingIntent.CanceledException e) {
		    			e.printStackTrace();
		    		}
	        	}	else if (startId>1) { // перезапуск- возвращаем статус

	            	GPSwork = true;
	        		pi = pix; 
	        		Log.d(LOG_TAG, "MyService Проснулся");
	        		readFlags(flags);
	                Intent intent_back = new Intent();
	                intent_back.putExtra("GPSwork", GPSwork)
		            .putExtra("time", GeomUpTime)
			        .putExtra("TotalDistance", geoDistance)
			        .putExtra("StartTime", geoStartTime)
			        .putExtra("lastline", geoTime)
			        .putExtra("line", geoLine)
			        .putExtra("speed", LastSpeed)
			        .putExtra("latitude", latitude)
			        .putExtra("longitude", longitude);
		    		try {
		    			pi.send(getBaseContext(), 400, intent_back);
		    		} catch (PendingIntent.CanceledException e) {
		    			e.printStackTrace();
		    		} 				
	        	}	else { // отлючение запущенное специально
	            	GPSwork = false;
	            	
	            	stopUsingGPS();
	                // stopSelfResult stops only if 1 is still the most recent start id.
	                stopSelfResult(1);
	        		Log.d(LOG_TAG, "MyService выключился");

	        	}
	        }			 else {
	            pi = null;
	    		Log.d(LOG_TAG, "в фоне");		        	
	        }
	        maxStartId=startId;
	        // Every start that carries an intent schedules its own delayed stop on a separate
	        // thread.
	        new Thread(new MyRun(startId)).start();
    	}	else {
            stopSelfResult(1);
    	}
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	
	
    //Класс бегащий в другом потоке
    class MyRun implements Runnable {

        int startId;

        public MyRun(int startId) {
            this.startId = startId;
            Log.d(LOG_TAG, "MyRun#" + startId + " create");
        }

        /**
         * Sleeps, then requests a stop using the latest start id. An interrupt cuts the wait short
         * and goes straight to the stop request.
         */
        public void run() {
            Log.d(LOG_TAG, "Run#" + startId + " start");
			try {
				TimeUnit.SECONDS.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            stopSelfResult(maxStartId);
        }
    }
    
    

    /**
     * Only logs which redelivery or retry flags are set. It changes no state.
     */
    void readFlags(int flags) {
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY)
            Log.d(LOG_TAG, "START_FLAG_REDELIVERY");
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY)
            Log.d(LOG_TAG, "START_FLAG_RETRY");
    }
    
    
    

	/**
	 * GPS is registered when enabled. The network provider is used only while location is still
	 * null, and location is a field, so a fix kept from an earlier call also skips it. The last
	 * known fix seeds latitude/longitude. The minimum distance is 40 m and the interval is
	 * GeomUpTime*1000 ms, e.g. 30 gives 30000 ms. Any exception is logged and the method
	 * continues.
	 */
	public Location startLocation() {
		try { 
	        isGPSEnabled = myLocationManager .isProviderEnabled(LocationManager.GPS_PROVIDER);
	        isNetworkEnabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        if (!isGPSEnabled && !isNetworkEnabled) {
	        //  dummy
	        } else { 
	            this.canGetLocation = true;
	            if (isGPSEnabled) {				
	    			myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GeomUpTime*1000, 40, myLocationListener);
	    			if (myLocationManager != null) {						
	    				location = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    				if (location != null) {
	    					latitude = location.getLatitude();
	    				    longitude = location.getLongitude();
	    					Log.d(LOG_TAG, "xgps-" + latitude+'/'+longitude);
	    				}					
	    			}
	            }
	            if (isNetworkEnabled && location == null) {				
	    			myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GeomUpTime*1000, 40, myLocationListener);
	    			if (myLocationManager != null) {						
	    				location = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    				if (location != null) {
	    					latitude = location.getLatitude();
	    				    longitude = location.getLongitude();
	    					Log.d(LOG_TAG, "xi-" + latitude+'/'+longitude);
	    				}					
	    			}
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		//тут читаем в преференсах данные тревожной точки 
        SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(this);		
        double lt, lg;
        lt =Double.parseDouble(sPref.getString("alarm.lat", "0.0"));
        lg =Double.parseDouble(sPref.getString("alarm.lot", "0.0"));		
        return location;
	}
	
    public void stopUsingGPS(){
        if(myLocationManager != null){
            myLocationManager.removeUpdates(myLocationListener);
    		Log.d(LOG_TAG, "stopUsingGPS");

        }
    }
    
	// для уведомления
    String AlarmName;
    int AlarmVibra,AlarmSound;
    Double AlarmLat;
    Double AlarmLot;
    Double AlarmRadius;
    /**
     * Builds the alarm notification from fields that Test_alarm sets. Tapping it opens
     * MainActivity with the extra "GeoBoo".
     */
    void sendNotif() {
        Notification notif = new Notification(R.drawable.ic_launcher, AlarmName, System.currentTimeMillis());
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra("GeoBoo", "somefile");
        PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
        // заголовок и текст в строке статуса
        notif.setLatestEventInfo(this, AlarmName, "Для выключения остановите будильник", pIntent);
        notif.flags |= Notification.FLAG_AUTO_CANCEL; //что бы сбрасывался
        // вибрация
        if (AlarmVibra>0){
            // The pattern has 31 entries of 1000 ms. Notification.vibrate treats the first as a
            // delay, then alternates on and off, giving 15 on/off pairs of about 30 s.
            long[] vibra = { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 
            		1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 
            		1000, 1000, 1000, 1000, 1000, 1000};
            notif.vibrate = vibra;
        }
        // звук
        if (AlarmSound>0){
            notif.sound = Uri.parse("android.resource://" + getBaseContext().getPackageName() + "/" + R.raw.alarm);        	
        }
        notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Отсылаем
        nm.notify(1, notif);
	}	
    

	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location argLocation) {
			float geoDist[] = new float[1];
			if (argLocation!=null) {				
				latitude = argLocation.getLatitude();
				longitude = argLocation.getLongitude();
				/*
				 * СДЕСЬ БУДЕМ ЗАПИСЫВАТЬ КООРДИНАТУ В БД если это путь 
				*/
				long xgeoTime;			
				// Keeps the previous fix time before geoTime moves on, so the speed divisor is the
				// gap between fixes.
				xgeoTime=geoTime;
			    geoTime = System.currentTimeMillis();
				if (oldlatitude!=0) {	
					Location.distanceBetween(oldlatitude, oldlongitude, latitude, longitude, geoDist);
					geoDistance=geoDistance + geoDist[0];			
					// Metres over milliseconds/3600 is km/h. For 100 m over 30000 ms it is
					// 100/8.33 = 12.0.
					LastSpeed=0.0 +geoDist[0]/((geoTime-xgeoTime)/3600.0);
					// Reuses geoDist, overwriting the segment length that has already been added
					// to geoDistance.
					Location.distanceBetween(StartLatitude, StartLongitude, latitude, longitude, geoDist);
					geoLine=0.0+geoDist[0];						
					// Stores the fix with the cumulative distance, so the last row always holds
					// the total that MarkerUpdate restores.
					db.addRec(latitude, longitude, geoTime, geoDistance);
					if (pi!=null) {
			            Intent intent_back = new Intent();
			            intent_back.putExtra("GPSwork", GPSwork)
			            .putExtra("time", GeomUpTime)
			            .putExtra("TotalDistance", geoDistance)
			            .putExtra("TotalTime", geoTime-geoStartTime)
			            .putExtra("StartTime", geoStartTime)
			            .putExtra("lastline", geoTime)
			            .putExtra("line", geoLine)
			            .putExtra("speed", LastSpeed)
			            .putExtra("latitude", latitude)
			            .putExtra("longitude", longitude)
			            ;	    	    		
			    		try {
			    			pi.send(getBaseContext(), 776, intent_back);
			    		} catch (PendingIntent.CanceledException e) {
			    			e.printStackTrace();
			    		}
					}
				}	else {
					// The first fix becomes the origin for geoLine, and its report sends line and
					// speed as 0.
					StartLatitude = latitude;
					StartLongitude = longitude;
					db.addRec(latitude, longitude, geoTime, geoDistance);
					if (pi!=null) {
			            Intent intent_back = new Intent();
			            intent_back.putExtra("GPSwork", GPSwork)
			            .putExtra("time", GeomUpTime)
			            .putExtra("TotalDistance", geoDistance)
			            .putExtra("TotalTime", geoTime-geoStartTime)
			            .putExtra("StartTime", geoStartTime)
			            .putExtra("lastline", geoTime)
			            .putExtra("line", 0)
			            .putExtra("speed", 0)
			            .putExtra("latitude", latitude)
			            .putExtra("longitude", longitude)
			            ;	    	    		
			    		try {
			    			pi.send(getBaseContext(), 776, intent_back);
			    		} catch (PendingIntent.CanceledException e) {
			    			e.printStackTrace();
			    		}
					}				
				}
				// Saved after both branches, so the next fix measures its segment from this one.
				oldlatitude = latitude;
				oldlongitude = longitude;
				// Alarm checks run only when no PendingIntent is held, i.e. when the service was
				// started without one.
				if (pi==null) {
					if (Test_alarm(latitude, longitude)>0) {
						sendNotif();
					}
				}
				Log.d(LOG_TAG, "x-" + latitude+'/'+longitude);
			}
		}
		@Override
		public void onProviderDisabled(String argProvider) {
			Log.d(LOG_TAG, "XonProviderDisabled"+argProvider);
		}
		@Override
		public void onProviderEnabled(String argProvider) {
			Log.d(LOG_TAG, "XonProviderEnabled"+argProvider);
		}
		@Override
		public void onStatusChanged(String argProvider, int argStatus, Bundle argExtras) {
			Log.d(LOG_TAG, "XonStatusChanged"+argProvider);
			if (argProvider.equals(LocationManager.GPS_PROVIDER)) {
			} else if (argProvider.equals(LocationManager.NETWORK_PROVIDER)) {
			}
		}	
	}




	/**
	 * Restores totals from the stored track. The first row's Time becomes geoStartTime and the
	 * last row's Distance becomes geoDistance, so a recreated service continues the same track. An
	 * empty table leaves both unchanged.
	 */
	private void MarkerUpdate() {
		DB db = new DB(this);
	    db.open();  
	    Cursor c = db.getAllData();
	    if (c!=null){
    	    Log.d(LOG_TAG, "Records count = " +c.getCount());       
    	    if (c.moveToFirst()){ 
    	    	geoStartTime=c.getLong(c.getColumnIndex(COLUMN_TIME));
    	    }     
    	    if (c.moveToLast()){ 
    	    	geoDistance = c.getDouble(c.getColumnIndex(COLUMN_DISTANCE));
    	    }  		    	
    	    c.close();
	    }
	    db.close();
	}
	
	
	/**
	 * Scans the alarm rows and, for each with aOn > 0, compares the metre distance from its point
	 * to the fix against aRadius. For example, radius 100 and distance 80 is a hit. On a hit it
	 * copies the id, name, sound and vibration flags into fields for sendNotif. A later match
	 * overwrites an earlier one, so the last matching row wins, and 0 is returned when none match.
	 */
	private int Test_alarm(double _lat, double _lot) {
		int _alarmId=0; float[] dist=new float[1];
		double lat; double lot; double rad;
		DB db = new DB(this);
	    db.open();
	    Cursor c = db.getAAllData();
	    if (c!=null) {
	    	if (c.moveToFirst()){ 
	    		do {
	    			if (c.getInt(c.getColumnIndex("aOn"))>0){  //включено ?
	    				//читаем параметры маяка
	    				lat = c.getDouble(c.getColumnIndex("Latitude")); 
	    				lot = c.getDouble(c.getColumnIndex("Longitude"));
	    				rad = c.getDouble(c.getColumnIndex("aRadius")); 
	    				//проверяем
						Location.distanceBetween(lat, lot, _lat, _lot, dist);
						if (dist[0]<rad){
							_alarmId=c.getInt(c.getColumnIndex("_id"));
		    				Alarm_id = _alarmId;
		    				AlarmName=c.getString(c.getColumnIndex("Name")); 
		    				AlarmSound=c.getInt(c.getColumnIndex("aSound"));
		    				AlarmVibra=c.getInt(c.getColumnIndex("aVibra"));
						}
	    			}	    			
	    		} while (c.moveToNext()); 
	    	}  		    	
	    }	    
	    c.close();
	    db.close();				
	    return _alarmId;
	}
	/**
	 * Id of the alarm most recently matched by Test_alarm.
	 */
	int Alarm_id;	
	
}
