/*
 * Lets the user pick one phone number as the event's destination. loadContacts merges the device's
 * phone rows, sorted by name, with the local users table to mark registered users and their
 * avatars, and binds them to a list. filteredContacts backs the adapter and is refilled in place
 * from allContacts by the search box and the two tab switches. returnSelectedContact hands the
 * chosen row's id and number back to the caller. syncContacts sends every number to the
 * synchronizeContacts API and rebuilds the users table.
 */
package com.melrinex;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreateEventSelectDestinationActivity extends BaseActivity implements SearchView.OnQueryTextListener{
	private SearchView searchView;

	SwipeRefreshLayout refreshLayout;
    ListView contactListView;

	/**
	 * allContacts keeps the full list, while filteredContacts is the adapter's list. Both hold the
	 * same map objects.
	 */
	ArrayList allContacts;
	ArrayList filteredContacts;
	ContactsAdapter contactsAdapter;
	
	List contactsRequestParams = new ArrayList(); 
	List registeredContactIds;

	String eventType;
	Handler refreshHandler;
	String displayName;

	/**
	 * index is a position in filteredContacts, the list currently shown, not in allContacts.
	 */
	void returnSelectedContact(int index) {
		Intent data = new Intent();
		data.putExtra("contact_id",((Map) filteredContacts.get(index)).get("contact_id").toString());
		data.putExtra("phone_number",((Map) filteredContacts.get(index)).get("phone_number").toString());
		data.putExtra("phone_display_name",displayName);

		setResult(RESULT_OK, data);
		finish();
	}
	
	// Загружаем список контактов в массив
    final void loadContacts() {
		filteredContacts = new ArrayList();
		allContacts = new ArrayList();

		registeredContactIds = new ArrayList();
		List registeredAvatars = new ArrayList();
		// Unlike the query in CreateEventActivity, this reads every user, so registered users
		// without an avatar are still marked as registered.
		Cursor cursor = database.rawQuery("SELECT * FROM users", new String[]{});
		while(cursor.moveToNext()){
			registeredContactIds.add(cursor.getInt(cursor.getColumnIndex("contact_id")));
			registeredAvatars.add(cursor.getString(cursor.getColumnIndex("avatar")));
		}
		cursor.close();

        // Проходимся по всем контактам в телефоне
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" ASC");
        while (phones.moveToNext()) {
        	// Phone._ID identifies the phone data row, so a contact with two numbers gives two
        	// items with different ids.
        	Integer contact_id = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)); 
        	
        	Map item = new HashMap();
        	item.put("phone_display_name", phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

        	item.put("phone_number", phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
			item.put("contact_id", contact_id);
			
			if(registeredContactIds.contains(contact_id)) {
				// A stored avatar of "" becomes the "empty" marker, the same as for unregistered
				// contacts.
				if(!registeredAvatars.get(registeredContactIds.indexOf(contact_id)).equals("")) {
					item.put("avatar", registeredAvatars.get(registeredContactIds.indexOf(contact_id)));
				} else { item.put("avatar", "empty"); }
				item.put("user_registred", 1);
			} else {
				item.put("avatar", "empty");
				item.put("user_registred", 0);
			}
			
        	filteredContacts.add(item);
			allContacts.add(item);
       }
       phones.close();

       // Назначаем на эти контакты адаптер и обработчик нажатия
       String[] from = {"phone_display_name","phone_number","avatar"};
       int[] to = {R.id.itemName, R.id.itemNumber, R.id.itemImage};

       // The adapter is handed filteredContacts itself, so every filter below clears and refills
       // that list instead of replacing it.
       contactsAdapter = new ContactsAdapter(this, filteredContacts, R.layout.create_event_select_destination_item, from, to);
       contactListView = (ListView) findViewById(R.id.listView);
       contactListView.setAdapter(contactsAdapter);

       // Выбираем из списка
       contactListView.setOnItemClickListener(new DestinationItemClickListener(this));

	}
	
	/**
	 * Sends every number as one string of "number|:|id|:|:|" entries, e.g. "N|:|17|:|:|" for one
	 * phone. On result 1 the users table is emptied and refilled with avatar "". refreshHandler is
	 * signalled on every path, failures included.
	 */
	final void syncContacts() {
		contactsRequestParams = new ArrayList();

        String contacts = "";

		Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null,null);
        while (phones.moveToNext()) {
        	contacts += phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) + "|:|" + phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)) + "|:|:|";
		}
        phones.close();
        
        contactsRequestParams.add(new BasicNameValuePair("contacts", contacts));

        try {
            JSONObject result = ApiClient.getInstance(this).callApi("synchronizeContacts", contactsRequestParams);

            if (result.getInt("result") == 1) {
                database.delete(DatabaseHelper.TABLE_USERS, null, null);

                for (int i = 0; i < result.getJSONArray("users").length(); i++) {
                    String contact_id = result.getJSONArray("users").getJSONObject(i).getString("contact_id");
                    String avatar = result.getJSONArray("users").getJSONObject(i).getString("filename");

                    ContentValues values = new ContentValues();
                    values.put("contact_id",contact_id);
                    values.put("avatar","");
                    DatabaseHelper.getDatabase(this).insert(DatabaseHelper.TABLE_USERS, null, values);

                    AvatarManager.syncAvatar(this, contact_id, avatar);
                }
            }

			refreshHandler.sendEmptyMessage(0);
		} catch (Exception ex) {
			refreshHandler.sendEmptyMessage(0);
			showError(R.string.error_connection);
		}
	}
	
	
	private void setupSearchView() {
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(this);
	}

	public boolean onQueryTextChange(String newText) {
		// The filter always starts again from allContacts, so deleting characters widens the
		// results again.
		filteredContacts.clear();

		for (int i = 0; i < allContacts.size(); i++) {
			String display_name = ((Map)allContacts.get(i)).get("phone_display_name").toString().toLowerCase();

			boolean addToList = false ;
			String[] words = display_name.split(" ");
			
			for (String word : words) {
				// A name matches when any space-separated word starts with the text: "anna maria"
				// matches "ma". An empty query matches every contact.
				if (word.startsWith(newText.toLowerCase())) addToList = true;
			}

			// The whole-name check also catches queries with a space, such as "anna m", which no
			// single word starts with.
			if (addToList || ((Map) allContacts.get(i)).get("phone_display_name").toString().toLowerCase().startsWith(newText.toLowerCase()))
				filteredContacts.add(allContacts.get(i));
		}
		
		contactsAdapter.notifyDataSetChanged();

		// Returning false leaves the SearchView's own default handling in place.
		return false;
	}
	


	public boolean onQueryTextSubmit(String query) {return false;}



	/**
	 * Shows the full list again and swaps the tab indicators; any search filter in effect is
	 * dropped.
	 */
	public void switchUserListAll(View view) {
		findViewById(R.id.upcomingTextActive).setVisibility(View.VISIBLE);
		findViewById(R.id.upcomingTextInactive).setVisibility(View.GONE);
		findViewById(R.id.archiveTextInactive).setVisibility(View.VISIBLE);
		findViewById(R.id.archiveTextActive).setVisibility(View.GONE);
		
		filteredContacts.clear();

		for (int i = 0; i < allContacts.size(); i++) {
			filteredContacts.add(allContacts.get(i));
		}

		contactsAdapter.notifyDataSetChanged();
	}
	
	

	public void switchUserListMelrinex(View view) {
		findViewById(R.id.upcomingTextActive).setVisibility(View.GONE);
		findViewById(R.id.upcomingTextInactive).setVisibility(View.VISIBLE);
		findViewById(R.id.archiveTextInactive).setVisibility(View.GONE);
		findViewById(R.id.archiveTextActive).setVisibility(View.VISIBLE);
		
		filteredContacts.clear();

		for (int i = 0; i < allContacts.size(); i++) {
			// Keeps only contacts whose boxed Integer id is in the users table, compared by value.
			if (registeredContactIds.contains(((Map) allContacts.get(i)).get("contact_id"))) filteredContacts.add(allContacts.get(i));
		}
		
		contactsAdapter.notifyDataSetChanged();
	}
	
    /**
     * Request 4 returns an event id from a later screen; it is passed straight to this activity's
     * caller along with displayName.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
	        if (requestCode == 4) {
	        	Intent returnIntent = new Intent();
	        	returnIntent.putExtra("event_id",data.getStringExtra("event_id"));
	        	returnIntent.putExtra("phone_display_name",displayName);
	        	setResult(RESULT_OK, returnIntent);
	        	finish();
			}
	    }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_event_select_destination);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.create_event_destination_value));        

        eventType = getIntent().getStringExtra("event_type");

        // DestinationRefreshListener is attached to the swipe container; syncContacts signals
        // refreshHandler on every path.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        refreshLayout.setOnRefreshListener(new DestinationRefreshListener(this));
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright);

        // The flag is written as soon as the dialog is shown, so the
        // message appears only once per install.
        SharedPreferences appSettings = this.getSharedPreferences("melrinex_config", MODE_PRIVATE);

        // Один раз показываем сообщение о полном номере
        if (!appSettings.getBoolean("is_message_full_number_showed", false)) {
        	// errorResId is set to R.string.attention just before showError is called with the
        	// message.
        	errorResId = R.string.attention;
			showError(R.string.full_number_dialog);
            appSettings.edit().putBoolean("is_message_full_number_showed", true).commit();
		} 
        // loadContacts must run before any search or tab switch, since they use the lists it
        // creates.
        loadContacts();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        // searchView exists only once the menu is inflated, so setupSearchView can only be called
        // from here.
        searchView = (SearchView) searchItem.getActionView();
        
        setupSearchView();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
     }  
}
