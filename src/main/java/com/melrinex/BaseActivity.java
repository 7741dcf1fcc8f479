/*
 * Shared base for activities: onCreate opens the SQLite database and builds the error-dialog
 * handler, and onResume asks ApiClient to sync contacts when needed. A caller shows an error by
 * optionally setting errorResId for the title and passing a string resource ID to showError, which
 * ErrorDialogHandler turns into a dialog. One progress dialog is kept in a field, so
 * showProgressDialog must run before dismissProgressDialog. The Up button and headerLinearBack
 * both finish the screen and, when returnToMainOnExit is set, start MainActivity.
 */
package com.melrinex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class BaseActivity extends Activity {

	/*Start MainActivity when leaving this activity*/
	protected boolean returnToMainOnExit = false;

	/**
	 * Формируем строку о смещении времени
	 */
	public static String getUtcOffset() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());

		// The calendar's GMT zone has no effect on the result: SimpleDateFormat formats the
		// instant in its own default zone, so "Z" gives the device zone's current offset as a sign
		// and four digits.
		SimpleDateFormat sdf = new SimpleDateFormat("Z");
		
		String offset = sdf.format(cal.getTime());
		
		String hours, minute;

		// Количество часов выносим в отдельную переменную. Забираем первые 3 символа вместе со знаком
			hours = offset.substring(0, 3);
			// A colon is inserted between hours and minutes, e.g. +0530 splits into +05 and 30 and
			// is returned as +05:30.
			minute = offset.substring(3, 5);
			
			offset = hours + ":" + minute;

			return offset;
	}

	/**
	 * Отображение спиннера загрузки
	 */
	public void showProgressDialog() {
		// Each call replaces the stored dialog, so dismissProgressDialog closes only the latest
		// one; it cannot be cancelled by back or an outside touch and must be dismissed in code.
		progressDialog = new ProgressDialog(this);

		progressDialog.setMessage(getBaseContext().getResources().getString(R.string.loading));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
    }
	
	/**
	 * Created in onCreate; showError sends to it, so errors can only be shown after onCreate has
	 * run.
	 */
	Handler handler;

	/** Ресурс заголовка для следующего диалога ошибки */
	public Integer errorResId = 0;

	/**
	 * errCode must be a string resource ID, because ErrorDialogHandler uses the message's what as
	 * the dialog text.
	 */
	public void showError(Integer errCode) {
        handler.sendEmptyMessage(errCode);
    }

    public void logDebug (String logValue) {
        Log.d("TEST", logValue);
    }

    /** Конвертирование DP в пиксели */
    public Integer dipToPixels(Integer dipValue) {
        Resources r = getResources();
        // applyDimension multiplies by the screen density before rounding: 41 dp at density 2.0
        // gives 82 px, and at 1.5 gives 61.5, rounded to 62.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics()));
    }


	ProgressDialog progressDialog;
	
	/**
	 * Maps an access constant to its display name in a parallel array at the same index; matching
	 * is by substring, the last matching entry wins, and no match returns an empty string.
	 */
	protected String getEventAccessName(String event_access) {
		String[] eventAccesses = getBaseContext().getResources().getStringArray(R.array.eventAccesses); 
		String[] eventAccessesConstants = getBaseContext().getResources().getStringArray(R.array.eventAccessesConstants);
		
		Integer index = 0;
		String accessName = "";		
		for (String accessConstant : eventAccessesConstants) {
        	if (accessConstant.indexOf(event_access) >= 0) {
        		accessName = eventAccesses[index];        		
        	}
        	index++;
        }
		return accessName;
	}

	public void dismissProgressDialog () {
		progressDialog.dismiss();
	}
	
	DialogInterface.OnClickListener dismissListener = new NoOpDialogListener(this);
	
	/** Общие переменные для доступа  */
	SQLiteDatabase database;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = DatabaseHelper.getDatabase(this);

		/* Error Dialog handler */
		handler = new ErrorDialogHandler(this);

        // Report the screen name
        try {
            // Tracker failures are swallowed so a failed report does not stop the activity from
            // being created.
            MelrinexApp.getTracker().setScreenName(getClass().getName());
        } catch (Exception e) {
        }
	}
	
	/** Удаление наложения активити */
	public void headerLinearBack(View v) {
		v.setBackgroundResource(R.color.header_bg_active);
		finish();
		// The new MainActivity still starts after finish, because finish only marks this activity
		// to close.
		if (returnToMainOnExit) {
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	/* This function gets called as action bar icons' listeners*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
            case android.R.id.home:
                // Make Up button working as "Back"
                try {
                    if (returnToMainOnExit) {
                        intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                    }

                    finish();
                } catch (Exception e) {
                    // If starting or finishing throws, MainActivity is opened as a fallback.
                    intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                return true;
				default:
					return super.onOptionsItemSelected(item);
			}
		}
	
		/**
		 * Получаем имя контакта по ID
		 */
		protected String getContactName(String phoneNumber) {
			// Returned unchanged when the lookup finds no row or throws.
			String name = getResources().getString(R.string.error_undefined_contact);

			try {
			    // Build the URI of the contact row
				Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			            phoneNumber);
			    
			    // The argument is appended as a path segment to the Phone content URI; the query
			    // returns every column.
			    Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
			
			    int idDisplayName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			    
			    cursor.moveToFirst();
			    
			    // Iterate over all rows, the last one wins
			    while (!cursor.isAfterLast()) {
			    	name = cursor.getString(idDisplayName);
			    	cursor.moveToNext();
			    }
			    
			    // Close source cursor
			    cursor.close();
			    
			} catch (Exception e) {
				// In case of error return "Undefined contact"
			}    
			return name;			
		}

        @Override
        protected void onResume() {
            super.onResume();

            // Runs on every resume, so a contact sync is requested whenever the screen comes back
            // to the front; ApiClient decides whether work is needed.
            ApiClient.getInstance(getBaseContext()).syncContactsIfNeeded();
        }
}
