/*
 * Sends form or multipart requests to the app's API and turns each reply into a JSONObject; any
 * failure yields an empty one. The constructor loads the session values from preferences, and
 * callApi and uploadMultipart add them to every request they send. A "do_unlogin" result from
 * callApi wipes the session from preferences and memory and finishes the Activity. getInstance
 * holds one shared client, which syncContacts uses to upload the phone's contacts and rebuild the
 * local users table. syncContactsIfNeeded starts a PendingContactSyncThread when a pending-sync
 * flag is set and a network is up.
 */
package com.melrinex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the app's HTTP API and keeps the session (access token, phone number, user id) read
 * from the "melrinex_config" preferences. Each call keeps its own stream, text and parsed JSON,
 * so calls from several threads don't mix their replies.
 */
public class ApiClient {

    /**
     * Single shared client created lazily by getInstance; later getInstance calls return this
     * object whatever context they pass.
     */
    public static ApiClient instance = null;
    /**
     * Used to read and write the "melrinex_config" preferences and to reach system services and
     * the content resolver; on a forced logout it is cast to Activity and finished.
     */
    Context context;
    /**
     * Holds the most recent multipart request built by uploadMultipart and is overwritten by each
     * upload.
     */
    HttpPost post;
    /**
     * Session values; each is an empty string when its preference is missing or after a
     * "do_unlogin" reply.
     */
    private String accessToken;
    private String phoneNumber;
    private String userId;

    public ApiClient(Context context) {
        this.context = context;
        loadPreferences();
    }

