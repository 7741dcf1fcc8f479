package com.melrinex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

/** Управление аватарками абонентов */
public class AvatarManager {

    /**
     * Сохранение аватарки контакта
     * @param context The current context.
     * @param userId Contact ID
     * @param avatarId Avatar ID. We use it to build Avatar name
     * @return false when the download failed and nothing was saved
     */
    public static boolean saveAvatar(Context context, String userId, String avatarId) {

        // Both sizes are made from the downloaded file named by the bare avatar id. If the
        // download returns false, nothing is saved and no row is written.
        if(ImageUtils.downloadAvatar(avatarId)) {
            // Cut it to a 41x41 dp circle and save it for the display on the events list
            Bitmap smallBitmap = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, avatarId).getPath());
            Bitmap scaledBitmap = ImageUtils.scaleBitmap(smallBitmap,
                    ImageUtils.dpToPx(context, 41),
                    ImageUtils.dpToPx(context, 41)
            );
            Bitmap circledBitmap = ImageUtils.toCircle(scaledBitmap);
            ImageUtils.saveBitmap(circledBitmap, "small_" + avatarId + ".png");

            // Cut the original avatar to a 74x74 dp circle and save it for the display on the single event screen
            Bitmap bigBitmap = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, avatarId).getPath());
            Bitmap bigScaledBitmap = ImageUtils.scaleBitmap(bigBitmap,
                    ImageUtils.dpToPx(context, 74),
                    ImageUtils.dpToPx(context, 74)
            );
            Bitmap bigCircledBitmap = ImageUtils.toCircle(bigScaledBitmap);
            ImageUtils.saveBitmap(bigCircledBitmap, "big_" + avatarId + ".png");

            // Save relation in SQLite
            ContentValues cv = new ContentValues();
            cv.put("contact_id", userId);
            cv.put("avatar", avatarId);
            // Updates the contact's rows; a users row is inserted only when the contact has none.
            if (DatabaseHelper.getDatabase(context).update(DatabaseHelper.TABLE_USERS, cv,
                    "contact_id = ?", new String[]{userId}) == 0) {
                DatabaseHelper.getDatabase(context).insert(DatabaseHelper.TABLE_USERS, null, cv);
            }
            return true;
        }
        return false;
    }


    /**
     * Обновление аватарки контакта
     * @param context The current context.
     * @param contactId Contact Id (a user that is updating)
     * @param oldAvatarId The current Avatar Id (needed to be replaced)
     * @param newAvatarId New Avatar Id
     */
    public static void updateAvatar(Context context, String contactId, String oldAvatarId, String newAvatarId) {

        // Download an avatar if we need it and save it for now. When the download fails, the old
        // avatar and its row stay as they are.
        if (!saveAvatar(context, contactId, newAvatarId)) {
            return;
        }

        // Delete old avatar if it is exists
        File oldAvatarFile = new File(DeviceInfo.AVATAR_DIR, oldAvatarId);
        // Removes the downloaded original stored under the old id.
        if (oldAvatarFile.exists()) {
            oldAvatarFile.delete();
        }

        // At the end we update database record
        ContentValues cv_upd = new ContentValues();
        cv_upd.put("avatar", newAvatarId);
        // Updates every row with this contact_id.
        DatabaseHelper.getDatabase(context).update(
                DatabaseHelper.TABLE_USERS,
                cv_upd,
                "contact_id = ?",
                new String[]{contactId}
        );
    }


    /**
     * One common method to call when we need to be sure that Avatar is exists and saved
     * @param context The current context.
     * @param contactId Contact whose avatar we need to display.
     * @param avatar Avatar Id for concrete contacts.
     */
    public static void syncAvatar(Context context, String contactId, String avatar) {

        // If avatar is empty then ignore it completly
        if(!(TextUtils.isEmpty(avatar))) {

            // Create avatars directory if it's not exists
            File avatarsDir = new File(DeviceInfo.AVATAR_DIR);
            // The directory must exist before any download or save writes into it.
            if (!avatarsDir.isDirectory()) {
                avatarsDir.mkdirs();
            }

            // Get Users cursor from SQLite
            String sql = "Select * from " + DatabaseHelper.TABLE_USERS + " where contact_id = ?";
            Cursor c = DatabaseHelper.getDatabase(context).rawQuery(sql, new String[]{contactId});

            // Если аватар уже есть - проверим версию.
            if (c.getCount() > 0) {
                // В SQLite мы храним ID аватарки. Нам это пригодится, когда аватарку надо заменить для
                // того, чтобы удалить старый файл с устройства
                c.moveToFirst();
                String currentAvatar = c.getString(c.getColumnIndex("avatar"));
                c.close();
                // A different id replaces the avatar. An equal id means nothing is downloaded
                // again.
                if (!currentAvatar.equals(avatar)) {
                    updateAvatar(context, contactId, currentAvatar, avatar);
                }
            } else {
                c.close();
                saveAvatar(context, contactId, avatar);
            }
        }
    }
}
