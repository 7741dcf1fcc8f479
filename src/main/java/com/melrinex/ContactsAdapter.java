/*
 * Binds contact rows through SimpleAdapter, then sets each row's avatar image and registered-user
 * marker from the same row map.
 */
package com.melrinex;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ContactsAdapter extends SimpleAdapter {

    int defaultIcon;
    private Context context;
    /**
     * This is the same list passed to the superclass; getView indexes it by position, so each map
     * needs "avatar" and "user_registred" keys.
     */
    private List mData;

    public ContactsAdapter(Context context, List data,
                           int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.mData = data;
        this.defaultIcon = R.drawable.ic_list_name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = super.getView(position, convertView, parent);
        // "empty" selects the default icon; any other value names the file small_<avatar>.png in
        // DeviceInfo.AVATAR_DIR, and a missing file also falls back to the default icon.
        String avatar = ((Map) this.mData.get(position)).get("avatar").toString();
        ImageView icon = (ImageView) rowView.findViewById(R.id.itemImage);
        if (avatar.equals("empty")) {
            icon.setImageDrawable(context.getResources().getDrawable(this.defaultIcon));
        } else {
            File avatarFile = new File(DeviceInfo.AVATAR_DIR, "small_" + avatar + ".png");
            if (avatarFile.exists()) {
                icon.setImageURI(Uri.fromFile(avatarFile));
            } else {
                icon.setImageDrawable(context.getResources().getDrawable(this.defaultIcon));
            }
        }
        ImageView userExist = (ImageView) rowView.findViewById(R.id.userExist);
        // equals(1) compares against the Integer 1, so a String "1" counts as unregistered;
        // INVISIBLE keeps the marker's space so rows stay aligned.
        if (((Map) this.mData.get(position)).get("user_registred").equals(1)) {
            userExist.setVisibility(View.VISIBLE);
        } else {
            userExist.setVisibility(View.INVISIBLE);
        }
        return rowView;
    }
}
