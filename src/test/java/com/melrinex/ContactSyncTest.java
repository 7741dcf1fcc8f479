/*
 * Drives contact synchronisation end to end. Users sign in and upload avatars through ApiClient,
 * and contacts enter the device through AddressBookProvider. Assertions read the users table and
 * the avatar files the sync writes. Sync is started three ways: ContactService reacting to an
 * address book change, MainActivity starting after the network returns, and a pull on a picker's
 * refresh layout. Each scenario signs in the other users first and the user whose screens are
 * driven last. The static helpers are also used by the other event suites.
 */
package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.http.entity.mime.content.FileBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AddressBookProvider;

/** Contact sync: from address book changes, from a screen's resume, from the pickers' pull-to-refresh. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactSyncTest extends AppTest {

    static String phone() {
        // Returns a random ten-digit number after "+1", from 2,000,000,000 up to just under
        // 9,000,000,000; a random value of 0.5 gives "+15500000000". Each call draws a new number,
        // so scenarios rarely reuse a phone, though nothing guarantees uniqueness.
        return "+1" + (2_000_000_000L + (long) (Math.random() * 7_000_000_000L));
    }

    /** Uploads a one-colour 60x60 PNG as the avatar of the client's user, as the settings tab does. */
    static void uploadAvatar(ApiClient user, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        // One pass covers all 3600 pixels: i % 60 is the column and i / 60 the row, so i = 61
        // paints (1, 1).
        for (int i = 0; i < 3600; i++) {
            image.setRGB(i % 60, i / 60, rgb);
        }
        // The image is written to a temp file because the multipart part is built from a File.
        File file = File.createTempFile("avatar", ".png");
        ImageIO.write(image, "png", file);
        // The callback ignores upload progress; only the server's answer is checked.
        RecordingMultipartEntity entity = new RecordingMultipartEntity(uploaded -> { });
        entity.addPart("image", new FileBody(file));
        assertEquals(1, user.uploadMultipart("uploadAvatar", entity).getInt("result"));
    }

    /** What a user's pull on a SwipeRefreshLayout does: the spinner shows and the listener runs. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener is private in SwipeRefreshLayout, so it is read reflectively; if none was
        // set, the cast yields null and the call below throws NullPointerException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) only shows the spinner and does not notify the listener, which is
        // why onRefresh is invoked by hand right after.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    static void network(Context context, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a connected Wi-Fi NetworkInfo through the shadow, since NetworkInfo has no public
        // constructor.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Null makes getActiveNetworkInfo report no network, which is how "down" is simulated.
        shadowOf(cm).setActiveNetworkInfo(up ? info : null);
    }

    /** The avatar every users row of a contact holds, "" when none or while the rows differ. */
    private String avatar(long contactId) {
        Cursor c = DatabaseHelper.getDatabase(app).rawQuery(
                "SELECT DISTINCT avatar FROM users WHERE contact_id = ?", new String[] {"" + contactId});
        // Only a single distinct value counts. No rows gives count 0, and two rows with different
        // avatars give count 2; both answer "", which lets waitUntil wait out a half-finished
        // sync.
        String avatar = c.getCount() == 1 && c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return avatar;
    }

    private void assertRoundAvatar(String avatar, int sizeDp) {
        // 41 dp selects the small_ file and any other size the big_ one, so avatar "abc" maps to
        // small_abc.png or big_abc.png in AVATAR_DIR.
        String name = (sizeDp == 41 ? "small_" : "big_") + avatar + ".png";
        Bitmap b = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, name).getPath());
        assertEquals((int) ImageUtils.dpToPx(app, sizeDp), b.getWidth());
        // >>> 24 keeps the alpha byte of the ARGB pixel, e.g. 0xFF102030 >>> 24 = 255. A
        // transparent corner and an opaque centre show the picture was cropped round.
        assertEquals(0, b.getPixel(0, 0) >>> 24);
        assertEquals(255, b.getPixel(b.getWidth() / 2, b.getHeight() / 2) >>> 24);
    }

    @Test
    public void anAddressBookChangeSyncsUsersAndTheirAvatarsAndAChangedAvatarReplacesTheOld() throws Exception {
        String bob = phone();
        signIn(bob, "Bob");
        ApiClient bobsPhone = new ApiClient(app);
        uploadAvatar(bobsPhone, 0xff0000);
        signIn(phone(), "Ann");
        // The service must exist before the address book changes below, since it is what reacts to
        // them.
        Robolectric.buildService(ContactService.class).create();

        long bobId = AddressBookProvider.add("Bob", bob);
        waitUntil(() -> !avatar(bobId).isEmpty());
        String first = avatar(bobId);
        assertRoundAvatar(first, 41);
        assertRoundAvatar(first, 74);

        // A second upload with another colour gives Bob a new avatar on the server; nothing local
        // changes until the next sync.
        uploadAvatar(bobsPhone, 0x0000ff);
        // An unrelated contact is added only to cause another address book change and so another
        // sync.
        AddressBookProvider.add("Carl", "+1 555 0101");
        waitUntil(() -> !avatar(bobId).isEmpty() && !avatar(bobId).equals(first));
        assertRoundAvatar(avatar(bobId), 41);
    }

    @Test
    public void withoutNetworkAChangeWaitsForTheNextScreenResume() throws Exception {
        String bob = phone();
        signIn(bob, "Bob");
        signIn(phone(), "Ann");
        // Without network the change cannot be synced, so the need_contact_syncronyze flag is left
        // set instead.
        network(app, false);
        Robolectric.buildService(ContactService.class).create();
        long bobId = AddressBookProvider.add("Bob", bob);
        waitUntil(() -> prefs().getBoolean("need_contact_syncronyze", false));
        assertEquals(0, DatabaseHelper.getDatabase(app).rawQuery("SELECT * FROM users", null).getCount());

        network(app, true);
        // Starting the main screen is the resume that picks up the pending flag.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> DatabaseHelper.getDatabase(app).rawQuery(
                "SELECT * FROM users WHERE contact_id = " + bobId, null).getCount() > 0);
        // A default of true makes the assertion fail if the key were removed rather than set to
        // false.
        assertFalse(prefs().getBoolean("need_contact_syncronyze", true));
    }

    private int rows(long contactId) {
        Cursor c = DatabaseHelper.getDatabase(app).rawQuery(
                "SELECT * FROM users WHERE contact_id = ?", new String[] {"" + contactId});
        int rows = c.getCount();
        c.close();
        return rows;
    }

    @Test
    public void anAvatarChangeKeepsOneRowAndAFailedDownloadKeepsTheOldAvatar() throws Exception {
        String bob = phone();
        signIn(bob, "Bob");
        uploadAvatar(new ApiClient(app), 0xff0000);
        signIn(phone(), "Ann");
        long bobId = AddressBookProvider.add("Bob", bob);
        // syncContacts is called directly, without ContactService, and its results are read as
        // soon as it returns.
        ApiClient.getInstance(app).syncContacts();
        String first = avatar(bobId);
        assertEquals(1, rows(bobId));

        // The server no longer has the new avatar: its download answers 404.
        AvatarManager.syncAvatar(app, "" + bobId, "gone.jpg");
        // The row still names the first avatar and that file stays, while no file appears for the
        // failed name.
        assertEquals(first, avatar(bobId));
        assertTrue(new File(DeviceInfo.AVATAR_DIR, first).exists());
        assertFalse(new File(DeviceInfo.AVATAR_DIR, "gone.jpg").exists());
    }

    @Test
    public void anUploadThatFailsAnswersNoResultEvenAfterASuccessfulCall() throws Exception {
        signIn(phone(), "Ann");
        ApiClient client = ApiClient.getInstance(app);
        // A successful call runs first; the failed upload after it must still answer without any
        // "result" rather than repeat this 1.
        assertEquals(1, client.callApi("synchronizeEvents", new ArrayList<>()).getInt("result"));
        RecordingMultipartEntity entity = new RecordingMultipartEntity(uploaded -> { });
        // The file is never created, so the upload has no part content to read.
        entity.addPart("image", new FileBody(new File(app.getCacheDir(), "vanished.png")));
        assertFalse(client.uploadMultipart("uploadAvatar", entity).has("result"));
    }

    private static int marked(ListView list) {
        int marked = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh by getView with no recycled view; a visible userExist mark
            // counts the contact as a registered user.
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.userExist).getVisibility() == View.VISIBLE) {
                marked++;
            }
        }
        return marked;
    }

    @Test
    public void pullToRefreshInBothPickersSyncsContacts() throws Exception {
        String bob = phone();
        String cat = phone();
        String dan = phone();
        signIn(bob, "Bob");
        signIn(cat, "Cat");
        signIn(dan, "Dan");
        signIn(phone(), "Ann");
        // Only Bob and Cat are in the address book at first; Dan is added later so the second pull
        // has something new.
        AddressBookProvider.add("Bob", bob);
        long catId = AddressBookProvider.add("Cat", cat);

        CreateEventSelectDestinationActivity destination =
                Robolectric.buildActivity(CreateEventSelectDestinationActivity.class).setup().get();
        // Nothing is synced yet, so no contact is marked until the pull.
        assertEquals(0, marked(destination.contactListView));
        pull(destination.refreshLayout);
        waitUntil(() -> !destination.refreshLayout.isRefreshing());
        assertEquals(2, marked(destination.contactListView));

        AddressBookProvider.add("Dan", dan);
        // The friends picker is given three empty selection lists and the id of the contact the
        // event is for.
        Intent intent = new Intent(app, CreateEventSelectFriendsActivity.class)
                .putIntegerArrayListExtra("selected_friends_phone_ids", new ArrayList<>())
                .putStringArrayListExtra("selected_friends_phone_numbers", new ArrayList<>())
                .putStringArrayListExtra("selected_friends_phone_names", new ArrayList<>())
                .putExtra("contact_id", "" + catId);
        CreateEventSelectFriendsActivity friends =
                Robolectric.buildActivity(CreateEventSelectFriendsActivity.class, intent).setup().get();
        // With Bob and Cat synced and Cat passed as contact_id, one row is listed; after Dan is
        // added and the pull runs, there are two.
        assertEquals(1, friends.listView.getAdapter().getCount());
        pull(friends.swipeRefreshLayout);
        waitUntil(() -> !friends.swipeRefreshLayout.isRefreshing());
        assertEquals(2, friends.listView.getAdapter().getCount());
        assertTrue(friends.visibleContacts.toString().contains("Dan"));
    }
}
