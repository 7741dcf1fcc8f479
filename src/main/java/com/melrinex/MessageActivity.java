/*
 * Shows a server message fetched by the id in the "message_id" extra. onResume starts
 * MessageLoadThread only while nothing is loaded yet and the network is up, and that thread runs
 * loadMessage. loadMessage calls the "getMessage" API, stores the title and text, signals
 * MessageHandler to fill the views and clears has_new_message. While device_blocked_by_messahe is
 * true, the button is hidden and back presses are ignored, so the user cannot leave the screen.
 */
package com.melrinex;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {

	// message params
	String messageTitle, messageText, messageId;
	TextView titleView, textView;
	Button okButton;
	Handler messageHandler;

	/**
	 * Becomes true only after a successful response, which stops onResume from loading again.
	 */
	boolean loaded = false;

	// base params for api request
	List requestParams = new ArrayList<NameValuePair>();

	boolean requested = false;

	// load message
	final void loadMessage() {
		// Runs on MessageLoadThread. The views are only updated through messageHandler.
		requestParams = new ArrayList<NameValuePair>();
		// The list is rebuilt on each call, so repeated loads do not pile up parameters.
		requestParams.add(new BasicNameValuePair("message_id", messageId));

		try {
			// call message request
			JSONObject response = ApiClient.getInstance(MessageActivity.this)
					.callApi("getMessage", requestParams);
			logDebug("response: " + response.toString());

			// Only result 1 counts as success; any other value shows a retry-later error, and
			// exceptions show a connection error.
			if (response.getInt("result") == 1) {
				loaded = true;
				messageTitle = response.getString("message_title");
				messageText = response.getString("message_text");

				// The title and text are assigned first so the handler finds them when it updates
				// the views.
				messageHandler.sendEmptyMessage(0);

				getSharedPreferences("melrinex_config", MODE_PRIVATE).edit()
						.putBoolean("has_new_message", false).commit();
			}
			else {
				showError(R.string.error_try_later);
			}
		}
		catch (Exception e) {
			showError(R.string.error_connection);
		}

		// Reached on success and on both error paths.
		dismissProgressDialog();
	}

	@Override
	public void onBackPressed() {
		// Back presses are consumed without effect while the device is blocked.
		if (!getSharedPreferences("melrinex_config", MODE_PRIVATE).getBoolean("device_blocked_by_messahe", false)) {
			super.onBackPressed();
		}
	}

	// highlight the button, then handle the click after a short delay
	public void onClickButton(View v) {
		v.setBackgroundColor(getResources().getColor(R.color.btn_bg));
		// Delays handling by 100 ms so the highlight is visible first.
		new android.os.Handler().postDelayed(new MessageFinishRunnable(this, v),
				100);
	}

	// on create set up views
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message);

		messageId = getIntent().getStringExtra("message_id");

		titleView = (TextView) findViewById(R.id.messageTitleView);
		textView = (TextView) findViewById(R.id.messageTextView);
		okButton = (Button) findViewById(R.id.messageButton);

		if (getSharedPreferences("melrinex_config", MODE_PRIVATE).getBoolean("device_blocked_by_messahe", false)) {
			okButton.setVisibility(TextView.GONE);
		}
		else {
			okButton.setVisibility(TextView.VISIBLE);
		}

		messageHandler = new MessageHandler(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A failed load leaves loaded false, so the next resume tries again.
		if (!loaded) {
			if (ApiClient.getInstance(MessageActivity.this).isNetworkAvailable()) {
				// loading dialog
				showProgressDialog();

				// load the message in background
				Thread thread = new MessageLoadThread(MessageActivity.this);
				thread.start();
			}
			else {
				showError(R.string.error_no_internet_connection);
			}
		}
	}
}
