/*
 * Wraps an output stream and reports the running total of bytes written to a listener after every
 * write, single bytes adding one and array writes adding their length. The total is cumulative:
 * writes of 100 and then 50 bytes report 100, then 150.
 */
package com.melrinex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Класс для мониторинга прогресса записи в поток
 */
public class ProgressOutputStream extends FilterOutputStream {

    private final UploadProgressListener listener;

    private long bytesWritten; //общее число отправленных байт

    public ProgressOutputStream(OutputStream out, UploadProgressListener listener) {
        super(out);
        this.listener = listener;
        bytesWritten = 0;
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        //1 отправленный байт
        bytesWritten++;

        listener.onProgress(bytesWritten);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        bytesWritten += length;

        listener.onProgress(bytesWritten);
    }
}
