/*
 * Gives fragments shared plumbing: a database handle and a handler, both set up in onCreate, and a
 * modal progress dialog turned on and off by showLoading and hideLoading. It also sends error
 * messages as string resource ids through the handler, converts dp to pixels, and looks up a name
 * in the contacts provider. Subclasses must let onCreate run before they call sendMessage or read
 * database. Each showLoading needs exactly one matching hideLoading.
 */
package com.melrinex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.TypedValue;

/**
 *
 * Base fragment with helpers for loading and error dialogs and contact lookup.
 *
 **/

public class BaseFragment extends Fragment {

	protected boolean isLoaded = false;
	DialogInterface.OnClickListener clickListener = new FragmentNoOpDialogListener(this);
	SQLiteDatabase database;
	Handler handler;


	/**
	 *
	 * Returns the display name for a phone data row id (the contact_id that
	 * the contact sync sends), or the "undefined contact" text if none is found.
	 *
	 **/
	protected String getContactName(String phoneNumber) {
		// Returned unchanged when no row matches or any lookup step throws.
		String contactName = getActivity().getResources().getString(R.string.error_undefined_contact); 

		// Attempt to get a contact named value.	
		try {
			// Appending the value to Phone.CONTENT_URI addresses one data row by its id rather
			// than searching by number. The query passes no projection or selection, so every
			// column of that row comes back.
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneNumber);
			// A null cursor throws and is caught, so the default name is kept.
			Cursor c = getActivity().getContentResolver().query(lookupUri, null, null, null, null);
		    
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
			// and the default name stays.
			c.moveToFirst();

			// If several rows match, the last row's display name wins.
			while (!c.isAfterLast()) {
				contactName = c.getString(c.getColumnIndex("display_name"));
		        c.moveToNext();
		    }
		    
		    c.close(); 
		} catch (Exception ignored) {}
		
		return contactName;
	}

 
	/* Utility functions. */
	public void showLoading() {
		// A second call replaces the stored dialog, and the earlier one can then no longer be
		// dismissed.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
		// Back and outside touches cannot close it, so hideLoading must always follow.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

		
	public void sendMessage(Integer stringReference) {
		// The integer is a string resource id, which FragmentErrorDialogHandler shows as an error dialog;
		// it needs onCreate to have run.
		handler.sendEmptyMessage(stringReference);
	}


	/**
	 * Rounds to the nearest pixel, e.g. 16 dp at density 2.0 gives 32 px.
	 */
	public Integer dpToPx(Integer dp) {
		// Uses the fragment's resources, so the fragment must be attached when this is called.
		Resources r = getResources();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
	}


	public void hideLoading() {
		// Requires an earlier showLoading, because progressDialog is null until then.
		this.progressDialog.dismiss();
	}

	ProgressDialog progressDialog;

	/* Lifecycle methods */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity is non-null here because a fragment's onCreate runs after it is attached.
		this.database = DatabaseHelper.getDatabase(getActivity());
		// Created in onCreate, so the handler runs messages on the main thread even when they are
		// sent from other threads.
		this.handler = new FragmentErrorDialogHandler(this); 
	}

}
