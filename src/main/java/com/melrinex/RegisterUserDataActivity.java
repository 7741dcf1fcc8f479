/*
 * Completes registration after the SMS step: it collects a full name and birthday, posts them with
 * the access token, device ID, locale, hour offset and push registration ID, then fills the local
 * cache. The steps run in fixed order, registerUserData calling syncContacts calling syncEvents,
 * each starting the next only on success. One progress dialog stays up across the chain and is
 * dismissed at whichever step fails or at the end of syncEvents; the last step opens MainActivity
 * with register_complete set. requestParams is rebuilt at the start of each step, so parameters
 * never carry from one request into the next.
 */
package com.melrinex;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterUserDataActivity extends BaseActivity {

    /**
     * Kept so that syncEvents can return it with RESULT_OK once registration is done.
     */
    Intent resultIntent;
    String fullName, birthday, phoneNumber, accessToken, userId, registrationId;
    /**
     * The birthday as year-month-day without zero padding; onCreate defaults it to today and
     * onClickNextStep copies it into birthday.
     */
    String birthdayValue;
    DatePicker datePicker;
    TextView birthdayTextView;

    List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

    /**
     * Empty, so the back key cannot leave the registration flow.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_user_data);
        getActionBar().hide();

        resultIntent = getIntent();

        phoneNumber = resultIntent.getStringExtra("phone_number");
        accessToken = resultIntent.getStringExtra("access_token");
        userId = resultIntent.getStringExtra("user_id");

        datePicker = (DatePicker)findViewById(R.id.datePicker);

        // Forbids picking a birthday later than the moment the screen opens.
        datePicker.setMaxDate(new Date().getTime());
        birthdayTextView = (TextView)findViewById(R.id.birthday);


        dateSetListener = new BirthdayDateSetListener(this);

        final Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, hence the +1; day and month are not zero-padded.
        birthdayValue = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        // getMonths is indexed by the same 0-based month, so no +1 here; names come from the
        // default locale.
        String month = months[cal.get(Calendar.MONTH)];

        birthdayTextView.setText(cal.get(Calendar.DAY_OF_MONTH) + " " + month + " " + cal.get(Calendar.YEAR));
    }


    /**
     * Expects fullName, birthday and registrationId to have been set by onClickNextStep. On result
     * 1 the login data is saved before contacts are synced, so it stays stored even if a later
     * sync step fails.
     */
    final void registerUserData() {
        final TimeZone tz = new GregorianCalendar().getTimeZone();
        int offset = tz.getRawOffset();

        requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("action", "registerUserdata"));
        requestParams.add(new BasicNameValuePair("device_id", DeviceInfo.getDeviceUuid(this)));
        requestParams.add(new BasicNameValuePair("access_token", accessToken));
        requestParams.add(new BasicNameValuePair("phone_number", phoneNumber));
        requestParams.add(new BasicNameValuePair("user_id", userId));
        requestParams.add(new BasicNameValuePair("fullname", fullName));
        requestParams.add(new BasicNameValuePair("birthday", birthday));
        requestParams.add(new BasicNameValuePair("locale", getResources().getConfiguration().locale.toString()));

        // TimeUnit conversion truncates toward zero and the raw offset ignores daylight saving:
        // 19800000 ms (5.5 h) becomes 5 and -12600000 ms (-3.5 h) becomes -3.
        requestParams.add(new BasicNameValuePair("gmt_timezone", "" + TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS)));
        requestParams.add(new BasicNameValuePair("registrationId", registrationId));

        try {
            JSONObject responseObject = ApiClient.postRequest("https://api.service.example/", requestParams);

            if (responseObject.getInt("result") == 1) {
                SharedPreferences sharedPrefs = this.getSharedPreferences("melrinex_config", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("melrinex_access_token", accessToken);
                editor.putString("melrinex_phone_number", phoneNumber);
                editor.putString("melrinex_fullname", fullName);
                editor.putString("melrinex_melrinex", birthday);
                // Stores the user ID from the response rather than the one received as an extra.
                editor.putString("melrinex_user_id", responseObject.getString("user_id"));
                editor.commit();
                syncContacts();
            } else {
                showError(R.string.error_try_later);
                dismissProgressDialog();
            }

        } catch (Exception ex) {
            showError(R.string.error_connection);
            dismissProgressDialog();
        }
    }



    /**
     * Sends every phone row of the device contacts and, on result 1, replaces the local users
     * table with the server's list before moving on to events.
     */
    private void syncContacts() {

        requestParams = new ArrayList<NameValuePair>();

        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
        String contacts = "";
        while (cur.moveToNext()) {
            String contactNumber = cur.getString(cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // Phone._ID is the ID of the phone data row, not of the aggregated contact.
            int contactId = cur.getInt(cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

            // Each row adds number, separator, row ID and terminator: two rows give
            // "n1|:|7|:|:|n2|:|9|:|:|". With no contacts the field is sent empty.
            contacts += contactNumber + "|:|" + contactId + "|:|:|";
        }

        cur.close();

        requestParams.add(new BasicNameValuePair("contacts", contacts));
        requestParams.add(new BasicNameValuePair("registration", "1"));
        try
        {
            JSONObject responseObject = ApiClient.getInstance(this).loadPreferences().callApi("synchronizeContacts", requestParams);

            if (responseObject.getInt("result") == 1)
            {
                // Old rows are removed only after the server has answered with success.
                database.delete(DatabaseHelper.TABLE_USERS, null, null);

                for (int i = 0; i < responseObject.getJSONArray("users").length(); i++) {
                    String contactId = responseObject.getJSONArray("users").getJSONObject(i).getString("contact_id");
                    String filename = responseObject.getJSONArray("users").getJSONObject(i).getString("filename");

                    ContentValues values = new ContentValues();

                    values.put("contact_id", contactId);
                    // Avatars start empty; AvatarManager.syncAvatar is then handed the server file
                    // name for each contact.
                    values.put("avatar", "");

                    DatabaseHelper.getDatabase(this).insert(DatabaseHelper.TABLE_USERS, null, values);

                    AvatarManager.syncAvatar(this, contactId, filename);
                }
                syncEvents();
            } else {
                showError(R.string.error_synchronise_contacts);
                dismissProgressDialog();
            }
        } catch (Exception ex) {
            showError(R.string.error_connection);
            dismissProgressDialog();
        }
    }


    /**
     * Clears the events table before requesting, so if the request fails the table stays empty.
     * Every returned event is inserted with its media fields empty and is_for_me 0.
     */
    private void syncEvents()
    {
        database.delete(DatabaseHelper.TABLE_EVENTS, null, null);

        requestParams = new ArrayList<NameValuePair>();

        try
        {
            JSONObject responseObject = ApiClient.getInstance(this).callApi("synchronizeEvents", requestParams);

            for (int i = 0; i < responseObject.getJSONArray("events").length(); i++)
            {
                String eventDateSort = "";
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // Only the part before the first space is parsed, and the round trip pads
                        // a one-digit month or day to two digits, so the stored key sorts as text
                        // in date order.
                        eventDateSort = format.format(format.parse(responseObject.getJSONArray("events").getJSONObject(i).getString("event_date").split(" ")[0]));
                    } catch (Exception e) {
                        // an unparsable date leaves the sort key empty
                    }
                ContentValues values = new ContentValues();
                values.put("id", responseObject.getJSONArray("events").getJSONObject(i).getString("id"));
                values.put("event_name", responseObject.getJSONArray("events").getJSONObject(i).getString("event_name"));
                values.put("event_type", responseObject.getJSONArray("events").getJSONObject(i).getString("event_type"));
                values.put("event_date", responseObject.getJSONArray("events").getJSONObject(i).getString("event_date"));
                values.put("event_date_sort", eventDateSort);
                values.put("event_access", responseObject.getJSONArray("events").getJSONObject(i).getString("event_access"));
                values.put("contact_id", responseObject.getJSONArray("events").getJSONObject(i).getString("contact_id"));
                values.put("video", "");
                values.put("answer_video", "");
                values.put("is_for_me", 0);
                values.put("event_avatar", "");

                database.insert(DatabaseHelper.TABLE_EVENTS, null, values);
            }

            // The result only reaches a caller that started this activity for a result;
            // MainActivity is opened either way.
            setResult(Activity.RESULT_OK, resultIntent);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("register_complete", true);
            startActivity(intent);
            finish();

        } catch (Exception ex) {
            showError(R.string.error_connection);
        }
        // Runs after success and failure alike, closing the dialog opened in onClickNextStep.
        dismissProgressDialog();
    }



    public void onClickChangeBirthday(View view) {
        view.setBackground(getResources().getDrawable(R.drawable.dropdown_pressed));
        // The pressed drawable gets 5 dip of left and top padding; the runnable posted 100 ms
        // later is given this view.
        view.setPadding(dipToPixels(5), dipToPixels(5), 0, 0);

        Handler handler = new Handler();
        handler.postDelayed(new BirthdayPickerRunnable(this, view), 100);
    }


    /**
     * Checks run in order: push registration ID, then full name, then network; only when all pass
     * is the registration thread started.
     */
    public void onClickNextStep(View view) {
        view.setBackground(getResources().getDrawable(R.drawable.btn_green_pressed));
        Handler handler = new Handler();
        handler.postDelayed(new RegisterUserDataButtonRunnable(this, view), 100);

        try {
            registrationId = GCMRegistrar.getRegistrationId(this);

            // An empty ID means the device is not yet registered for push; register is
            // asynchronous, so the user has to tap again once it completes.
            if (registrationId.equals("")) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                showError(R.string.register_invalid_android_reg_id);
                return;
            }
        } catch (Exception ex) {
            showError(R.string.register_invalid_android_reg_id);
            return;
        }

        fullName = ((EditText)findViewById(R.id.fullname)).getText().toString().trim();
        // Takes birthdayValue as it stands at the moment of the tap.
        birthday = birthdayValue;

        if (TextUtils.isEmpty(fullName)) {
            showError(R.string.register_invalid_fullname);
        } else if (ApiClient.getInstance(this).isNetworkAvailable()) {
            showProgressDialog();
            new RegisterUserDataThread(this).start();
        } else {
            showError(R.string.error_no_internet_connection);
        }
    }



    /**
     * Built in onCreate from BirthdayDateSetListener with this activity.
     */
    DatePickerDialog.OnDateSetListener dateSetListener;
}
