/*
 * Runs the profile settings tab. onCreateView loads name, birthday and phone from the
 * "melrinex_config" preferences into a read-only table, and the edit button swaps in an editable
 * table. Saving and account deletion run their network calls on worker threads that reach back
 * into this fragment. A new avatar comes from the gallery (request 7) or the camera (6) into
 * tempAvatarFile, is cropped (8), uploaded, renamed to avatarFile and redrawn through
 * avatarHandler. Shared fields such as fullname, birthday and the two files carry state between
 * these steps, and onCreateView must run first because it sets prefs, cacheDir, avatarFile and the
 * views.
 */
package com.melrinex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {
	SharedPreferences prefs;
	Handler avatarHandler;
	TextView birthdayView, fullnameView, birthdayEditView, fullnameEditView, 
			removeAccountView;
	ImageView avatarView;
	TableLayout viewLayout, editableLayout;
	
	ImageButton editButton, acceptButton, galleryButton, photoButton;
	
	String birthday, fullname;
	File cacheDir, avatarFile, tempAvatarFile;
	/**
	 * Replaced with a fresh list on each updateProfile call, so repeated saves do not pile up
	 * pairs.
	 */
	List<NameValuePair> params = new ArrayList<NameValuePair>();

	View rootView;
	ViewGroup.MarginLayoutParams marginParams;
	/**
	 * Holds 100 dp in pixels, set in onCreateView; at a display density of 2 it is 200.
	 */
	float offsetPx;
	Animation galleryAnimation, editAnimation;
	
	/**
	 * Created with the fragment and attached to galleryAnimation and editAnimation in
	 * onCreateView.
	 */
	private Animation.AnimationListener galleryAnimListener = new ShowViewsOnAnimEnd(this);
	private Animation.AnimationListener editAnimListener = new SwapViewsOnAnimEnd(this);

	/**
	 * Asks a crop activity for a square 500 by 500 JPEG written into tempAvatarFile rather than
	 * returned in the intent. The result arrives as request 8. tempAvatarFile must already be set
	 * by pickImage or captureImage. When no activity accepts the intent, the user gets a
	 * not-supported message.
	 */
	private void cropImage(Uri uri) {
		try {
	        final Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(uri, "image/*");
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("outputX", 500);
	        intent.putExtra("outputY", 500);
	        try {
			    if (!tempAvatarFile.exists()) {
			    	tempAvatarFile.delete();
			    }
	            intent.putExtra("output",
	                    Uri.fromFile(tempAvatarFile));
	            intent.putExtra("outputFormat",
	                    Bitmap.CompressFormat.JPEG.toString());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        intent.putExtra("return-data", false);
	        startActivityForResult(intent, 8);
		} catch (ActivityNotFoundException ex) {
			sendMessage(R.string.settings_device_does_not_support_crop);
	    }
	}
	
	final void showAvatar() {
		// avatarFile must decode to a bitmap, since a null result fails at getWidth.
		Bitmap photo = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
		int width = photo.getWidth();
		photo.getHeight();
		Integer cropWidth = width;
		// Integer arithmetic runs before Math.round. A 600 px wide image gives cropHeight 396 and
		// top 102, so its height must reach at least 498 or createBitmap throws.
		Integer cropHeight = Math.round(width*66/100);
		// vertically centred strip, 66% of the width high
		Integer top = Math.round((cropWidth-cropHeight)/2);
		photo = Bitmap.createBitmap(photo, 0, top, cropWidth, cropHeight);
		BitmapDrawable avatarDrawable = new BitmapDrawable(photo);
		avatarView.setImageDrawable(avatarDrawable);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The minimum size keeps the same 66% ratio against the screen width, so the strip fills
		// the width.
		avatarView.setMinimumWidth(metrics.widthPixels);
		avatarView.setMinimumHeight(Math.round(metrics.widthPixels*66/100));
	}
	
	/**
	 * Points tempAvatarFile at the cache directory and lets the user choose a gallery image
	 * through a chooser. The answer comes back as request 7.
	 */
	final void pickImage() {
		tempAvatarFile = new File(cacheDir, "temp_avatar.jpg");
    	Intent intent = new Intent(Intent.ACTION_PICK, 
    		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
    intent.setType("image/*");
    startActivityForResult(Intent.createChooser(intent, 
    		getResources().getString(R.string.settings_choose_image)), 
    		7);
	}
	
	/**
	 * The camera writes its full-size photo straight into tempAvatarFile via EXTRA_OUTPUT, and the
	 * result returns as request 6 with that file as the only output.
	 */
	final void captureImage() {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		tempAvatarFile = new File(cacheDir, "temp_avatar.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempAvatarFile)); 
    	
    	startActivityForResult(intent, 6);
	}
	
	final void switchToEdit() {
		// The layouts switch at once while the animations play. The gallery and photo buttons
		// share one Animation instance and its end listener.
		editButton.startAnimation(editAnimation);
		acceptButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), 
				R.anim.settings_accept_button));
		galleryButton.startAnimation(galleryAnimation);
		photoButton.startAnimation(galleryAnimation);
		viewLayout.setVisibility(View.GONE);
		editableLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns to read-only mode before anything else, then takes the name from the edit field;
	 * birthday was already set by SettingsDateSetListener.
	 */
	final void saveProfile() {
		editButton.setVisibility(View.VISIBLE);
		acceptButton.setVisibility(View.INVISIBLE);
		galleryButton.setVisibility(View.INVISIBLE);
		photoButton.setVisibility(View.INVISIBLE);
		viewLayout.setVisibility(View.VISIBLE);
		editableLayout.setVisibility(View.GONE);
		
		fullname = ((EditText)rootView.findViewById(R.id.fullnameEditable)).getText().toString();
		ApiClient api = ApiClient.getInstance(getActivity());
		// The label is updated before the server answers. Without a network the field still holds
		// the typed name, but nothing is sent and the label keeps the old one.
		if (api.isNetworkAvailable()) {
			fullnameView.setText(fullname);
			showLoading();
			new UpdateProfileThread(this).start();
		} else {
			sendMessage(R.string.error_no_internet_connection);
		}
	}
	
	/**
	 * One listener serves both buttons. DeleteAccountDialogListener acts only on Yes, so Cancel
	 * only closes the dialog.
	 */
	final void confirmDeleteAccount() {
    	DeleteAccountDialogListener dialogClickListener = 
    		new DeleteAccountDialogListener(this);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.settings_delete_account_answer)
            .setPositiveButton(R.string.yes, dialogClickListener)
            .setNegativeButton(R.string.cancel, dialogClickListener).show();
	}
	
	/**
	 * Runs on a worker thread. Preferences change only when the server returns result 1; the
	 * birthday goes under "melrinex_melrinex", the key onCreateView reads.
	 */
	final void updateProfile() {
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fullname", fullname));
		params.add(new BasicNameValuePair("birthday", birthday));

		try {
			JSONObject response = ApiClient.getInstance(getActivity()).callApi("updateProfile", params);
			// Hidden before the result check, so the indicator clears whether the server accepts
			// or refuses.
			hideLoading();
			if (response.getInt("result") == 1) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("melrinex_fullname", fullname);
				prefsEditor.putString("melrinex_melrinex", birthday);
				// commit writes synchronously, which is acceptable here because this runs on
				// UpdateProfileThread.
				prefsEditor.commit();
			} else {
				sendMessage(R.string.error_try_later);
			}
		} catch (Exception ex) {
			sendMessage(R.string.error_connection);
		}
	}
	
	/**
	 * Opens a picker at the current birthday. "1970-01-01", the default, opens at year 1970, month
	 * index 0, day 1. Save routes the new date through SettingsDateSetListener.
	 */
	final void showBirthdayDialog() {
		SettingsDateSetListener dateSetListener = new SettingsDateSetListener(this);
		String parts[] = birthday.split("\\-");
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), 
				dateSetListener, Integer.parseInt(parts[0]), 
				Integer.parseInt(parts[1])-1, Integer.parseInt(parts[2]));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().
				getString(R.string.save), dialog);
		dialog.setTitle(getResources().getString(R.string.settings_change_birthday));
		dialog.show();
	}
	
	/**
	 * Runs on UploadAvatarThread and blocks while the cropped tempAvatarFile is sent as the
	 * multipart part "image".
	 */
	final void uploadAvatar() {
		 ProgressListener listener = new ProgressListener(this);
		RecordingMultipartEntity multipartEntity = new RecordingMultipartEntity(listener);
		multipartEntity.addPart("image", new FileBody(tempAvatarFile));
		
		JSONObject response = ApiClient.getInstance(getActivity()).
				uploadMultipart("uploadAvatar", multipartEntity);
		hideLoading();
		try {
			// A null response fails here and is reported as a connection error by the catch.
			if (response.getInt("result") == 1) {
				if (tempAvatarFile.exists()) {
					// Both files live in cacheDir, so the rename moves the new avatar over the old
					// one within one directory.
					tempAvatarFile.renameTo(avatarFile);
				}
				// Goes through avatarHandler because showAvatar touches views; the handler is
				// built on the UI thread in onActivityResult before this thread starts.
				avatarHandler.sendEmptyMessage(0);
			} else {
				sendMessage(R.string.settings_cant_upload_avatar);
			}
		} catch (Exception e) {
			sendMessage(R.string.error_connection);
		}      
	}
	
	/**
	 * Runs on DeleteAccountThread with no request parameters. On result 1 it blanks the stored
	 * token, phone, id, name and birthday, clears the GCM flag, deletes the local avatar and
	 * finishes the activity.
	 */
	public void deleteAccount() {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			JSONObject response = ApiClient.getInstance(getActivity()).
				callApi("deleteAccount", nameValuePairs);
			if (response.getInt("result") == 1) {
				SharedPreferences.Editor prefsEditor = 
						getActivity().getSharedPreferences("melrinex_config", Context.MODE_PRIVATE).edit();
				prefsEditor.putString("melrinex_access_token", "");
				prefsEditor.putString("melrinex_phone_number", "");
				prefsEditor.putString("melrinex_user_id", "");
				prefsEditor.putString("melrinex_fullname", "");
				prefsEditor.putString("melrinex_melrinex", "");
				prefsEditor.putBoolean("melrinex_gcm_registered", false);
				prefsEditor.commit();
				if (avatarFile.exists()) {
					avatarFile.delete();
				}
				getActivity().finish();
			} else {
				sendMessage(R.string.error_try_later);
			}
		} catch (Exception e) {
			sendMessage(R.string.error_connection);
		}
		// Sits outside the try so the loading indicator is hidden after success, refusal or a
		// failed call alike.
		hideLoading();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for all three request codes.
		if (resultCode == getActivity().RESULT_OK) {
			// photo taken with the camera
			if (requestCode == 6) {
				try {
					BitmapFactory.Options options=new BitmapFactory.Options();
					// The camera's full photo is decoded and written back over the same file as
					// JPEG at quality 85 before cropping.
					Bitmap photo = BitmapFactory.decodeFile(
							tempAvatarFile.getAbsolutePath(), options);
					
					try {
				        OutputStream outStream = new FileOutputStream(tempAvatarFile);
				        try {
				        	photo.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
				        	outStream.flush();
				        } finally {
				        	// Closed in finally so the file handle is released even when compress
				        	// or flush throws.
				        	outStream.close();
				        }
				        cropImage(Uri.fromFile(tempAvatarFile));
				    } catch(Exception e) {
				        e.printStackTrace();
				    }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			// image chosen from the gallery
			} else if (requestCode == 7) {
				// For request 7, the chosen image's URI is passed straight to the crop step.
				cropImage(data.getData());
			// cropped avatar ready for upload
			} else if (requestCode == 8) {
				// For request 8, the crop result is handled only when data came back with it.
				if (data != null) {
					ApiClient api = ApiClient.getInstance(getActivity());
					if (api.isNetworkAvailable()) {
						showLoading();
						// Created here on the UI thread so its messages are handled there rather
						// than on UploadAvatarThread.
						avatarHandler = new AvatarHandler(this);
						new UploadAvatarThread(this).start();
					} else {
						sendMessage(R.string.error_no_internet_connection);
					}
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.settings_tab, container, false);

		prefs = getActivity().
				getSharedPreferences("melrinex_config", Context.MODE_PRIVATE);
		// Birthday falls back to "1970-01-01" and must keep year-month-day form for the parsing
		// below.
		birthday = prefs.getString("melrinex_melrinex", "1970-01-01");
		fullname = prefs.getString("melrinex_fullname", "");
		birthdayView = (TextView) rootView.findViewById(R.id.birthday);
		fullnameView = (TextView) rootView.findViewById(R.id.fullname);
		fullnameEditView = (TextView) rootView.findViewById(R.id.fullnameEditable);
		birthdayEditView = (TextView) rootView.findViewById(R.id.birthdayEditable);
		removeAccountView = (TextView) rootView.findViewById(R.id.removeAccount);
		TextView phoneNumberView = (TextView) rootView.findViewById(R.id.myNumber);
		// The number is stored without a plus sign, so one is prefixed for display.
		phoneNumberView.setText("+" + prefs.getString("melrinex_phone_number", ""));
		String[] parts = birthday.split("\\-");
		DateFormatSymbols symbols = new DateFormatSymbols();
		String months[] = symbols.getMonths();
		// Months index from 0 in the locale's names. For example, "1990-7-9" shows as "9 July"
		// followed by "1990" in an English locale.
		birthdayView.setText(parts[2] + " " + months[Integer.parseInt(parts[1])-1] + " "+parts[0]);
		birthdayEditView.setText(parts[2] + " " + months[Integer.parseInt(parts[1])-1] + " "+parts[0]);
		fullnameView.setText(fullname);
		fullnameEditView.setText(fullname);
		avatarView =  (ImageView) rootView.findViewById(R.id.avatar);
		viewLayout = (TableLayout) rootView.findViewById(R.id.layoutView);
		editableLayout = (TableLayout) rootView.findViewById(R.id.layoutEditable);
		// The avatar directory is created if missing, so the temp and final avatar files can be
		// written.
		cacheDir = new File(DeviceInfo.AVATAR_DIR);
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		String phoneNumber = ApiClient.getInstance(getActivity()).getPhoneNumber();
		// The file is named after the phone number from ApiClient, and shown only when a previous
		// upload left it on disk.
		avatarFile = new File(cacheDir, phoneNumber + "_avatar.jpg");
		if (avatarFile.exists()) {
			showAvatar();
		}
		
		editButton = (ImageButton) rootView.findViewById(R.id.edit_button);
		acceptButton = (ImageButton) rootView.findViewById(R.id.accept_button);
		galleryButton = (ImageButton) rootView.findViewById(R.id.gallery_button);
		photoButton = (ImageButton) rootView.findViewById(R.id.photo_button);
		
		marginParams = (ViewGroup.MarginLayoutParams) galleryButton.getLayoutParams();
		// TypedValue scales 100 dp by the display density to get pixels.
		offsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		
		galleryAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.settings_gallery_button);
		galleryAnimation.setAnimationListener(galleryAnimListener);
		editAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.settings_edit_button);
		editAnimation.setAnimationListener(editAnimListener);

		// Listeners are wired last, after every view and animation they use has been assigned.
		editButton.setOnClickListener(new EditClickListener(this));
		
		acceptButton.setOnClickListener(new AcceptClickListener(this));

		birthdayEditView.setOnClickListener(new BirthdayClickListener(this));
		
		galleryButton.setOnClickListener(new PickImageClickListener(this));
		photoButton.setOnClickListener(new CaptureImageClickListener(this));
    	removeAccountView.setOnClickListener(new PressedButtonListener(this));
    	avatarView.setOnClickListener(new AvatarClickListener(this));
		return rootView;
	}
}
