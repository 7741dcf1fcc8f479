/*
 * Lets the user pick friends for an event from the phone contacts that the server reports as
 * registered users, and returns the picks to the calling activity. onCreate reads the
 * already-selected lists and the caller's own contact id from the intent, then loadContacts joins
 * the local users table with the phone's contact rows into allContacts and the shown subset
 * visibleContacts. syncContacts uploads every phone number with its row id and rebuilds the users
 * table from the reply. Search and the two tab switches only rewrite visibleContacts and notify
 * the adapter, and onClickSelectFriends hands the three selected lists back as the result.
 */
package com.melrinex;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements OnQueryTextListener so that the action-bar SearchView set up in onCreateOptionsMenu
 * filters the list on every keystroke.
 */
public class CreateEventSelectFriendsActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    
    ListView listView;

    SwipeRefreshLayout swipeRefreshLayout;
    TextView selectedCountView;
    
    // Selected
    ArrayList<Integer> selectedPhoneIds = new ArrayList<Integer>();
    /**
     * The three selection lists are parallel: the id, number and name at one index describe the
     * same picked phone entry. onCreate replaces all three with the lists passed in the launching
     * intent.
     */
    ArrayList<String> selectedPhoneNumbers = new ArrayList<String>();
    ArrayList<String> selectedPhoneNames = new ArrayList<String>();
    
    // User contacts    
    ArrayList visibleContacts;
    /**
     * Each element is a Map with phone_display_name, phone_number, contact_id, avatar and
     * user_registred. allContacts keeps every row loadContacts built. The adapter is built on the
     * visibleContacts list object, so search and tab switches clear and refill that list in place
     * rather than reassigning it.
     */
    ArrayList allContacts;

    /**
     * Rebuilt at the start of each sync so parameters from an earlier call are not sent again.
     */
    List requestParams = new ArrayList();

    FriendSelectAdapter adapter;
    
    Handler refreshHandler;
    
    /**
     * Phone row ids read from the users table; used to mark contacts as registered and to filter
     * the list in switchUserListMelrinex.
     */
    List registeredContactIds;
    
    /**
     * The caller's own phone row id, parsed in onCreate. loadContacts leaves that row out and
     * calls equals on this field, so it must be set before loadContacts runs.
     */
    Integer currentContactId;
    
    /**
     * Sends every phone number to the server and, on result 1, replaces the users table with the
     * returned contact ids and fetches each avatar. Each phone row appends number, |:|, row id and
     * |:|:| to one string; numbers 555 and 666 with ids 7 and 9 give 555|:|7|:|:|666|:|9|:|:|.
     */
    final void syncContacts()
    {
        requestParams = new ArrayList();
        
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        
        String PHONE_DATA_SEPARATOR = "|:|";
        String DATA_SEPARATOR = "|:|:|";
        
        String contacts = "";
        
        while (phones.moveToNext())
        {
            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            
            // Phone._ID is the id of the phone data row; loadContacts reads the same column, so
            // the ids sent here are the ones compared there.
            int contactId = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            contacts +=  number + PHONE_DATA_SEPARATOR + contactId + DATA_SEPARATOR;            
        }
        
        phones.close();
                             
        requestParams.add(new BasicNameValuePair("contacts", contacts));

        try{
            JSONObject result = ApiClient.getInstance(this).callApi("synchronizeContacts", requestParams);

            if(result.getInt("result") == 1)
            {
                // The table is cleared only after a reply with result 1, so a failed or rejected
                // call leaves the previous registered users in place.
                database.delete(DatabaseHelper.TABLE_USERS, null, null);

                for(int i = 0;i < result.getJSONArray("users").length();i ++)
                {
                    String contactId = result.getJSONArray("users").getJSONObject(i).getString("contact_id");
                    String avatarName = result.getJSONArray("users").getJSONObject(i).getString("filename");

                    ContentValues values = new ContentValues();
                    values.put("contact_id", contactId);
                    // The avatar column starts blank; loadContacts turns a blank value into the
                    // marker "empty".
                    values.put("avatar", "");

                    DatabaseHelper.getDatabase(this).insert(DatabaseHelper.TABLE_USERS, null, values);

                    AvatarManager.syncAvatar(this, contactId, avatarName);
                }
            }

            // Message 0 goes to refreshHandler on both the success and the exception path, so whatever
            // waits on it is always notified.
            refreshHandler.sendEmptyMessage(0);
        }
        catch(Exception ex)
        {
            refreshHandler.sendEmptyMessage(0);
            // On any exception the user sees the connection error and the users table is not
            // touched.
            showError(R.string.error_connection);
        }
        
        
    }
    
    /**
     * Rebuilds both contact lists and a new adapter from the users table and the phone rows sorted
     * by display name, and shows the empty-list message when nothing is listed.
     */
    final void loadContacts()
    {
        visibleContacts = new ArrayList();
        allContacts = new ArrayList();
   
        // Users, who already use our service
        registeredContactIds = new ArrayList();
        List userAvatars = new ArrayList();
        
        Cursor curUsers = database.rawQuery("SELECT * FROM users", new String[]{});
        while(curUsers.moveToNext())
        {
            // registeredContactIds and userAvatars are filled in the same order, so the avatar of
            // a registered id sits at that id's indexOf position in userAvatars.
            registeredContactIds.add(curUsers.getInt(curUsers.getColumnIndex("contact_id")));
            userAvatars.add(curUsers.getString(curUsers.getColumnIndex("avatar")));
        }
        
        curUsers.close();
                
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, 
                              null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        
        while (cur.moveToNext())
        {
            String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            
            String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            
            Integer contactId = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            
            // Skips the caller's own phone row so the user cannot pick themselves.
            if (!currentContactId.equals(contactId))
            {
                Map contactData = new HashMap();

                contactData.put("phone_display_name", name);
                contactData.put("phone_number", number);

                contactData.put("contact_id", contactId);

                if (registeredContactIds.contains(contactId))
                {
                    // A blank stored avatar and an unregistered contact both map to the marker
                    // value "empty".
                    if (!userAvatars.get(registeredContactIds.indexOf(contactId)).equals(""))
                    {
                        contactData.put("avatar", userAvatars.get(registeredContactIds.indexOf(contactId)));
                    }
                    else 
                    {
                        contactData.put("avatar", "empty");
                    }

                    contactData.put("user_registred", 1);
                }
                else 
                {
                    contactData.put("avatar", "empty");
                    contactData.put("user_registred", 0);
                }

                // Only registered contacts are added, so every row in allContacts has
                // user_registred set to 1.
                if (registeredContactIds.contains(contactId)) 
                {
                    visibleContacts.add(contactData);
                    allContacts.add(contactData);
                }
            }            
        }

        cur.close();
        
        RelativeLayout emptyListMessage = (RelativeLayout)this.findViewById(R.id.emptyListMessage);
        // Visibility is set on every load, so a later load that finds contacts hides the message
        // again.
        if (visibleContacts.size() == 0) 
        { 
            emptyListMessage.setVisibility(View.VISIBLE); 
        }
        else 
        { 
            emptyListMessage.setVisibility(View.GONE); 
        }
        
        // from and to pair up by position: display name to itemName, number to itemNumber, avatar
        // value to itemImage.
        String[] from = new String[3];
        from[0] = "phone_display_name";
        from[1] = "phone_number";
        from[2] = "avatar";

        int[] to = new int[3];
        to[0] = R.id.itemName;
        to[1] = R.id.itemNumber;
        to[2] = R.id.itemImage;

        this.adapter = new FriendSelectAdapter(this, visibleContacts, R.layout.create_event_select_friends_item, from, to);
        this.listView = (ListView)this.findViewById(R.id.listView);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new SelectFriendsItemListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retValue;
        switch (item.getItemId())
        {
            // Up navigation finishes without setResult, so the caller receives RESULT_CANCELED
            // instead of the selection lists.
            case android.R.id.home:
            {
                finish();
                retValue = true;
                break;
            }
            default:
            {
                retValue = super.onOptionsItemSelected(item);
            }
        }
        
        return retValue;
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_next_step_with_search, menu);
         
        // searchView is assigned only here, after the menu is inflated; setupSearchView needs it
        // set.
        this.searchView = (SearchView)menu.findItem(R.id.search).getActionView();
        this.setupSearchView();
        
        return true;
    }
    
    private SearchView searchView;

    private void setupSearchView()
    {
        this.searchView.setIconifiedByDefault(true);
        this.searchView.setOnQueryTextListener(this);
    }
    
    /**
     * Keeps a contact when the lowercased query is a prefix of any space-separated word of its
     * name or of the whole name. For "Anna Maria Lee" and the query "MA", the word "maria"
     * matches; an empty query matches every contact. Returning false leaves the SearchView's
     * default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
    	visibleContacts.clear();
    	
        Boolean nameParsed = false;
        for(int i = 0;i < allContacts.size();i ++)
        {   
            // Reset for each contact so a match on one name does not carry over to the next.
            nameParsed = false;
            
            String[] separatedName = ((Map)allContacts.get(i)).get("phone_display_name").toString().toLowerCase().split(" ");
            
            for (String namePart : separatedName)
            {
                if (namePart.startsWith(newText.toLowerCase())) {
                    nameParsed = true;
                }
            }
            
            if (nameParsed || ((Map)allContacts.get(i)).get("phone_display_name").toString().toLowerCase().startsWith(newText.toLowerCase())) {                 
                 visibleContacts.add(allContacts.get(i));
            }
        }
        
        adapter.notifyDataSetChanged();

    	return false;
    }

    /**
     * Submitting does nothing extra because filtering already ran on each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
    	return false;
    }

    /**
     * Returns the three parallel selection lists with RESULT_OK and closes the screen.
     */
    public void onClickSelectFriends(View v)
    {
        Intent resultIntent = new Intent();
        
        resultIntent.putIntegerArrayListExtra("selected_friends_phone_ids", selectedPhoneIds);
        resultIntent.putStringArrayListExtra("selected_friends_phone_numbers", selectedPhoneNumbers);    
        resultIntent.putStringArrayListExtra("selected_friends_phone_names", selectedPhoneNames);

        setResult(RESULT_OK, resultIntent);
        finish();
    }           
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.create_event_select_friends);
                           
        Intent intent = getIntent();   
        
        // These extras must be present: selectedPhoneIds.size() is called below, and parseInt
        // throws on a missing or non-numeric contact_id string.
        this.selectedPhoneIds = intent.getIntegerArrayListExtra("selected_friends_phone_ids");
        this.selectedPhoneNumbers = intent.getStringArrayListExtra("selected_friends_phone_numbers");
        this.selectedPhoneNames = intent.getStringArrayListExtra("selected_friends_phone_names");
        
        this.currentContactId = Integer.parseInt(intent.getStringExtra("contact_id"));
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(" ");
        
        this.selectedCountView = (TextView)this.findViewById(R.id.count_selected);
        this.selectedCountView.setText(this.selectedPhoneIds.size() + "");
        
        this.swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeContainer);
        this.swipeRefreshLayout.setOnRefreshListener(new FriendsRefreshListener(this));
        // Configure the refreshing colors
        this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright);
        
        // The instruction is shown only once: the flag is written with commit right after showing
        // it, so later launches skip it.
        SharedPreferences sharedPreferences = this.getSharedPreferences("melrinex_config", Context.MODE_PRIVATE);
        
        boolean selectFriendsInsructionShowed = sharedPreferences.getBoolean("is_select_friends_insructions_showed", false);
        if (!selectFriendsInsructionShowed)
        {
            // The inherited errorResId is set to the attention string before showError is called
            // with the instruction text.
            this.errorResId = com.melrinex.R.string.attention;
            this.showError(com.melrinex.R.string.select_friends_instruction);
                        
            sharedPreferences.edit().putBoolean("is_select_friends_insructions_showed", true).commit();               
        }
        
        // Runs last because it needs currentContactId and looks up the list and empty-message
        // views from the layout set above.
        this.loadContacts(); 
    }
    
    /**
     * Keeps the rows of allContacts whose contact_id is in registeredContactIds and swaps both
     * pairs of tab label views to mark this tab as active.
     */
    public void switchUserListMelrinex(View view)
    {
        findViewById(R.id.upcomingTextActive).setVisibility(View.GONE);
        findViewById(R.id.upcomingTextInactive).setVisibility(View.VISIBLE);

        findViewById(R.id.archiveTextInactive).setVisibility(View.GONE);
        findViewById(R.id.archiveTextActive).setVisibility(View.VISIBLE);

        visibleContacts.clear();

        for(int i = 0;i < allContacts.size();i ++)
        {
            if (registeredContactIds.contains(((Map)allContacts.get(i)).get("contact_id")))
            {
                visibleContacts.add(allContacts.get(i));
            }
        }
        
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Copies every row of allContacts back into the visible list and swaps the tab label views the
     * other way.
     */
    public void switchUserListAll(View view)
    {
        findViewById(R.id.upcomingTextActive).setVisibility(View.VISIBLE);
        findViewById(R.id.upcomingTextInactive).setVisibility(View.GONE);

        findViewById(R.id.archiveTextInactive).setVisibility(View.VISIBLE);
        findViewById(R.id.archiveTextActive).setVisibility(View.GONE);

        visibleContacts.clear();

        for(int i = 0;i < allContacts.size();i ++)
        {
           visibleContacts.add(allContacts.get(i));
        }
        
        adapter.notifyDataSetChanged();
    }
}
