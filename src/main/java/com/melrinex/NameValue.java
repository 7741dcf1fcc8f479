/*
 * Holds a fixed name and value string pair that can be written to and rebuilt from an Android
 * Parcel, compared by content, and turned into the UTF-8 bytes of one multipart form-data part.
 */
package com.melrinex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;

class NameValue implements Parcelable {
	
	/**
	 * The Parcelable framework reads this static field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new NameValueCreator();

	private final String name;
	private final String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Reads name and then value, the same order writeToParcel writes them in, so a parcelled pair
	 * comes back unchanged.
	 */
	NameValue(Parcel in) {
		name = in.readString();
		value = in.readString();
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}

	/**
	 * Emits the header line, two CRLFs and then the raw value, with no boundary or trailing CRLF.
	 * For name "a" and value "b" this is Content-Disposition: form-data; name="a", then CRLF CRLF,
	 * then b.
	 */
	public byte[] toFormDataBytes() throws UnsupportedEncodingException {
		StringBuilder outBuf = new StringBuilder();
		outBuf.append("Content-Disposition: form-data; name=\"").append(name)
				.append("\"").append("\r\n").append("\r\n").append(value);
		return outBuf.toString().getBytes("UTF-8");
	}

	@Override
	public int describeContents() {
		return 0;
	}

    @Override
    public boolean equals(Object object)
    {
        boolean sameSame;

        if (object != null && object instanceof NameValue)
        {
            sameSame = this.name.equals(((NameValue) object).name) && this.value.equals(((NameValue) object).value);
        }
        else
        {
            sameSame = false;
        }

        return sameSame;
    }

    @Override
    public int hashCode()
    {
        // Equal name and value give equal hash codes, as equals requires.
        return 31 * name.hashCode() + value.hashCode();
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
	}
}