    /**
     * Creates the client on the first call only; a context passed later is ignored, so the first
     * caller's context stays in use for the life of the instance.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    /**
     * Sends nameValuePairs as a UTF-8 form body when type is "POST", or as query parameters when
     * type is "GET", then parses the whole reply as one JSON object. No exception leaves this
     * method: a network, read or parse failure, or any other type, yields an empty JSONObject.
     */
    public static JSONObject request(String url, String type, List nameValuePairs) {

        String randomQuery = "65";
        // nextInt(15) yields 0 to 14, so a draw of 7 turns the query into "rnd=765", and the
        // appended text changes between calls.
        int random = new Random().nextInt(15);
        randomQuery = "rnd=" + random + randomQuery;

        // From here on the URL already carries a query string, which is why the GET branch joins
        // its parameters with "&".
        url = url + "?" + randomQuery;
        InputStream response = null;
        JSONObject json = new JSONObject();
        String responseText = "";


        try {
            if (type == "POST") {
                int timeOut = 15000;        // 15 секўндов ждем соединения
                int sockTimeOut = 40000;    // 40 секўндов ждем получения данных
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
                HttpConnectionParams.setSoTimeout(httpParameters, sockTimeOut);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httppost = new HttpPost(url);
                // The pairs are form-encoded in UTF-8, so a pair name = "a b" is sent as name=a+b
                // in the body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                response = httpclient.execute(httppost).getEntity().getContent();
            } else if (type == "GET") {
                HttpClient httpclient = new DefaultHttpClient();
                // For example, the pairs (action, x) and (user_id, 5) extend "...?rnd=765" to
                // "...?rnd=765&action=x&user_id=5".
                url = url + "&" + URLEncodedUtils.format(nameValuePairs, "utf-8");
                HttpGet httpget = new HttpGet(url);
                response = httpclient.execute(httpget).getEntity().getContent();
            }
        } catch (Exception e) {
        }
        // If no request was sent or it failed, response is still null here, so the read fails at
        // once and responseText stays empty.
        try {
            // The reply is JSON, which is UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so each line gets "\n" appended again; the JSON parser
            // ignores this extra whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            response.close();
            responseText = sb.toString();
        } catch (Exception e) {
            // A read that fails midway still releases the stream and its connection.
            try {
                response.close();
            } catch (Exception ignored) {
            }
        }
        // An empty or non-JSON reply makes the constructor throw, which leaves json as the empty
        // object created above.
        try {
            json = new JSONObject(responseText);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Shortcut for a POST through request; unlike callApi, it adds no session fields.
     */
    public static JSONObject postRequest(String url, List nameValuePairs) {
        return request(url, "POST", nameValuePairs);
    }

    /**
     * Replaces the in-memory session values with those in preferences, using an empty string for
     * any missing key, and returns this so calls can be chained.
     */
    public ApiClient loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("melrinex_config", Context.MODE_PRIVATE);
        this.accessToken = prefs.getString("melrinex_access_token", "");
        this.phoneNumber = prefs.getString("melrinex_phone_number", "");
        this.userId = prefs.getString("melrinex_user_id", "");
        return this;
    }

    /**
     * Adds action and the session fields to the caller's multipart entity, posts it to a host
     * chosen by action, and parses the reply the same way request does, returning an empty
     * JSONObject on any failure.
     */
    public JSONObject uploadMultipart(String action, RecordingMultipartEntity multipartEntity) {
        try {
            // If building a part throws, the remaining parts are skipped and the entity is still
            // sent with the parts added so far.
            multipartEntity.addPart("action", new StringBody(action));
            multipartEntity.addPart("access_token", new StringBody(getAccessToken()));
            multipartEntity.addPart("phone_number", new StringBody(getPhoneNumber()));
            multipartEntity.addPart("user_id", new StringBody(getUserId()));
        } catch (Exception e) {
        }

        // saveVideo, saveAnswerVideo and uploadAvatar go to the upload host; every other action
        // stays on the API host.
        String address = "https://api.videoapp.example/";
        if (action.equals("saveVideo")) {
            address = "https://upload.videoapp.example/";
        } else if (action.equals("saveAnswerVideo")) {
            address = "https://upload.videoapp.example/";
        } else if (action.equals("uploadAvatar")) {
            address = "https://upload.videoapp.example/";
        }
        // This client uses default parameters, so the explicit timeouts set in request don't apply
        // to uploads.
        HttpClient httpclient = new DefaultHttpClient();
        post = new HttpPost(address);
        InputStream response = null;
        JSONObject json = new JSONObject();
        String responseText = "";
        try {

            post.setEntity(multipartEntity);
            response = httpclient.execute(post).getEntity().getContent();
        } catch (Exception e) {
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            response.close();
            responseText = sb.toString();
        } catch (Exception e) {
            // A read that fails midway still releases the stream and its connection.
            try {
                response.close();
            } catch (Exception ignored) {
            }
        }
        try {
            json = new JSONObject(responseText);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Adds action and the session fields to the caller's list, changing that list in place, and
     * POSTs it to the API host through request.
     */
    public JSONObject callApi(String action, List nameValuePairs) {
        nameValuePairs.add(new BasicNameValuePair("action", action));
        nameValuePairs.add(new BasicNameValuePair("access_token", getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("phone_number", getPhoneNumber()));
        nameValuePairs.add(new BasicNameValuePair("user_id", getUserId()));
        String address = "https://api.videoapp.example/";
        JSONObject response = ApiClient.request(address, "POST", nameValuePairs);
        try {
            // getString throws when "result" is absent, and then response is returned unchanged.
            if (response.getString("result").equals("do_unlogin")) {
                // The stored session is cleared and committed first, so a later loadPreferences
                // also sees empty values.
                SharedPreferences.Editor editor = context.getSharedPreferences("melrinex_config", Context.MODE_PRIVATE).edit();
                editor.putString("melrinex_access_token", "");
                editor.putString("melrinex_phone_number", "");
                editor.putString("melrinex_user_id", "");
                editor.commit();

                // The fields are cleared too, because the getters return them without re-reading
                // preferences. The Activity cast that follows throws for any other context type;
                // by then the session is already cleared, and the exception is caught below.
                this.accessToken = "";
                this.phoneNumber = "";
                this.userId = "";

                ((Activity) context).finish();
            }
        } catch (Exception e) {

        }
        // The reply is returned as received, including in the "do_unlogin" case, so callers still
        // see its result.
        return response;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Returns true when an active network exists and is connected or connecting, and false when
     * there is no active network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return false;
        }

        return true;
    }

    /**
     * Uploads every phone number in the contacts provider with its row id and, on result 1,
     * replaces the local users table with the server's list. The network and database work run on
     * the calling thread. Any failure after the query is swallowed; if it happens before the
     * delete, the table is left as it was.
     */
    public void syncContacts() {
        List nameValuePairs = new ArrayList();
        ContentResolver cr = this.context.getContentResolver();
        // A null projection returns all columns, but the loop below reads only "data1", the
        // number, and "_id" from each phone row.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        String phones = "";
        while (cur.moveToNext()) {
            String phone = cur.getString(cur.getColumnIndex("data1"));
            int contactId = cur.getInt(cur.getColumnIndex("_id"));
            // Each entry is the number, "|:|", the id, then "|:|:|", so "555" with id 12 and "777"
            // with id 3 give "555|:|12|:|:|777|:|3|:|:|". With no contacts the string stays empty
            // and is still sent.
            phones = phones + phone + "|:|" + contactId + "|:|:|";
        }
        cur.close();
        nameValuePairs.add(new BasicNameValuePair("contacts", phones));
        try {
            // Goes through the shared instance rather than this, so a forced logout clears the
            // singleton's session.
            JSONObject response = ApiClient.getInstance(this.context).callApi("synchronizeContacts", nameValuePairs);
            // getInt throws if "result" is missing or not numeric, and that skips the table
            // update.
            if (response.getInt("result") == 1) {
                // All users rows are deleted before the new ones go in, so a failure partway
                // through the loop leaves only the rows inserted so far.
                DatabaseHelper.getDatabase(this.context).delete(DatabaseHelper.TABLE_USERS, null, null);
                for (int i = 0; i < response.getJSONArray("users").length(); i++) {
                    String contactId = response.getJSONArray("users").getJSONObject(i).getString("contact_id");
                    String filename = response.getJSONArray("users").getJSONObject(i).getString("filename");
                    ContentValues values = new ContentValues();
                    values.put("contact_id", contactId);
                    values.put("avatar", "");
                    // Each row starts with an empty avatar; the server's filename goes only to
                    // AvatarManager.syncAvatar for that contact.
                    DatabaseHelper.getDatabase(this.context).insert(DatabaseHelper.TABLE_USERS, null, values);
                    AvatarManager.syncAvatar(this.context, contactId, filename);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts a PendingContactSyncThread only when a network is available and the
     * "need_contact_syncronyze" flag is set.
     */
    public void syncContactsIfNeeded() {
        try {
            if (getInstance(this.context).isNetworkAvailable()) {
                SharedPreferences prefs = this.context.getSharedPreferences("melrinex_config", Context.MODE_PRIVATE);
                if (prefs.getBoolean("need_contact_syncronyze", false)) {
                    // The flag is cleared and committed before the thread starts, so a second call
                    // made meanwhile finds it false and starts no second thread.
                    this.context.getSharedPreferences("melrinex_config", Context.MODE_PRIVATE).edit().putBoolean("need_contact_syncronyze", false).commit();
                    new PendingContactSyncThread(this).start();
                }
            }
        } catch (Exception e) {
        }
    }


}
