/*
 * Drives the SMS step of registration: it asks the server for a number, opens the phone's SMS
 * composer with the user ID as the body, then polls the server until it reports the text as
 * received and exchanges the returned code for an access token. The user can instead type the
 * code, which verifySmsCode checks and sends the same way. Each network action is started through
 * a thread class built with this activity, and countdownHandler carries countdown messages to the
 * screen. Success passes phone number, token and user ID on to RegisterUserDataActivity.
 */
package com.melrinex;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterSmsCodeActivity extends BaseActivity {

    /**
     * Listens for the in-app SMS_RECEIVED_ACTION broadcast that SMSReceiver sends with the
     * extracted code; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver smsReceiver = new SmsCodeReceiver(this);

    /**
     * smsCode is filled either from the text field or by checkSmsReceived, and submitSmsCode sends
     * whichever value was set last.
     */
    String phoneNumber, userId, smsCode;

    List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

    IntentFilter smsIntentFilter;

    /**
     * The empty body swallows the back key, so this step can only be left by finishing
     * registration.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Serves as both the progress bar maximum and the last step of the polling loop in
     * sendSmsAndWait, so the wait lasts about this many seconds.
     */
    Integer timeoutSeconds = 90;
    Handler  countdownHandler;
    ProgressBar progressBar;
    TextView timerTextView;
    LinearLayout sendSmsLayout, waitSmsLayout, checkDeliverySmsLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_sms_code);
        getActionBar().hide();

        Intent intent = getIntent();

        phoneNumber = intent.getStringExtra("phone_number");
        userId = intent.getStringExtra("user_id");

        // The action string must match the one SMSReceiver puts on its broadcast, or the code
        // never reaches smsReceiver.
        smsIntentFilter = new IntentFilter();
        smsIntentFilter.addAction("SMS_RECEIVED_ACTION");
        registerReceiver(smsReceiver, smsIntentFilter);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar));

        sendSmsLayout           = (LinearLayout)findViewById(R.id.sendSmsLayout);
        waitSmsLayout           = (LinearLayout)findViewById(R.id.waitSmsLayout);
        checkDeliverySmsLayout  = (LinearLayout)findViewById(R.id.checkDeliverySmsLayout);
        timerTextView           = (TextView)findViewById(R.id.timerTextView);


        progressBar.setProgress(0);
        progressBar.setMax(timeoutSeconds);
        progressBar.setVisibility(View.VISIBLE);

        // Created in onCreate before CountdownThread starts, and reused by sendSmsAndWait for its
        // countdown messages.
        countdownHandler = new RegisterCountdownHandler(this);
        new CountdownThread(this).start();
    }



    public void checkSmsDelivery(View view) {
        if (ApiClient.getInstance(this).isNetworkAvailable()) {
            showProgressDialog();
            new DeliveryCheckThread(this).start();
        } else {
            showError(R.string.error_no_internet_connection);
        }
    }

    public void sendSms(View view) {
        if (ApiClient.getInstance(this).isNetworkAvailable()) {
            showProgressDialog();
            new SendSmsThread(this).start();
        } else {
            showError(R.string.error_no_internet_connection);
        }
    }


    public void onClickNextStep(View view) {
        view.setBackground(getResources().getDrawable(R.drawable.btn_green_pressed));
        Handler handler = new Handler();
        handler.postDelayed(new RegisterSmsButtonRunnable(this, view), 100);
        verifySmsCode();
    }


    /**
     * An input that is empty after trimming is rejected locally without any network call.
     */
    final void verifySmsCode() {
        smsCode = ((EditText)findViewById(R.id.smsCode)).getText().toString().trim();
        if (smsCode == null || TextUtils.isEmpty(smsCode)) {
            showError(R.string.register_sms_error);
        } else if (ApiClient.getInstance(this).isNetworkAvailable()) {
            showProgressDialog();
            new SubmitSmsCodeThread(this).start();
        } else {
            showError(R.string.error_no_internet_connection);
        }
    }


    /**
     * Any exception, including a missing key in the response, is reported as a connection error.
     * On result 1 the trimmed response fields replace the intent extras, and finishing this
     * activity keeps it off the back stack.
     */
    final void submitSmsCode() {
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("action", "getAccessToken"));
        requestParams.add(new BasicNameValuePair("device_id", DeviceInfo.getDeviceUuid(this)));
        requestParams.add(new BasicNameValuePair("sms_code", smsCode));
        requestParams.add(new BasicNameValuePair("phone_number", phoneNumber));
        try {
            JSONObject responseObject = ApiClient.postRequest("https://api.service.example/", requestParams);
            dismissProgressDialog();
            if (responseObject.getInt("result") == 1) {
                Intent intent = new Intent(this, RegisterUserDataActivity.class);
                intent.putExtra("phone_number", responseObject.getString("phone_number").trim());
                intent.putExtra("access_token", responseObject.getString("access_token").trim());
                intent.putExtra("user_id", responseObject.getString("user_id").trim());
                startActivity(intent);
                finish();
            } else {
                showError(R.string.register_invalid_sms_code);
            }
        } catch (Exception ex) {
            showError(R.string.error_connection);
        }
    }


    /**
     * Blocks its thread for up to the whole timeout through Thread.sleep, so it must not run on
     * the main thread. A result other than 1 ends the method with no message once the dialog is
     * dismissed.
     */
    final void sendSmsAndWait() {
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("action", "getPhoneNumberForRegistration"));
        requestParams.add(new BasicNameValuePair("user_id", userId));
        try {
            JSONObject responseObject = ApiClient.postRequest("https://api.service.example/", requestParams);
            dismissProgressDialog();
            if (responseObject.getInt("result") == 1) {
                String smsBody = "User ID: " + userId;
                String smsNumber = responseObject.getString("phone_number");
                Uri smsNumberUri = Uri.parse("smsto:" + smsNumber);
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsNumberUri);
                intent.putExtra("sms_body", smsBody);
                startActivity(intent);
                // Messages 1 and 2 bracket the countdown; the values sent in between are the step
                // number times ten.
                countdownHandler.sendEmptyMessage(1);

                progressBar.setProgress(0);
                progressBar.setMax(timeoutSeconds);
                progressBar.setVisibility(View.VISIBLE);

                // Counts down one step per second, asking the server every 20 steps whether the SMS arrived
                for(int i = 0; i <= timeoutSeconds; i++ ) {
                    // With i running 0 to 90, the server is asked at i = 0, 20, 40, 60 and 80,
                    // five checks in all, the first before any delay.
                    if (i % 20 == 0) {
                        if (checkSmsReceived()) {
                            // smsCode now holds the code that checkSmsReceived stored from the
                            // server response.
                            submitSmsCode();
                            break;
                        }
                    }
                    progressBar.setProgress(i);
                    // Step 0 would give 0, so it is sent as 10; step 5 sends 50 and the last step,
                    // 90, sends 900.
                    int progress = (i * 10) == 0 ? 10 : (i * 10);
                    countdownHandler.sendEmptyMessage(progress);
                    Thread.sleep(1000);
                }
                // Sent both after a timeout and after a successful submit, since break leaves the
                // loop straight to this line.
                countdownHandler.sendEmptyMessage(2);
            }
        } catch (Exception ex) {
            showError(R.string.error_connection);
        }
    }


    /**
     * Returns true only for result 1, storing sms_code in smsCode as a side effect; a failed
     * request or any other result yields false.
     */
    final boolean checkSmsReceived() {
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("action", "checkReceiveSmsForRegistration"));
        requestParams.add(new BasicNameValuePair("user_id", userId));
        requestParams.add(new BasicNameValuePair("device_id", DeviceInfo.getDeviceUuid(this)));
        requestParams.add(new BasicNameValuePair("phone_number", phoneNumber));
        try {
            JSONObject responseObject = ApiClient.postRequest("https://api.service.example/", requestParams);
            if (responseObject.getInt("result") == 1) {
                smsCode = responseObject.getString("sms_code");
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; leaving it out leaks the receiver registration
        // when the activity is destroyed.
        unregisterReceiver(smsReceiver);
    }
}
