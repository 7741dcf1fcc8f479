/*
 * Rebuilds FileToUpload objects from a Parcel. The two untyped Creator methods delegate to typed
 * helpers that call the Parcel constructor and allocate FileToUpload arrays.
 */
package com.melrinex;

import android.os.Parcel;
import android.os.Parcelable;

final class FileToUploadCreator implements Parcelable.Creator {
    public FileToUpload createItem(Parcel parcel) {
        return new FileToUpload(parcel);
    }
    public FileToUpload[] newItemArray(int size) {
        return new FileToUpload[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return createItem(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newItemArray(size);
    }
}
