/*
 * doInBackground sends the URL-encoded username and password as an HTTPS POST form body and hands
 * the reply text, or an "Exception: " text if anything throws, to onPostExecute. That runs on the
 * UI thread, replaces the contents of MainActivity.GeomMsgData with the records split at each
 * "<br>", sets MainActivity.UpdateMsgData to 2 and puts "G-" plus MainActivity.User_id back into
 * the label that the constructor changed.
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

/**
 * Posts the credentials in the background and fills MainActivity.GeomMsgData with the reply's
 * records.
 */
public class MsgRequest extends AsyncTask<String, Void, String> {
    private TextView tvGeom;
    private Context context;
    String username;
    String password;

    public MsgRequest(Context _context, TextView _tvGeom, String _username, String _password){
        context = _context;
        tvGeom = _tvGeom;
        username = _username;
        password = _password;
        tvGeom.setText("Читаю...");
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {

        String response;

        // String.valueOf turns a null username or password into the text "null" instead of
        // throwing.
        try {
            // Credentials are URL-encoded as UTF-8, as in LikeRequest.
            final String QUERY = "username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
            // Any exception from encoding or from getResponse, such as a timeout, is caught here
            // and becomes an "Exception: " string; onPostExecute parses it only if it holds a '!'
            // after its first character.
            response = getResponse("https://api.server.example/example/get_msg.php", QUERY);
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
            // init with null arguments uses the platform's default key and trust managers; a
            // failure here is only printed, and the method then returns null.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            conn.setSSLSocketFactory(sc.getSocketFactory());

            // Connect and read each time out after 7000 ms, which surfaces as an IOException.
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
            // readLine drops line breaks, so a reply of several lines is joined into one string
            // with no separators.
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

        if (result != null) {
            // Parsing only starts when a '!' appears after the first character; otherwise the list
            // and UpdateMsgData are left as they were.
            if (result.indexOf("!") > 0) {
                try {
                    if (MainActivity.GeomMsgData != null) {
                        // The reply holds all messages, so the list starts anew.
                        MainActivity.GeomMsgData.clear();
                    }
                    while (result.indexOf("<br>") >= 0) {
                        // Record layout is type?id!lat-lon:user@time;rcp|...#note. For example,
                        // "3?12!55.7-37.6:5@1000;9|x#hi" gives id 12, type 3, lat 55.7, lon 37.6,
                        // user 5, time 1000, rcp 9, note "hi". A '-' right after '!' is the
                        // latitude's sign. Every record, including the last, ends with "<br>";
                        // text after the last one is skipped.
                        String data = result.substring(0, result.indexOf("<br>"));
                        MainActivity.GeomMsgData.add(new GeomData(Integer.parseInt(data.substring(data.indexOf("?") + 1, data.indexOf("!"))),
                                Integer.parseInt(data.substring(0, data.indexOf("?"))),
                                Double.parseDouble(data.substring(data.indexOf("!") + 1, data.indexOf("-", data.indexOf("!") + 2))),
                                Double.parseDouble(data.substring(data.indexOf("-", data.indexOf("!") + 2) + 1, data.indexOf(":"))),
                                Integer.parseInt(data.substring(data.indexOf(":") + 1, data.indexOf("@"))),
                                Long.parseLong(data.substring(data.indexOf("@") + 1, data.indexOf(";"))),
                                data.substring(data.indexOf("#") + 1),
                                Integer.parseInt(data.substring(data.indexOf(";") + 1, data.indexOf("|"))),0,0,""));
                        // Drops the parsed record and its four-character "<br>" separator.
                        result = result.substring(result.indexOf("<br>") + 4);
                    }
                } catch (NumberFormatException nfe) {
                    // A bad number stops parsing at that record; records added before it stay in
                    // the list.
                    System.out.println("Could not parse " + nfe);
                }

                // Set even when parsing stopped early on a bad number.
                MainActivity.UpdateMsgData = 2;
            }
        }

        // Runs for every result, null included, and restores the label.
        tvGeom.setText("G-"+MainActivity.User_id);

    }
}
