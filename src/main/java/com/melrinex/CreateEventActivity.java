/*
 * Builds the screen for creating one event. onCreate reads the event type from the intent, sets
 * defaults (tomorrow at 12:00, the first access name and description), loads the avatars of
 * registered users from the local users table and themes the layout by type. Friend and
 * destination choices come back through onActivityResult and fill the fields and the
 * selected-friends list. The create button runs submitEvent, which checks the fields in order and,
 * only when all pass, shows a progress dialog and starts CreateEventLoadThread.
 * createEventOnServer posts the fields to the createEvent API, stores the new event locally and
 * returns its id to the caller.
 */
package com.melrinex;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreateEventActivity extends BaseActivity {

    // Пополняемый список параметров АПИ запроса
	List requestParams = new ArrayList();
	
	// Выбранный вариант доступа к событию
	String eventAccess = "public";

	// Значение переменной contactId приравниваем к пустой строке
	String contactId = "";
	
	// Инициализируем...
    ArrayList selectedPhoneNumbers = new ArrayList(); // Номера телефонов контактов
    /**
     * These three lists are parallel: index i in each describes the same friend. Each one is
     * replaced as a whole by the extras of request 5.
     */
    ArrayList selectedFriendNames = new ArrayList(); // Имена и фамилии контактов
    ArrayList selectedContactIds = new ArrayList(); // ID`ы контактов

    // Кнопка выбора друзей
   Button selectFriendsButton;

    // Дата события
    TextView eventDateText; // текст с датой события

    // Время события
    TextView eventTimeText; // текст со временем события

    // Назначение события
    TextView destinationValueText; // текст с назначением события

    // Видимость события
    TextView eventAccessText; // текст с выбранной видимостью события
    TextView eventAccessDescriptionText; // текст с описанием видимости события
   
    // Диалог выбора даты события
    DatePickerDialog.OnDateSetListener dateListener;
   
    // Диалог выбора времени события
    TimePickerDialog.OnTimeSetListener timeListener;
    
    // Поле даты события
	String eventDate;
    
    // Поле времени события
    String eventTime;
    
    // Поле дня события
    String eventDay;
    
    // Поле имени события
    String eventName;
    
    // Поле контакта события
    String destinationPhone;
    
    // Поле типа события
    String eventType;

    
    //Rows of the selected friends list
    ArrayList selectedFriendRows = new ArrayList();
	ListView selectedFriendsList;
	SimpleAdapter selectedFriendsAdapter;
	Map friendRow;
	/**
	 * Parallel lists filled in onCreate: the avatar at index i belongs to the contact id at index
	 * i. They hold only users whose avatar is not empty.
	 */
	List registeredContactIds;
	List registeredAvatars;
	/**
	 * Parallel resource arrays indexed alike; index 0 is what the screen shows before the user
	 * picks anything.
	 */
	String[]  accessValues;
	String[]  accessConstants;
	String[]  accessNames;
	ActionBar actionBar;
	/**
	 * Set from the result of request 11 and shown next to the destination number.
	 */
	String displayName;

    /**
     * Picks three background drawables and two margins for the event type. Any type not matched
     * keeps the "other" set with a 60dp text margin and a 0dp main margin. type must not be null,
     * because equals is called on it.
     */
    private void applyEventTheme(String type) {
        Integer textureImage = R.drawable.bg_other_texture_xml;
        Integer mainImage = R.drawable.bg_other_main_xml;
        Integer textImage = R.drawable.bg_other_text_xml;
        Integer textMargin = 60;
        Integer mainMargin = 0;

        if (type.equals("birthday")) {
            textureImage = R.drawable.bg_birthday_texture_xml;
            mainImage = R.drawable.bg_birthday_main_xml;
            textImage = R.drawable.bg_birthday_text_xml;
            textMargin = 30;
            mainMargin = -3;
        } else if (type.equals("new_year")) {
            textureImage = R.drawable.bg_new_year_texture_xml;
            mainImage = R.drawable.bg_new_year_main_xml;
            textImage = R.drawable.bg_new_year_text_xml;
            textMargin = 20;
            mainMargin = 15;
        } else if (type.equals("babys")) {
            textureImage = R.drawable.bg_babys_texture_xml;
            mainImage = R.drawable.bg_babys_main_xml;
            textImage = R.drawable.bg_babys_text_xml;
            textMargin = 0;
            mainMargin = 20;
        } else if (type.equals("sporting_achievement")) {
            textureImage = R.drawable.bg_sport_texture_xml;
            mainImage = R.drawable.bg_sport_main_xml;
            textImage = R.drawable.bg_sport_text_xml;
            textMargin = 0;
            mainMargin = 20;
        } else if (type.equals("valentines_day")) {
            textureImage = R.drawable.bg_valentines_day_texture_xml;
            mainImage = R.drawable.bg_valentines_day_main_xml;
            textImage = R.drawable.bg_valentines_day_text_xml;
            textMargin = -10;
            mainMargin = 0;
        } else if (type.equals("wedding")) {
            textureImage = R.drawable.bg_wedding_texture_xml;
            mainImage = R.drawable.bg_wedding_main_xml;
            textImage = R.drawable.bg_wedding_text_xml;
            textMargin = 80;
            mainMargin = 33;
        } else if (type.equals("christmas")) {
            textureImage = R.drawable.bg_christmas_texture_xml;
            mainImage = R.drawable.bg_christmas_main_xml;
            textImage = R.drawable.bg_christmas_text_xml;
            textMargin = 0;
            mainMargin = 15;
        } else if (type.equals("graduation")) {
            textureImage = R.drawable.bg_graduation_texture_xml;
            mainImage = R.drawable.bg_graduation_main_xml;
            textImage = R.drawable.bg_graduation_text_xml;
            textMargin = 90;
            mainMargin = 160;
        } else if (type.equals("march_8")) {
            textureImage = R.drawable.bg_march_8_texture_xml;
            mainImage = R.drawable.bg_march_8_main_xml;
            textImage = R.drawable.bg_march_8_text_xml;
            textMargin = 92;
            mainMargin = 80;
        }

        // The layout ids must exist in create_event, or the casts and setBackground calls below
        // fail.
        RelativeLayout layTexture = (RelativeLayout) findViewById(R.id.bgTexttureLayout);
        RelativeLayout layText = (RelativeLayout) findViewById(R.id.bgTextLayout);
        RelativeLayout layMain = (RelativeLayout) findViewById(R.id.bgMainLayout);
        layTexture.setBackground(getResources().getDrawable(textureImage));
        layText.setBackground(getResources().getDrawable(textImage));
        layMain.setBackground(getResources().getDrawable(mainImage));

        // The margins are in dp and are converted here. For "wedding" the text layout gets an 80dp
        // top margin and the main layout a 33dp bottom margin.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layText.getLayoutParams();
        params.setMargins(0, dipToPixels(textMargin), 0, 0);
        layText.setLayoutParams(params);

        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams)layMain.getLayoutParams();
        mainParams.setMargins(0, 0, 0, dipToPixels(mainMargin));
        layMain.setLayoutParams(mainParams);

        // Whatever alpha the colour itself carries, setAlpha(0) makes the action bar background
        // start fully transparent.
        backgroundDrawable = new ColorDrawable(Color.parseColor("#66000000"));
        backgroundDrawable.setAlpha(0);
        // Below JELLY_BEAN_MR1 a drawable callback is attached; from that level on, none is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            backgroundDrawable.setCallback(drawableCallback);
        }

        // actionBar is assigned in onCreate before this method runs; calling the method earlier
        // would hit a null field.
        actionBar.setBackgroundDrawable(backgroundDrawable);
        ((NotifyingScrollView) findViewById(R.id.scroll)).setOnScrollChangedListener(scrollListener);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Field initializers run when the activity is constructed, so these helpers get this before
     * onCreate has set up any view.
     */
    private OnScrollChangedListener scrollListener = new CreateEventScrollAlphaListener(this);
    Drawable backgroundDrawable;
    private Drawable.Callback drawableCallback = new DrawableCallback(this);

	/**
	 * Handles two request codes: 5 returns the chosen friends and 11 returns the destination
	 * contact. Any result other than RESULT_OK is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
	        if (requestCode == 5) {

	        	selectedContactIds = data.getIntegerArrayListExtra("selected_friends_phone_ids");
	            selectedPhoneNumbers = data.getStringArrayListExtra("selected_friends_phone_numbers");
	            selectedFriendNames = data.getStringArrayListExtra("selected_friends_phone_names");
			
				 //adapter create
	            selectedFriendRows.clear();
	            // The loop is bounded by the id list but indexes the name list, so the returned
	            // extras must have equal lengths.
	            for(int i = 0; i < selectedContactIds.size(); i++) {
					friendRow = new HashMap();
					// The key is "event_name" because the adapter maps that key to R.id.itemName.
					friendRow.put("event_name", selectedFriendNames.get(i));
					
					// Both lists hold boxed Integers, so contains and indexOf compare by value.
					if(registeredContactIds.contains(selectedContactIds.get(i))){
						friendRow.put("avatar", registeredAvatars.get(registeredContactIds.indexOf(selectedContactIds.get(i))));
					}
					else{
						// "empty" marks a row with no avatar. This also covers registered users
						// without an avatar, since onCreate does not load them.
						friendRow.put("avatar", "empty");
					}

					selectedFriendRows.add(friendRow);
				}
				// The adapter keeps a reference to selectedFriendRows, so the list is cleared and
				// refilled in place rather than replaced.
				selectedFriendsAdapter.notifyDataSetChanged();
			    updateSelectedListHeight();
			}
			// The destination is kept in three fields. contactId is what submitEvent checks, and
			// destinationPhone is what the API receives.
			if (requestCode == 11) {
	            contactId = data.getStringExtra("contact_id");
	            destinationPhone = data.getStringExtra("phone_number");
	            displayName = data.getStringExtra("phone_display_name");
	            destinationValueText.setText(displayName + " (" + destinationPhone + ")");
	        }
	    }
		
	}


	public void updateSelectedListHeight() {
		ViewGroup.LayoutParams params = selectedFriendsList.getLayoutParams();
		// Sized to fit every row: with 3 friends the height is 3 × 60dp plus 2dp, which is 182dp,
		// so the list never scrolls on its own.
		params.height = selectedFriendNames.size()*dipToPixels(60) + dipToPixels(2);
		selectedFriendsList.setLayoutParams(params);
		selectedFriendsList.requestLayout();
		
		// With no friends chosen the list is hidden rather than left at its 2dp height.
		if(selectedFriendNames.size() == 0){
			selectedFriendsList.setVisibility(View.GONE);
		}
		else{
			selectedFriendsList.setVisibility(View.VISIBLE);
		}
	}
	

	public void onClickButtonSelectFriends(View view){
    	// The pressed look is applied at once; the posted task receives the same view 100ms later.
    	view.setBackground(getResources().getDrawable(R.drawable.btn_round_grey_pressed));
    	// setBackground can replace the view's padding with the drawable's own, so the 30dp side
    	// padding is set again afterwards.
    	view.setPadding(dipToPixels(30), 0, dipToPixels(30), 0);
    	
    	Handler handler = new Handler();
        handler.postDelayed(new CreateEventNextTask(this, view), 100);
    }
	
	public void onClickChangeDateEvent(View view){
        // Same pattern as the friends button: pressed background now, delayed task with the view
        // after 100ms.
        view.setBackground(getResources().getDrawable(R.drawable.dropdown_pressed));

        Handler handler = new Handler();
        handler.postDelayed(new CreateEventDatePickerTask(this, view), 100);
    }
    
    public void onClickChangeTimeEvent(View view) {
        view.setBackground(getResources().getDrawable(R.drawable.dropdown_pressed));

        Handler handler = new Handler();
        handler.postDelayed(new CreateEventTimePickerTask(this, view), 100);
    }
    
    /**
     * submitEvent runs at once, not after the 100ms delay; only the task posted here waits.
     */
    public void onClickCreateEvent(View view){
    	view.setBackground(getResources().getDrawable(R.drawable.btn_save_pressed));
    	
    	Handler handler = new Handler(); 
        handler.postDelayed(new CreateEventSaveButtonTask(this, view), 100);
        
        submitEvent();
	}

   
    public void onClickSelectDestination(View view){
    	view.setBackground(getResources().getDrawable(R.drawable.dropdown_pressed));
    	
    	Handler handler = new Handler(); 
        handler.postDelayed(new OpenDestinationRunnable(this, view), 100);
	}

 	/**
 	 * The pressed dropdown is reset 100ms later, while the access dialog opens at once.
 	 */
 	public void onClickSelectEventVisible(View view){
    	view.setBackground(getResources().getDrawable(R.drawable.dropdown_pressed));
    	
    	Handler handler = new Handler(); 
        handler.postDelayed(new ResetDropdownBackgroundRunnable(this, view), 100);
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(CreateEventActivity.this);
      	// The dialog lists the eventAccesses names, the same array as accessNames, so a clicked
      	// position lines up with accessValues and accessConstants.
      	ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(CreateEventActivity.this, R.layout.select_dialog_item, getResources().getStringArray(R.array.eventAccesses));
		
		TextView titleView = (TextView)getLayoutInflater().inflate(R.layout.select_dialog_title, null);
		titleView.setText(getResources().getString(R.string.create_event_event_visible));
		
		builder.setCustomTitle(titleView);
      	builder.setAdapter(arrayAdapter, new DestinationSelectListener(this));
      	builder.show();
    }
    
 	/**
 	 * The order matters: views and actionBar are assigned before applyEventTheme, which runs last
 	 * and uses both.
 	 */
 	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_event);

        // The event_type extra is required, because applyEventTheme calls equals on it.
        eventType = getIntent().getStringExtra("event_type");
        actionBar = getActionBar();
        actionBar.setTitle(" ");

        selectFriendsButton = (Button) findViewById(R.id.selectFriends);
        eventDateText = (TextView) findViewById(R.id.eventDateText);
        eventTimeText = (TextView) findViewById(R.id.eventTimeText);
        destinationValueText = (TextView) findViewById(R.id.destinationValue);
        eventAccessText = (TextView) findViewById(R.id.eventAccess);
        eventAccessDescriptionText = (TextView) findViewById(R.id.eventAccessDescription);
	    
	    accessValues = getResources().getStringArray(R.array.eventAccessesValues);
		accessConstants = getResources().getStringArray(R.array.eventAccessesConstants);
		accessNames = getResources().getStringArray(R.array.eventAccesses);
        
    	eventAccessDescriptionText.setText(accessValues[0]);
    	eventAccessText.setText(accessNames[0]);

    	dateListener = new CreateEventDateListener(this);
        timeListener = new CreateEventTimeListener(this);
    
        //Set default date
        Calendar calendar = Calendar.getInstance();
        // The default date is tomorrow; Calendar rolls month and year over at their ends.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added for the stored day, while monthName indexes
        // the symbols with the raw 0-based value.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
        String monthName = new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)];

        // The parts are not zero-padded (month 3 gives "-3-"), which matches the "yyyy-M-d"
        // pattern used in submitEvent.
        eventDay = year + "-" + month + "-" + day_of_month;
	    eventTime = "12:00";
        eventDateText.setText(day_of_month + " " + monthName + " " + year);

        String[] from = {"event_name"};
        int[] to = {R.id.itemName};

        // The adapter is bound to selectedFriendRows, which must then only be changed in place.
        selectedFriendsAdapter = new CreateEventListAdapter(this, selectedFriendRows, R.layout.create_event_selected_friend_item, from, to);
		selectedFriendsList = (ListView) findViewById(R.id.listView);
		selectedFriendsList.setAdapter(selectedFriendsAdapter);

		registeredContactIds = new ArrayList();
		registeredAvatars = new ArrayList();
		// Only users with a non-empty avatar are loaded, so friends without one fall back to
		// "empty".
		Cursor cursor = database.rawQuery("SELECT * FROM users WHERE avatar != ''", new String[]{});
		while(cursor.moveToNext()){
			registeredContactIds.add(cursor.getInt(cursor.getColumnIndex("contact_id")));
			registeredAvatars.add(cursor.getString(cursor.getColumnIndex("avatar")));
		}
		cursor.close();

        applyEventTheme(eventType);
    }
    

    // Событие нажатия на кнопку "домой" в ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in applyEventTheme closes the screen with no result set.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // Проверяем введенные данные и запускаем создание события
	private void submitEvent() {
	    // Собираем вспомогательные переменные для проверки - правильно ли введены данные
		boolean date_error = false; // поле правильность даты
		eventName = ((TextView)findViewById(R.id.event_name)).getText().toString(); // поле имени события
		
		// eventDay and eventTime are joined with one space; createEventOnServer later splits on
		// that space to get the date part.
		eventDate = eventDay + " " + eventTime; // Поле даты события

	    // Определяем разницу времени события по отношению между текущим моментом времени
	    long diff = 0;
	    
	    try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d H:mm");
            Date date = format.parse(eventDate);
            // The difference is in seconds. For an event two hours ahead it is about 7200.
            diff = Math.round((date.getTime() - System.currentTimeMillis()) / 1000L); 
            

            // 3 × 60 × 60 is 10800 seconds, so any event less than three hours away, or in the
            // past, is rejected. 7200 fails this check.
            if (diff <= 3 * 60 * 60) date_error = true;
            
        } catch (Exception ex) {
           
        }

        // The checks run in this order and only the first failing one is reported. The check on
        // selected friends applies only to the "selected_contacts" access.
        if (TextUtils.isEmpty(eventName)) showError(R.string.create_event_invalid_event_name);
		else if (eventAccess.equals("selected_contacts") && selectedContactIds.size() <= 0) showError(R.string.create_event_invalid_selected_friends);
		else if (TextUtils.isEmpty(contactId)) showError(R.string.create_event_invalid_selected_destination);
		else if (date_error == true) showError(R.string.create_event_error_date);
		else if(!ApiClient.getInstance(this).isNetworkAvailable()) showError(R.string.error_no_internet_connection);
		else{
			// The progress dialog shown here is closed by dismissProgressDialog at the end of
			// createEventOnServer.
			showProgressDialog();
			new CreateEventLoadThread(this).start();
		}
		
	}
	
	

    // Создание события на сервере
    final void createEventOnServer() {
        // Stays empty if the date part cannot be parsed below.
        String sortDate = "";
        requestParams = new ArrayList();
        requestParams.add(new BasicNameValuePair("event_name",eventName));
        requestParams.add(new BasicNameValuePair("event_date",eventDate));
        requestParams.add(new BasicNameValuePair("event_type",eventType));
        requestParams.add(new BasicNameValuePair("event_access",eventAccess));
        requestParams.add(new BasicNameValuePair("destination_phone_number",destinationPhone));
        requestParams.add(new BasicNameValuePair("contact_id",contactId));
        // The UTC offset is sent with the date so the server can interpret the local time.
        requestParams.add(new BasicNameValuePair("gmt", BaseActivity.getUtcOffset()));
        
        if (eventAccess.equals("selected_contacts")) {
        	// Keys ending in "[]" repeat once per item, so three friends give three
        	// selected_phone_numbers[] and three selected_contact_ids[] entries.
        	for(String selectedPhoneNumber : (ArrayList<String>)selectedPhoneNumbers) {
        		requestParams.add(new BasicNameValuePair("selected_phone_numbers[]",selectedPhoneNumber));
        	}
        	for(Integer selectedContactId : (ArrayList<Integer>)selectedContactIds) {
        		requestParams.add(new BasicNameValuePair("selected_contact_ids[]",selectedContactId.toString()));
			}
        }
        
        try {
            // Any exception, including a missing "result" or "event_id" key, ends in the
            // connection error below.
            JSONObject result = ApiClient.getInstance(this).callApi("createEvent", requestParams);

            if (result.getInt("result") == 1) {
                ContentValues values = new ContentValues();

                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    String[] split = eventDate.split(" ");
                    // Reparsing and formatting with "yyyy-MM-dd" zero-pads month and day ("-3-5"
                    // becomes "-03-05"), so text sorting follows date order.
                    sortDate = format.format(format.parse(split[0]));
                } catch (Exception ex) { }

                // The local row takes the server's event id, so both sides share one key.
                values.put("id", result.getInt("event_id"));
                values.put("contact_id", contactId);
                values.put("event_name", eventName);
                values.put("event_type", eventType);
                values.put("event_date", eventDate);
                values.put("event_date_sort", sortDate);
                values.put("event_access", eventAccess);
                values.put("video", "");
                // Events made here are stored with is_for_me 0.
                values.put("is_for_me", 0);
                database.insert(DatabaseHelper.TABLE_EVENTS, null, values);

                // The caller gets the new id as a string extra, and the activity closes only on
                // success.
                Intent data = new Intent();
                data.putExtra("event_id", result.getString("event_id"));
                setResult(RESULT_OK, data);

                finish();
            } else showError(R.string.error_try_later);
        } catch (Exception ex) {
            showError(R.string.error_connection);
        }

        // Reached on every path, including after finish, so the dialog never stays open.
        dismissProgressDialog();
    }
}
