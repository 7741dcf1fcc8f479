/*
 * Tests the settings tab of MainActivity against Backend. settings opens the main screen on tab 3
 * and keeps it in main, where the later helpers read the activities it starts. Pictures are faked
 * end to end: pickFromGallery and the photo button capture the started intents, cropActivity
 * decides whether a crop activity exists, crop plays that activity by writing a JPEG or an empty
 * file, and MediaScanner answers the media scan. Results come from the fragment's views, shared
 * preferences and the latest dialog.
 */
package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

    /**
     * Set by settings and read by crop, pickFromGallery and the tests; it is null until settings
     * runs.
     */
    MainActivity main;

    static String phone() {
        // An eleven-digit number, 1555 followed by 1000000 to 8999999, random so that tests don't
        // share an account.
        return "1555" + (1_000_000 + (int) (Math.random() * 8_000_000));
    }

    /** Opens the main screen (session in prefs, tutorial seen) on the settings tab. */
    SettingsFragment settings() {
        prefs().edit().putBoolean("is_first_time_tutorial_open_1", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 3 holds the settings fragment; idling lets the pager attach it before it is looked
        // up.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) MainActivity.findPagerFragment(main.pager, main.tabsAdapter);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the newest error dialog. */
    static String error() {
        // Unlike RegistrationTest.error, it neither waits for the dialog nor closes it.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.errorMessage);
    }

    static void writeJpeg(File file, int w, int h) throws Exception {
        // Creates missing parent folders first, since the avatar and camera folders may not exist
        // yet.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /**
     * The media provider's part in starting the camera: Android 11+ turns the app's file:// output
     * into a media content Uri through MediaStore.scanFile.
     */
    public static class MediaScanner extends ContentProvider {
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Keeps the file path the app asked to scan, so the test can write the photo there,
            // and answers with a fixed media Uri under EXTRA_STREAM.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    static int avatarHeight(View root) {
        Drawable d = ((ImageView) root.findViewById(R.id.avatar)).getDrawable();
        // Gives -1 when the avatar view holds no bitmap drawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getHeight() : -1;
    }

    /** Plays the crop activity: writes the picture where it was asked to and answers OK. */
    void crop(int size) throws Exception {
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The app names the output file in the crop intent's output extra.
        File out = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        // A size of 0 leaves an empty file instead of a picture.
        if (size > 0) {
            writeJpeg(out, size, size);
        } else {
            new FileOutputStream(out).close();
        }
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** From now on only activities the package manager knows start; the crop activity is one if asked. */
    void cropActivity(boolean present) {
        // Robolectric then refuses to start activities the package manager cannot resolve.
        shadowOf(app).checkActivities(true);
        if (present) {
            ComponentName cropper = new ComponentName("com.android.gallery", "com.android.gallery.Crop");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cropper);
            // The filter needs the default category, since implicit startActivity matches only
            // activities that declare it.
            IntentFilter filter = IntentFilter.create("com.android.camera.action.CROP", "image/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cropper, filter);
        }
    }

    Intent pickFromGallery(View root) {
        root.findViewById(R.id.gallery_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        return chooser;
    }

    @Test
    public void theSettingsTabShowsAndEditsTheProfile() throws Exception {
        String phone = phone();
        signIn(phone, "Old Name");
        // A 500 by 500 avatar on disk is shown scaled to a height of 330.
        writeJpeg(new File(DeviceInfo.AVATAR_DIR, phone + "_avatar.jpg"), 500, 500);
        SettingsFragment f = settings();
        View root = f.getView();
        assertEquals("Old Name", text(root, R.id.fullname));
        assertEquals("1 January 1990", text(root, R.id.birthday));
        assertEquals("+" + phone, text(root, R.id.myNumber));
        assertEquals(330, avatarHeight(root));

        root.findViewById(R.id.edit_button).performClick();
        // Two seconds of looper time let the switch into edit mode finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, root.findViewById(R.id.accept_button).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.gallery_button).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutEditable).getVisibility());

        root.findViewById(R.id.birthdayEditable).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is May, since months are zero-based: shown as 20 May 1985 and stored as
        // 1985-5-20.
        picker.updateDate(1985, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20 May 1985", text(root, R.id.birthday));

        ((EditText) root.findViewById(R.id.fullnameEditable)).setText("New Name");
        root.findViewById(R.id.accept_button).performClick();
        // Saving goes through Backend, so wait until the new name lands in preferences.
        waitUntil(() -> prefs().getString("melrinex_fullname", "").equals("New Name"));
        assertEquals("1985-5-20", prefs().getString("melrinex_melrinex", ""));
        assertEquals("New Name", text(root, R.id.fullname));
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutView).getVisibility());
    }

    @Test
    public void aGalleryPictureIsCroppedUploadedAndShown() throws Exception {
        String phone = phone();
        signIn(phone, "Ann");
        View root = settings().getView();
        Intent chooser = pickFromGallery(root);
        cropActivity(true);
        // The gallery answers with a media Uri, after which the app starts the crop activity.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop(500);
        waitUntil(() -> avatarHeight(root) == 330);
        assertTrue(new File(DeviceInfo.AVATAR_DIR, phone + "_avatar.jpg").exists());
    }

    @Test
    public void aCameraPhotoThatFailsToUploadShowsTheUploadError() throws Exception {
        signIn(phone(), "Ann");
        View root = settings().getView();
        // Registers MediaScanner under the media authority so the camera step can scan its output
        // file.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        root.findViewById(R.id.photo_button).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Plays the camera app by writing an 800 by 600 photo at the path the app had scanned.
        writeJpeg(new File(MediaScanner.scanned), 800, 600);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        crop(0);
        // Waits past the progress dialog for the dialog that follows it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.settings_cant_upload_avatar), error());
    }

    @Test
    public void withoutACropActivityThePhoneSaysSo() throws Exception {
        signIn(phone(), "Ann");
        View root = settings().getView();
        Intent chooser = pickFromGallery(root);
        cropActivity(false);
        // With no crop activity known, returning a picture makes the app report that the device
        // cannot crop.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.settings_device_does_not_support_crop), error());
    }

    @Test
    public void deletingTheAccountAsksClearsTheSessionAndTheNextStartShowsTheSplash() throws Exception {
        signIn(phone(), "Ann");
        View root = settings().getView();
        root.findViewById(R.id.removeAccount).performClick();
        // 200 ms of looper time let the confirmation dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.settings_delete_account_answer), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> main.isFinishing());
        // The token is cleared to an empty string rather than removed, which the null default
        // tells apart.
        assertEquals("", prefs().getString("melrinex_access_token", null));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a session, the next main screen sends the user to the splash screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faqTermsTutorialAndInviteOpenTheirScreens() {
        // Only a token is stored, enough for the main screen to open.
        prefs().edit().putString("melrinex_access_token", "token").commit();
        View root = settings().getView();
        TestViews.withOnClick(root, "settingsClickFaq").performClick();
        assertEquals("https://app.example/#faq", shadowOf(main).getNextStartedActivity().getDataString());
        TestViews.withOnClick(root, "settingsClickTerms").performClick();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://app.example/terms", terms.getDataString());
        TestViews.withOnClick(root, "settingsClickTutorial").performClick();
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // Opened from settings, the tutorial does not count as opened from registration.
        assertFalse(Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get().isOpenedFromRegister());
        TestViews.withOnClick(root, "onClickSettingsInviteFriend").performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.invite_friend_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savingWithoutNetworkShowsTheErrorAndKeepsTheProfile() throws Exception {
        signIn(phone(), "Old Name");
        View root = settings().getView();
        // The network goes away only after the tab has loaded.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        root.findViewById(R.id.edit_button).performClick();
        ((EditText) root.findViewById(R.id.fullnameEditable)).setText("New Name");
        root.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_no_internet_connection), error());
        // Both the stored name and the shown name keep their old value.
        assertEquals("Old Name", prefs().getString("melrinex_fullname", ""));
        assertEquals("Old Name", text(root, R.id.fullname));
    }
}
