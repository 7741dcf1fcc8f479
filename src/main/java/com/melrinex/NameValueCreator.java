/*
 * Rebuilds NameValue objects from a Parcel. createFromParcel and newArray delegate to typed
 * helpers that call the Parcel constructor and allocate NameValue arrays.
 */
package com.melrinex;

import android.os.Parcel;
import android.os.Parcelable;

final class NameValueCreator implements Parcelable.Creator {
    public NameValue createItem(Parcel parcel) {
        return new NameValue(parcel);
    }
    public NameValue[] newItemArray(int size) {
        return new NameValue[size];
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
