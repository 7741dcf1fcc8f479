/*
 * The callback through which upload progress is reported as a running byte total.
 */
package com.melrinex;

public interface UploadProgressListener {
    /**
     * Receives the cumulative byte count, not the size of the last write.
     */
    void onProgress(long uploaded); //сообщаем количество отправленных байт
}
