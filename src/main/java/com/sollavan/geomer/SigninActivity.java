/*
 * Sends the user's credentials, two coordinate pairs, access, recipient id, type, note and
 * optionally a picture to the server in the background, and loads account values and message
 * records from the reply. The constructor stores its arguments and changes the label;
 * doInBackground builds the form body and posts it through getResponse. onPostExecute, on the UI
 * thread, splits the reply into MainActivity.User_id, Username, Password and GeomMsg, rebuilds
 * MainActivity.GeomData, sets MainActivity.UpdateGeomMarkers to 2 and shows "G-" plus the user id.
 */
package com.sollavan.geomer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SigninActivity extends AsyncTask<String, Void, String> {
	
	public final int SCALE_PIXEL = 500;
	
	private int byGetOrPost = 0;

    private TextView tvGeom;
    private Context context;
    String username;
    String password;
    String note;
    double lat;
    double lon;
    double lat_s;
    double lon_s;
    int access;
    int rcp_id;
    String FileNameScreen;
    int type;

    public SigninActivity(Context _context, TextView _tvGeom, int _flag, String _username, String _password, double _lat, double _lon, double _lat_s, double _lon_s, int _access, String _note, int _rcp_id, String _filenamescreen, int _type){
    	context = _context;
    	tvGeom = _tvGeom;
        byGetOrPost = _flag;
    	lat = _lat;
    	lon = _lon;
    	lat_s = _lat_s;
    	lon_s = _lon_s;
    	access = _access;
    	note = _note; 
    	username = _username;
    	password = _password; 
    	rcp_id = _rcp_id;
    	FileNameScreen = _filenamescreen;
    	type = _type;
    	// The label is set at construction, before the task runs, and reset in onPostExecute.
    	tvGeom.setText("Обновляю ...");
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {

        String response;

        try {
            // Text values are URL-encoded. Doubles are appended in Java's default form, for example
            // 55.75.
            String QUERY = "username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&lat=" + lat + "&lon=" + lon + "&lat_s=" + lat_s + "&lon_s=" + lon_s + "&access=" + access + "&id_rcp=" + rcp_id + "&type=" + type + "&note=" + URLEncoder.encode(note, "utf-8");
            
            // A non-empty FileNameScreen is read as a URL to a picture, which is decoded,
            // re-encoded as JPEG at quality 100 and appended as Base64 in the img field.
            if ( FileNameScreen.length() > 0 ) {
            	
                URL url = null;
				try {
					url = new URL( FileNameScreen );
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
                
                Bitmap bitmap = null;;
				try {
					InputStream is = url.openStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					} catch (IOException e) {
					e.printStackTrace();
					}
				
				// If the URL is malformed or the stream fails, url or bitmap stays null, and
				// decodeStream also returns null for data it cannot decode; the null then throws
				// on its next use, and the outer catch turns that into an "Exception: " reply, so
				// nothing is posted.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                // NO_WRAP keeps the Base64 on one line; URL-encoding is still needed because
                // Base64 text can hold '+', '/' and '='.
                String encodedImage =  Base64.encodeToString(imageBytes, Base64.NO_WRAP | Base64.NO_CLOSE);
                QUERY = QUERY + "&img=" + URLEncoder.encode(encodedImage, "utf-8");
            }
            
            // getResponse below makes the same HTTPS POST as MsgRequest.getResponse, with 7000 ms
            // timeouts.
            response = getResponse("https://api.server.example/example/get_data.php", QUERY );
        } catch (Exception e) {
            response = "Exception: " + e.getMessage();
        }
         
        return response;
    } 

    private String getResponse(String urlStr, String urlParameters) throws IOException {

        String response = null;
        URL url = new URL(urlStr);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            conn.setSSLSocketFactory(sc.getSocketFactory());

            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(urlParameters);
            out.close();

            InputStream is = conn.getInputStream();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is));
            String inputLine;

            StringBuilder sb = new StringBuilder();
            while ((inputLine = in.readLine()) != null)
                sb.append(inputLine);
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        
    	String[] ret =  {"0","0","0","0",""};
    	
    	// The reply header is userid-username.password/count:records, split at the first '-', '.',
    	// '/' and ':', so the username cannot hold a '.'. For example, "42-bob.pw/3:" gives
    	// User_id "42", Username "bob", Password "pw", GeomMsg 3 and no records; a null reply, or
    	// one without a '-' after its first character, changes nothing but the label.
    	if(result != null && result.indexOf("-") > 0){ 
    		
	    	try{
	        ret[0] = result.substring(0, result.indexOf("-"));
	        // Parsing ret[0] here makes a non-numeric user id throw NumberFormatException before
	        // any MainActivity field is set.
	        if(Integer.parseInt(ret[0]) > 0){
	        }           
	        ret[1] = result.substring(result.indexOf("-")+1, result.indexOf("."));  
	        ret[2] = result.substring(result.indexOf(".")+1, result.indexOf("/"));  
	        ret[3] = result.substring(result.indexOf("/")+1, result.indexOf(":"));  
	        ret[4] = result.substring(result.indexOf(":")+1);
	        
	        MainActivity.User_id = ret[0];
	        MainActivity.Username = ret[1];
	        MainActivity.Password = ret[2];
	        MainActivity.GeomMsg = Integer.parseInt(ret[3]);
	        	    
	    	if (MainActivity.GeomData != null){
	    		MainActivity.GeomData.clear();
	        }     
	    	String data;
			        
		    while(ret[4].indexOf("<br>") >= 0){
	    	// Each record must be at least 29 characters long for the picture-name cut below.
	    	// Those 29 characters count as the name only when they hold ".jpg" after their first
	    	// character; the record is then parsed from character 29 on, otherwise from its start
	    	// with an empty name.
	    	data = ret[4].substring(0,ret[4].indexOf("<br>"));  
	    	
	    	// первые 29 символов записи могут содержать имя картинки
	    	String Img = data.substring(0,29);
	    	if(Img.indexOf(".jpg") > 0){
	    		data = data.substring(29);  
	    	}else{
	    		Img = "";
	    	}
	    		
	    	// Same layout as in MsgRequest, text after the last "<br>" skipped too. In addition, the
	    	// value between '|' and '`' goes to DisLike and the value between '`' and '#' goes to Like.
	    	MainActivity.GeomData.add(new GeomData(
	            Integer.parseInt(data.substring(data.indexOf("?")+1,data.indexOf("!"))), 
		        Integer.parseInt(data.substring(0,data.indexOf("?"))), 
		        Double.parseDouble(data.substring(data.indexOf("!")+1,data.indexOf("-",data.indexOf("!")+2))), 
		        Double.parseDouble(data.substring(data.indexOf("-",data.indexOf("!")+2)+1,data.indexOf(":"))), 
		        Integer.parseInt(data.substring(data.indexOf(":")+1,data.indexOf("@"))), 
		        Long.parseLong(data.substring(data.indexOf("@")+1,data.indexOf(";"))), 
		        data.substring(data.indexOf("#")+1), 
		        Integer.parseInt(data.substring(data.indexOf(";")+1,data.indexOf("|"))),
		        Integer.parseInt(data.substring(data.indexOf("|")+1,data.indexOf("`"))),
		        Integer.parseInt(data.substring(data.indexOf("`")+1,data.indexOf("#"))),
		        Img
	        ));	    	                
	        
		    // Drops the parsed record and its "<br>" separator.
		    ret[4] = ret[4].substring(ret[4].indexOf("<br>")+4);        
		    }
		    
		    } catch(NumberFormatException nfe) {
		       // A bad number stops parsing; header values and records already stored are kept.
		       System.out.println("Could not parse " + nfe);
		    }
	    	
	    	// Set whenever the header test passed, even if parsing stopped early.
	    	MainActivity.UpdateGeomMarkers = 2;
        }
        
    	// If the reply was not parsed, the label shows the previous MainActivity.User_id.
    	tvGeom.setText("G-"+MainActivity.User_id);
    	    			
    } 
}
