/*
 * Opens an avatar PNG in whichever app handles images, by sending an ACTION_VIEW intent. The
 * constructor picks the mode. The fragment form leaves activity and avatar null, and the activity
 * form leaves fragment null. onClick tests fragment to choose both the context and the file.
 */
package com.melrinex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

/**
 * Opens a tapped avatar in the phone's image viewer: the settings tab's saved avatar, or the big
 * picture of a contact's avatar.
 */
class AvatarClickListener implements View.OnClickListener {
    final SettingsFragment fragment;
    final ShowEventActivity activity;
    final String avatar;

    AvatarClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
        this.activity = null;
        this.avatar = null;
    }

    AvatarClickListener(ShowEventActivity activity, String avatar) {
        this.fragment = null;
        this.activity = activity;
        this.avatar = avatar;
    }

    @Override
    public void onClick(View v) {
        Context context = fragment != null ? fragment.getActivity() : activity;
        // For a contact, the file name is built from the given value, e.g. avatar "42" gives
        // big_42.png in AVATAR_DIR.
        File file = fragment != null ? fragment.avatarFile : new File(DeviceInfo.AVATAR_DIR, "big_" + avatar + ".png");
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "image/*");
        context.startActivity(intent);
    }
}
