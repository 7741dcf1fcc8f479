/*
 * Multipart HTTP body whose writeTo passes every byte through a ProgressOutputStream built with
 * the listener given at construction.
 */
package com.melrinex;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class RecordingMultipartEntity extends MultipartEntity {
    private final UploadProgressListener progressListener;

    public RecordingMultipartEntity(UploadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // A new wrapper is made on each writeTo call, so each send gets its own wrapper.
        super.writeTo(new ProgressOutputStream(outputStream, progressListener));
    }
}
