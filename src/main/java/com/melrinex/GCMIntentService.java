/*
 * Turns incoming push messages into local event records and system notifications. onMessage parses
 * the JSON in the "message" extra and branches on its "type". Event types are checked against the
 * events table by id, then inserted through saveEvent or updated column by column. Avatars are
 * synced and a large icon is loaded, and a show*Notification method builds the title, text and
 * target Intent, which showNotification posts. The instance fields carry the current event from
 * onMessage into saveEvent and the notification builders, so onMessage must set them before those
 * calls. The "new_message" type writes flags to the "melrinex_config" preferences, which
 * MainActivity and MessageActivity read.
 */
package com.melrinex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService extends com.google.android.gcm.GCMBaseIntentService {
	
	/**
	 * Fetched again from DatabaseHelper at the start of every onMessage call.
	 */
	SQLiteDatabase db;
	NotificationManager mNotificationManager;
	/**
	 * Large icon for the next notification. Branches set it from an avatar file, showNotification
	 * falls back to a default drawable when it is null, and it is reset to null after posting so
	 * it cannot carry over to the next message.
	 */
	Bitmap bigIcon;
	Context context;
	/**
	 * Fields for the event being processed. Each message branch overwrites the ones it uses, and
	 * saveEvent and the notification methods read them afterwards.
	 */
	String eventType;
	String eventName;
	String eventDate;
	String contactId;
	String eventVideo;
	String eventAccess;
	String userAvatar;
	String answerVideo;
	Integer eventId;
	Integer isForMe;
	/**
	 * Set only for "selected_contacts" events; showNewEventNotification reads the pair only in
	 * that same case, so stale values from an earlier message are not used.
	 */
	String friendsContactId;
	String friendsName;

	public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

	@Override
	protected void onDeletedMessages(Context context, int total) { }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Does nothing with the registration id.
     */
    @Override
    public void onRegistered(Context context, String registrationId) {
    	return;        
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) { }

    @Override
    protected void onError(Context context, String errorId) { }
    
    /**
	 * Handles a received push message.
	 * @param context application context
	 * @param intent intent with the message payload
	 * */
    @Override
	protected void onMessage(Context context, Intent intent) {
    	// Kept for dpToPx, which is called later from downloadAvatars.
    	this.context = context;
    	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	db = DatabaseHelper.getDatabase(this);
    	
    	try {
    		// A missing extra, malformed JSON or a missing key throws, and the catch at the end
    		// drops the whole message without a notification.
    		JSONObject json = new JSONObject(intent.getStringExtra("message"));
    		// Parallel arrays: the key at index i matches the title at index i, as
    		// getEventTypeTitle requires.
    		eventTypeKeys = this.getResources().getStringArray(R.array.events_list_constants);
            eventTypeTitles = this.getResources().getStringArray(R.array.events_list);
    		
    		if(json.getString("type").equals("new_events")){
    			//находим события которых небыло
    			for(int i=0; i<json.getJSONArray("events").length(); i++){
    				// Only ids not yet in the table are saved and notified, so a pushed event that
    				// is already stored produces no second notification.
    				eventId = json.getJSONArray("events").getJSONObject(i).getInt("id");
    				
    				String sql = "Select * from "+DatabaseHelper.TABLE_EVENTS+" where id="+eventId;
    				Cursor cursor = db.rawQuery(sql, null);
    				
    				if(cursor.getCount() <= 0){
    					// Events of this type are stored with an empty event_avatar.
    					userAvatar = "";
    					
    					eventName = json.getJSONArray("events").getJSONObject(i).getString("event_name");
    					eventType = json.getJSONArray("events").getJSONObject(i).getString("event_type");
    					eventAccess = json.getJSONArray("events").getJSONObject(i).getString("event_access");
    					eventDate = json.getJSONArray("events").getJSONObject(i).getString("event_date");
    					contactId = json.getJSONArray("events").getJSONObject(i).getString("contact_id");
    					eventVideo = json.getJSONArray("events").getJSONObject(i).getString("event_video");
    					
    					// 0 marks an event that is not addressed to this user; the
    					// "new_video_for_you" branch stores 1.
    					isForMe = 0;
    					answerVideo = "";
    					
    					if(eventAccess.equals("selected_contacts")){
    						friendsContactId = json.getJSONArray("events").getJSONObject(i).getString("friends_contact_id");
        					friendsName = json.getJSONArray("events").getJSONObject(i).getString("friends_name");
    					}
    					
    					// Contact id "0" is treated as no phonebook contact: no avatar sync, so
    					// bigIcon stays null and the default icon is used.
    					if(!contactId.equals("0")){
    						AvatarManager.syncAvatar(this, contactId, json.getJSONArray("events").getJSONObject(i).getString("user_avatar"));
    						
    						// decodeFile returns null when the small avatar file is absent, which
    						// again leads to the default icon.
    						bigIcon = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, "small_"+json.getJSONArray("events").getJSONObject(i).getString("user_avatar")+".png").getPath());
    					}
    					
    					// The row is inserted before the notification is posted, and the
    					// notification opens the event by this id.
    					saveEvent();
    					showNewEventNotification();
    				}
    				cursor.close();
    			}
    		}
    		else if(json.getString("type").equals("new_video_for_you")){  
    			eventId = json.getJSONObject("event").getInt("id");
    			
    			String sql = "Select * from "+DatabaseHelper.TABLE_EVENTS+" where id="+eventId;
				Cursor cursor = db.rawQuery(sql, null);
				
				if(cursor.getCount() <= 0){
					userAvatar = json.getJSONObject("event").getString("user_avatar");
					eventName = json.getJSONObject("event").getString("event_name");
					eventType = json.getJSONObject("event").getString("event_type");
					eventAccess = json.getJSONObject("event").getString("event_access");
					eventDate = json.getJSONObject("event").getString("event_date");
					contactId = json.getJSONObject("event").getString("contact_id");
					eventVideo = json.getJSONObject("event").getString("event_video");
					answerVideo = json.getJSONObject("event").getString("event_answer_video");
					
					isForMe = 1;
					
					// An individual event uses the single sender avatar. Other access types get a
					// composite built by downloadAvatars, which also sets userAvatar to the
					// composite's file name before saveEvent stores it.
					if(eventAccess.equals("individual")){
						if(!contactId.equals("0")){
	    					AvatarManager.syncAvatar(this, contactId, userAvatar);
	    					
	    					if(!TextUtils.isEmpty(userAvatar)){
	    						bigIcon = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, "small_"+userAvatar+".png").getPath());	
	    					}
	    				}
					}
					else{
						downloadAvatars(json.getJSONObject("event").getJSONArray("event_avatars"));
					}
					
					saveEvent();
					showNewVideoNotification();
				}
				cursor.close();
    		}
    		else if(json.getString("type").equals("answer_video")){
    			userAvatar = "";
    			
    			eventId = json.getJSONObject("event").getInt("id");
    			eventName = json.getJSONObject("event").getString("event_name");
    			eventType = json.getJSONObject("event").getString("event_type");
    			eventAccess = json.getJSONObject("event").getString("event_access");
    			eventDate = json.getJSONObject("event").getString("event_date");
    			contactId = json.getJSONObject("event").getString("contact_id");
    			// The stored event gets no own video here, only the answer video.
    			eventVideo = "";
    			answerVideo = json.getJSONObject("event").getString("event_answer_video");
				
				isForMe = 0;
    			
				String sql = "Select * from "+DatabaseHelper.TABLE_EVENTS+" where id="+eventId;
				Cursor cursor = db.rawQuery(sql, null);
				
				// A new id gets a full row. An existing row has only answer_video replaced and
				// keeps its other columns.
				if(cursor.getCount() <= 0){
					saveEvent();					
				}
				else{
					ContentValues cv = new ContentValues();
					cv.put("answer_video", answerVideo);
					
					db.update(DatabaseHelper.TABLE_EVENTS, cv,
			                  "id = ?", new String[] { eventId.toString() });
				}
				cursor.close();
				
				// The payload avatar is used only for the notification icon. It is not written to
				// the row.
				String savedAvatar = json.getJSONObject("event").getString("user_avatar"); 
    			
				if(!contactId.equals("0")){
    				AvatarManager.syncAvatar(this, contactId, savedAvatar);
    				
    				if(!TextUtils.isEmpty(savedAvatar)){
    					bigIcon = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, "small_"+savedAvatar+".png").getPath());	
    				}
    			}
				
				// Posted whether the row was inserted or updated.
				showAnswerVideoNotification();
    		}
    		else if(json.getString("type").equals("event_video_visible")){
    			// This payload names the id "event_id", unlike the "id" key of the branches above.
    			eventId = json.getJSONObject("event").getInt("event_id");
    			contactId = json.getJSONObject("event").getString("contact_id");
    			eventAccess = json.getJSONObject("event").getString("event_access");
    			String contactName = json.getJSONObject("event").getString("contact_name");
    			String generatedVideo = json.getJSONObject("event").getString("generated_video");
    			
    			String sql = "Select * from "+DatabaseHelper.TABLE_EVENTS+" where id="+eventId+" LIMIT 1";
				Cursor cursor = db.rawQuery(sql, null);
				
				// Ids not stored locally are ignored, with no update and no notification.
				if(cursor.getCount() > 0){					
					ContentValues cv = new ContentValues();
					cv.put("video_visible", 1);
					cv.put("generated_video", generatedVideo);
					
					db.update(DatabaseHelper.TABLE_EVENTS, cv, "id = ?",
							new String[] { eventId.toString() });
					
					String savedAvatar = json.getJSONObject("event").getString("user_avatar"); 
	    			
					if(!contactId.equals("0")){
	    				AvatarManager.syncAvatar(this, contactId, savedAvatar);
	    				
	    				if(!TextUtils.isEmpty(savedAvatar)){
	    					bigIcon = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, "small_"+savedAvatar+".png").getPath());	
	    				}
	    			}
					
				// The payload contact_name is passed in but is replaced by the phonebook name when
				// contactId is not "0".
				showVideoVisibleNotification(contactName);	
				}
				cursor.close();
    		}
    		else if(json.getString("type").equals("user_event_reminder")){
    			eventId = json.getJSONObject("event").getInt("event_id");
    			
    			String sql = "Select * from "+DatabaseHelper.TABLE_EVENTS+" where id="+eventId+" LIMIT 1";
                Cursor cursor = db.rawQuery(sql, null);
                
                // если такое событие есть уведомляем
                if(cursor.getCount() > 0){
                	cursor.moveToFirst();
                	// The contact comes from the stored row, because the reminder payload carries
                	// only the event id.
                	this.contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                	
                	showReminderNotification();
                }
                cursor.close();
    		}
    		else if(json.getString("type").equals("new_message")){
    			String messId = json.getString("message_id");
    			// Only the value 1 blocks the device; any other number clears the flag.
    			boolean blockDevice = json.getInt("block_device") == 1 ? true : false;
    			
    			SharedPreferences prefs = getSharedPreferences("melrinex_config",
    					MODE_PRIVATE);
    			// MainActivity.onResume opens MessageActivity while either flag is true, and
    			// MessageActivity clears has_new_message after a successful load.
    			prefs.edit().putBoolean("has_new_message", true).commit();
    			prefs.edit().putBoolean("device_blocked_by_messahe", blockDevice)
    					.commit();
    			prefs.edit().putString("message_id", messId).commit();
    			
    			Intent messIntent = new Intent(this, MessageActivity.class);
    			messIntent.putExtra("message_id", messId);
    			
    			// The message id doubles as the notification id. A non-numeric id throws here
    			// after the preferences are already committed, so no notification appears.
    			eventId = Integer.parseInt(messId);
    			
    			String notificationTitle = this.getResources().getString(R.string.new_message);
    			String notificationText = this.getResources().getString(R.string.press_to_show_message);

    			showNotification(notificationTitle, notificationText, messIntent);
    		}
    	}
    	catch (Exception e) {
		}
	}
    
    /**
     * Inserts one row built from the current event fields; SQLiteDatabase.insert reports a failure
     * by returning -1 rather than throwing.
     */
    private void saveEvent(){
    	String eventDateSort = "";
		
		// Takes the text before the first space and re-formats it with the same pattern, so a
		// one-digit month or day such as 3 is stored as 03. If parsing fails, event_date_sort is
		// stored empty.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try{
			Date date = sdf.parse(eventDate.split(" ")[0]);
			eventDateSort = sdf.format(date);
		}
		catch(Exception e){}
    	
    	ContentValues cv = new ContentValues();
		cv.put("id", eventId.toString());
		cv.put("event_name", eventName);
		cv.put("event_type", eventType);
		cv.put("event_date", eventDate);
		cv.put("event_date_sort", eventDateSort);
		cv.put("event_access", eventAccess);
		cv.put("contact_id", contactId);
		cv.put("video", eventVideo);
		cv.put("answer_video", answerVideo);
		cv.put("is_for_me", isForMe);
		cv.put("event_avatar", userAvatar);
		
		db.insert(DatabaseHelper.TABLE_EVENTS, null, cv);
    }
    
    /**
     * The phonebook name may come back empty when the lookup finds nothing, and the title then
     * starts with a space.
     */
    private void showVideoVisibleNotification(String contactName){
		// для известного контакта берём имя из телефонной книги
		if (!contactId.equals("0")) {
			contactName = getContactName(contactId);
		}

		String notificationTitle = contactName+" "+this.getResources().getString(R.string.notifications_video_visible_title);
		String notificationText = this.getResources().getString(R.string.notifications_press_to_see_video);

		Intent showIntent = new Intent(this, ShowEventActivity.class);
		showIntent.putExtra("event_id", eventId.toString());
		showIntent.putExtra("from_notification", true);
		
		showNotification(notificationTitle, notificationText, showIntent);
	}
    
    /**
     * Every notification path ends here, using the eventId field as the notification id.
     */
    private void showNotification(String notificationTitle, String notificationText, Intent showIntent){
    	long when = System.currentTimeMillis();
    	
    	NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	
		// Masking keeps the low 28 bits, so the code is non-negative and differs between calls.
		// With flags 0, an equal code and an equal Intent would return the earlier PendingIntent
		// with its old extras.
		int requestCode = (int)(System.currentTimeMillis() & 0x0fffffff);
		
		PendingIntent pIntent = PendingIntent.getActivity(this, requestCode, showIntent, 0);
		
		if(bigIcon == null){
			bigIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_list_name);	
		}
		
		Notification notification = new Notification.Builder(this) 
				.setContentTitle(notificationTitle) 
				.setContentText(notificationText) 
				.setSmallIcon(R.drawable.notification_icon)
				
				.setLargeIcon(bigIcon)
				.setContentIntent(pIntent)
				.setWhen(when)
				.setAutoCancel(true)
				.build();
		
		// enable sound
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.ledARGB = 0xffffff00;
		notification.ledOnMS = 200;
		notification.ledOffMS = 2000;
		
		// A later notification for the same event id replaces the one already shown.
		notificationManager.notify(eventId, notification);
		
		bigIcon = null;
    }
    
    /**
     * With exactly three avatar entries, builds a composite image named "event_<id>.png" plus a 41
     * dp small copy, and uses the small copy as the large icon. Any other count clears userAvatar
     * and picks a default drawable by access type. Exceptions are swallowed, which can leave
     * userAvatar set without a saved file.
     */
    private void downloadAvatars(JSONArray avatars){
    	try{
    		if(avatars.length() == 3){
    			userAvatar = "event_"+eventId.toString()+".png";
    			 
        		// скачиваем аватары, которых ещё нет на устройстве
    			for(int i=0; i<avatars.length(); i++){
    				// Only files not already in DeviceInfo.AVATAR_DIR are fetched through
    				// ImageUtils.downloadAvatar.
    				File avatarFile = new File(DeviceInfo.AVATAR_DIR, avatars.getJSONObject(i).getString("avatar"));
    				
    				if(!avatarFile.exists()){
    					if(!ImageUtils.downloadAvatar(avatars.getJSONObject(i).getString("avatar"))){
    						
    					}
					}
    			}
    			
    			Bitmap composeBitmap = ImageUtils.composeAvatars(
						avatars.getJSONObject(0).getString("avatar"),
						avatars.getJSONObject(1).getString("avatar"),
						avatars.getJSONObject(2).getString("avatar"), 
						dpToPx(74), dpToPx(37), dpToPx(1)
				);
    			
    			ImageUtils.saveBitmap(composeBitmap, userAvatar);	
    			// The small icon is made by re-reading the saved composite from disk and scaling
    			// it to 41 x 41 dp.
    			ImageUtils.saveBitmap(ImageUtils.scaleBitmap(
    					BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, userAvatar).getPath()), dpToPx(41), dpToPx(41)
    			), "small_"+userAvatar);
    			
    			bigIcon = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, "small_"+userAvatar).getPath());
    		}
    		else{
    			userAvatar = "";
				 
    			if(eventAccess.equals("individual")){
    				bigIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_list_name);
    			}
    			else{
    				bigIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_list_name_group);	
    			}
    		}
    	}
    	catch(Exception e){}
    }
    
    /**
     * Appends the id to the phone data URI and reads display_name. When several rows come back,
     * the last one wins. No rows or any exception, including a null cursor, gives an empty string.
     */
    private String getContactName(String contactId){
    	String contactName = "";
        try{
    	    Uri personUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactId);

    	    Cursor c = getContentResolver().query(personUri, null, null, null, null);

    	    c.moveToFirst();
    	    while (c.isAfterLast() == false){
    	        contactName = c.getString(c.getColumnIndex("display_name"));
    	        c.moveToNext();
    	    }
    	    c.close();
        }
        catch(Exception e){}
        
	    return contactName;
	}
    
    // создание сообщения о новом событии
    private void showNewEventNotification(){
    	// The title has the form "<type title> - <contact name>", and either part may be empty.
    	String contactName = getContactName(contactId);
    	String eventTypeTitle = this.getEventTypeTitle();
    	String notificationTitle = eventTypeTitle+" - "+contactName;
    	
    	String notificationText = "";
    	
    	if(eventAccess.equals("selected_contacts")){
    		// With friends id "0", the inviter name comes from the payload; otherwise it is looked
    		// up in the phonebook.
    		if(friendsContactId.equals("0")){
    			notificationText = friendsName+" "+this.getResources().getString(R.string.notifications_invite_you)
    					+" "+this.getResources().getString(R.string.notifications_congrats)+" "+contactName+" "+this.getResources().getString(R.string.notifications_with)+" "+eventTypeTitle;
    		}
    		else{
    			String contactFriendName = this.getContactName(friendsContactId);
    			
    			notificationText = contactFriendName+" "+this.getResources().getString(R.string.notifications_invite_you)
    					+" "+this.getResources().getString(R.string.notifications_congrats)+" "+contactName+" "+this.getResources().getString(R.string.notifications_with)+" "+eventTypeTitle;
    		}
    	}
    	else{
    		notificationText = this.getResources().getString(R.string.notifications_congrat)+" "+contactName+" "+this.getResources().getString(R.string.notifications_with)+" "+eventTypeTitle;
    	}
    	
    	Intent showIntent = new Intent(this, ShowEventActivity.class);
		showIntent.putExtra("event_id", eventId.toString());
		showIntent.putExtra("from_notification", true);
		
		showNotification(notificationTitle, notificationText, showIntent);
    }
	
    // создание уведомления о появлении видео
    private void showNewVideoNotification(){
    	// Unlike the other event notifications, this one opens ShowMyEventActivity, matching
    	// is_for_me = 1.
    	String eventTypeTitle = this.getEventTypeTitle();
    	String notificationTitle = this.getResources().getString(R.string.notifications_you_congrats_with)+" "+eventTypeTitle;
    	String notificationText = this.getResources().getString(R.string.notifications_press_to_see_video);
		
		Intent showIntent = new Intent(this, ShowMyEventActivity.class);
		showIntent.putExtra("event_id", eventId.toString());
		showIntent.putExtra("from_notification", true);
		
		showNotification(notificationTitle, notificationText, showIntent);
    }
    
    private void showAnswerVideoNotification(){
    	String notificationTitle = this.getResources().getString(R.string.notifications_answer_video_title);
    	String notificationText = this.getResources().getString(R.string.notifications_press_to_see_video);
		
		Intent showIntent = new Intent(this, ShowEventActivity.class);
		showIntent.putExtra("event_id", eventId.toString());
		showIntent.putExtra("from_notification", true);
		
		showNotification(notificationTitle, notificationText, showIntent);
    }
    
    private void showReminderNotification(){
    	// Stays empty for contact "0", so the title then begins with " - ".
    	String contactName = "";

		if (!contactId.equals("0")) {
			contactName = getContactName(contactId);
		}

		String notificationTitle = contactName+" - "+this.getResources().getString(R.string.notifications_user_event_reminder_title);
		String notificationText = this.getResources().getString(R.string.notifications_user_event_reminder_text);

		Intent showIntent = new Intent(this, ShowEventActivity.class);
		showIntent.putExtra("event_id", eventId.toString());
		showIntent.putExtra("from_notification", true);
		
		showNotification(notificationTitle, notificationText, showIntent);
    }
    
	/**
	 * Substring match over the keys, where the last matching key wins. If the keys at index 1 and
	 * 3 both contain eventType, the title at index 3 is returned; no match returns an empty
	 * string.
	 */
	private String getEventTypeTitle() {
		Integer i = 0;
		String eventTypeTitle = "";

		for (String key : eventTypeKeys) {
			if (key.indexOf(eventType) >= 0) {
				eventTypeTitle = eventTypeTitles[i];
			}

			i++;
		}

		return eventTypeTitle;
	}

	/**
	 * Both are filled at the start of onMessage, which must run before getEventTypeTitle.
	 */
	String[] eventTypeTitles;
	String[] eventTypeKeys;
	
	/**
	 * Relies on the context stored by onMessage. At a display density of 2.0, dpToPx(41) returns
	 * 82.
	 */
	public Integer dpToPx(Integer dp) {
		Resources r = context.getResources();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
	}
}
