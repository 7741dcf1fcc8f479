/*
 * Collects a country code and phone number, checks them, and registers the device with a remote
 * API before moving on to SMS code verification. onCreate loads parallel country arrays and fills
 * in the code and name from the SIM country. onClickNextStep validates the input, shows a progress
 * dialog and starts RegisterThread. registerUser posts the parameters and, when the result is 1,
 * opens RegisterSmsCodeActivity with the full number and the returned user id.
 */
package com.melrinex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	/**
	 * Rebuilt on each registerUser call, so parameters from an earlier attempt never pile up.
	 */
	List requestParams = new ArrayList();
	String phoneNumber;
	String countryCode;
	TextView countryNameView;
	String[] countryPhoneCodes;
	String[] countryNames;
	TextView countryCodeView;

	/**
	 * The phone number sent is the code and the number joined together. For example, "+44" and
	 * "7700900123" give "+447700900123". The progress dialog is dismissed on both the success and
	 * failure paths.
	 */
	final void registerUser() {
		requestParams = new ArrayList();
		requestParams.add(new BasicNameValuePair("action", "registerNewUser"));
		requestParams.add(new BasicNameValuePair("device_id", DeviceInfo.getDeviceUuid(this)));
		requestParams.add(new BasicNameValuePair("phone_number", countryCode + phoneNumber));
		requestParams.add(new BasicNameValuePair("country_code", countryCode));		
		try {
			JSONObject json = ApiClient.postRequest("https://api.registration-service.example/", requestParams);
			dismissProgressDialog();
			// Any other result value shows the try-later error. Any exception, including a missing
			// JSON key or a network failure, shows the connection error instead.
			if (json.getInt("result") == 1) {
				Intent sendVerificationCode = new Intent(this, RegisterSmsCodeActivity.class);
				sendVerificationCode.putExtra("phone_number", countryCode + phoneNumber);
				sendVerificationCode.putExtra("user_id", json.getString("user_id"));
				startActivity(sendVerificationCode);
				this.finish();
			} else {
				showError(R.string.error_try_later);
			}
		} catch (Exception e) {
			dismissProgressDialog();
			showError(R.string.error_connection);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		getActionBar().hide();
		countryPhoneCodes = getBaseContext().getResources().getStringArray(R.array.country_phone_codes);
		countryNames = getBaseContext().getResources().getStringArray(R.array.country_arrays);
		countryNameView = (TextView) findViewById(R.id.countryLists);
		countryCodeView = (TextView) findViewById(R.id.countryPhoneCode);
		String simCountryIso = DeviceInfo.getSimCountry(this);
		// The ISO, phone-code and name arrays line up by index. If the SIM country is not in the
		// list, both fields keep their layout defaults.
		List countryIsos = Arrays.asList(getResources().getStringArray(R.array.country_iso));
		if (countryIsos.contains(simCountryIso)) {
			countryCodeView.setText("+" + countryPhoneCodes[countryIsos.indexOf(simCountryIso)]);
			countryNameView.setText(countryNames[countryIsos.indexOf(simCountryIso)]);
		}
		TextView termsTextView = (TextView) findViewById(R.id.registerTerms);
		termsTextView.setClickable(true);
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		termsTextView.setText(Html.fromHtml(this.getString(R.string.register_terms) + " <a href='https://registration-service.example/terms'>" + this.getString(R.string.register_terms_2) + "</a>"));
	}

	public void onClickNextStep(View v) {		
		try{
			// A GCM registration is requested only when no id is stored yet. If that throws, the
			// input is never checked.
			if(com.google.android.gcm.GCMRegistrar.getRegistrationId(this).equals("")){
				com.google.android.gcm.GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}
		} catch(Exception e){
			showError(R.string.register_invalid_android_reg_id);
			return;
		}
		// Shows the pressed background, and a runnable holding this view is posted to run 100 ms
		// later.
		v.setBackground(this.getResources().getDrawable(R.drawable.btn_green_pressed));
		final Handler handler = new Handler();
		handler.postDelayed(new RegisterButtonBackgroundRunnable(this, v), 100);		
		phoneNumber = ((EditText) findViewById(R.id.phoneNumber)).getText().toString().trim();
		countryCode = ((TextView) findViewById(R.id.countryPhoneCode)).getText().toString().trim();
		// Requires digits only and more than 5 of them, so "12345" is rejected and "123456"
		// passes. The regex alone would accept an empty string, so the isEmpty check is still
		// needed.
		if (TextUtils.isEmpty(phoneNumber) || phoneNumber.matches("^[0-9]*$") == false || phoneNumber.length() <= 5 || TextUtils.isEmpty(countryCode) || countryCode.length() < 1) {
			showError(R.string.register_invalid_phone_number);
		} else {
			if (ApiClient.getInstance(this).isNetworkAvailable()) {				
				showProgressDialog();
				new RegisterThread(this).start();
			} else {
				showError(R.string.error_no_internet_connection);
			}			
		}
	}
	
	public void onClickSelectCountry(View v) {
		// Shows the pressed dropdown look with 5 dp of left and top padding, and a runnable
		// holding the view is posted for 100 ms later.
		v.setBackground(this.getResources().getDrawable(R.drawable.dropdown_pressed));		
		v.setPadding(dipToPixels(5), dipToPixels(5), 0, 0);		
		final Handler handler = new Handler();
		handler.postDelayed(new RegisterDropdownRunnable(this, v), 100);	
				
		AlertDialog.Builder countryListBuilder = new AlertDialog.Builder(this);
		// The dialog lists countryNames in array order, so a chosen position lines up with the
		// same index in countryPhoneCodes.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.select_dialog_item, countryNames);
		TextView titleView = (TextView) getLayoutInflater().inflate(R.layout.select_dialog_title, null);
		titleView.setText(getResources().getString(R.string.register_choose_country));
		countryListBuilder.setCustomTitle(titleView);
		countryListBuilder.setAdapter(adapter, new CountrySelectListener(this));
		countryListBuilder.show();
	}

}
