/*
 * Holds what one multipart file part needs: the file on disk, the form field name, the file name
 * sent to the server and the content type. It is Parcelable, so CREATOR rebuilds it through the
 * Parcel constructor in the same field order. getMultipartLength adds the boundary, header and
 * file sizes, so the part's length is known before getStream is read.
 */
package com.melrinex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The file part of UploadService's multipart request.
 */
class FileToUpload implements Parcelable {

	public static final Parcelable.Creator CREATOR = new FileToUploadCreator();

	private final File file;
	private final String paramName;
	private final String fileName;
	private final String contentType;

	public FileToUpload(String path, String paramName, String fileName, String contentType) {
		// Only the path is kept, and the file is read later. getFileLength gives 0 for a missing
		// file, while getStream throws FileNotFoundException.
		this.file = new File(path);
		this.paramName = paramName;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them.
	 */
	FileToUpload(Parcel in) {
		file = new File(in.readString());
		paramName = in.readString();
		fileName = in.readString();
		contentType = in.readString();
	}

	/**
	 * The part's headers and the blank line before the file's bytes, like
	 * NameValue.toFormDataBytes.
	 */
	public byte[] getMultipartHeader() throws UnsupportedEncodingException {
		StringBuilder outBuf = new StringBuilder();
		outBuf.append("Content-Disposition: form-data; name=\"").append(paramName)
				.append("\"; filename=\"").append(fileName).append("\"").append("\r\n")
				.append("Content-Type: ").append(contentType).append("\r\n").append("\r\n");
		// Length counts UTF-8 bytes, not characters, so a letter such as é in the file name adds
		// two bytes.
		return outBuf.toString().getBytes("UTF-8");
	}

	public InputStream getStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public long getFileLength() {
		return file.length();
	}

	/**
	 * The bytes UploadService writes for this part: its boundary, the header and the file.
	 */
	public long getMultipartLength(long boundaryLength) throws UnsupportedEncodingException {
		// For example, a 40-byte boundary, a 90-byte header and a 1000-byte file give 1130.
		return boundaryLength + getMultipartHeader().length + getFileLength();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor.
		dest.writeString(file.getAbsolutePath());
		dest.writeString(paramName);
		dest.writeString(fileName);
		dest.writeString(contentType);
	}
}
