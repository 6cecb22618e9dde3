/*
 * Posts a like or dislike for a geom as form data over HTTPS, then parses the reply into
 * MainActivity.LikeIdData and asks MainActivity to refresh. The constructor shows progress text in
 * the given TextView, and doInBackground builds the URL-encoded query and calls getResponse off
 * the UI thread. onPostExecute runs on the UI thread, parses the reply and puts back the user
 * label. Execute parameters are ignored.
 */
package com.sollavan.geomer;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class LikeRequest extends AsyncTask<String, Void, String> {
    private TextView tvGeom; 
    private Context context;

    int id_geom;
    String username;
    String password;
    int like;
    public LikeRequest(Context _context, TextView _tvGeom, String _username, String _password, int _id_geom, int _like) { 
        this.context = _context;
        this.tvGeom = _tvGeom; 
        username = _username;
        password = _password;
        like = _like;
        id_geom = _id_geom;
        tvGeom.setText("Записываю...");
    }
    protected void onPreExecute() {}
    
    @Override
	protected String doInBackground(String... params) {
		String response = null;
        try {
        	// Username and password are URL-encoded, and String.valueOf turns a null into "null".
        	// The id and like values are plain integers.
        	String query = "username="+ URLEncoder.encode(String.valueOf(username), "UTF-8")
        			+"&password="+ URLEncoder.encode(String.valueOf(password), "UTF-8")
        			+"&id_geom="+ id_geom + "&like="+ like;
            response = getResponse("https://likes.example/example/like.php",query);
     } catch (Exception e) {
            // Any failure becomes text starting with "Exception: ", which either has no dot or
            // fails the number parse, so both LikeIdData values stay 0.
            response = "Exception: " +e.getMessage();
     }
           
          return response;
	}    

    /**
     * Sends a fixed-length POST with 7 s connect and read timeouts and returns the whole body with
     * line breaks dropped by readLine. It returns null only when the TLS context cannot be built.
     * I/O errors propagate to doInBackground.
     */
    private String getResponse(String urlStr, String urlParameters) throws IOException {
	    URL url = new URL(urlStr);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
	    try {
	        SSLContext sc = SSLContext.getInstance("TLS");
	        // Passing nulls makes SSLContext use the default key managers, trust managers and
	        // random source.
	        sc.init(null, null, null);
	        conn.setSSLSocketFactory(sc.getSocketFactory());
	        conn.setConnectTimeout(7000);
	        conn.setReadTimeout(7000);
            conn.setDoOutput(true);
            
            conn.setRequestMethod("POST");
            // The encoded query is ASCII, so its byte count matches what the PrintWriter writes.
            conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            
            //send the POST out
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(urlParameters);
            // Closing the writer flushes the body before the response is read.
            out.close();            
	        
	        InputStream is = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String inputLine = null;
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
			}
			return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    } catch (KeyManagementException e) {
	        e.printStackTrace();
	    }
	    return null;
	}    
    
    
    
	@Override
	protected void onPostExecute(String result){
		// Both slots are reset first, so a failed or empty reply leaves 0 rather than values from
		// an earlier request.
		MainActivity.LikeIdData[0] = 0; MainActivity.LikeIdData[1] = 0;
		// The reply is read as integers each followed by a dot, e.g. "5.-1."; text after the last
		// dot is skipped. Any positive value sets index 1 to 1; any other value sets index 0 to -1.
		if (result!=null&&result.indexOf(".")>0) {
			int val;
			 try {
			      while (result.indexOf(".")>=0) {
			    		String data = result.substring(0,result.indexOf("."));
					      val = Integer.parseInt(data);
					      if (val>0) {MainActivity.LikeIdData[1]=1;} else {MainActivity.LikeIdData[0]=-1;};
					    // A parse failure ends the loop but keeps flags already set by earlier
					    // values.
					    result = result.substring(result.indexOf(".")+1); 
			      }
			 } catch (NumberFormatException nfe) {
			      System.out.println("Could not parse " + nfe);
			 }
		}	
		// Runs even when nothing was parsed, so the display always reflects the reset or new
		// values.
		MainActivity.LikeUpDate();
		tvGeom.setText("G-" + MainActivity.User_id);
	}

}
