/*
 * Uploads one recorded video per request as a multipart POST, reporting progress through a
 * foreground notification and through broadcasts on the action from getBroadcastAction. Callers
 * use startUpload, which registers the event id in the static runningEvents map, posts a pending
 * notification and queues an intent; onHandleIntent then streams the request, parses the JSON
 * reply, renames the local file and updates the events table. Calling removeRunning for an id
 * cancels its upload before the next buffer is written. The id stays registered until
 * onHandleIntent finishes, so a repeat startUpload for the same event is ignored meanwhile.
 */
package com.melrinex;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class UploadService extends IntentService {

    /**
     * Event ids that are queued or uploading, read and written both from the caller's thread
     * (startUpload, removeRunning) and from the worker thread; the key and value are the same
     * Integer.
     */
    private static ConcurrentHashMap runningEvents = new ConcurrentHashMap();

    /**
     * The following fields describe only the job being handled now; IntentService processes queued
     * intents one at a time on a single worker thread, and onHandleIntent overwrites them for each
     * intent.
     */
    private Integer eventId = 0;
    private ArrayList requestParameters;
    private FileToUpload fileToUpload;
    private HashMap eventData;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent contentIntent;
    private PowerManager.WakeLock wakeLock;
    private String responseBody;
    private Integer serverResponseCode;
    /**
     * Highest percentage already announced; a new value is published only when it exceeds this, so
     * an upload sends at most about 100 progress broadcasts.
     */
    private int lastProgress;

    public static String getBroadcastAction() {
        return "com.melrinex.uploadservice.broadcast.status";
    }

    public static boolean isRunning(Integer eventId) {
        return (runningEvents.get(eventId) != null);
    }

    /**
     * data must hold event_id as a decimal string (parseInt throws otherwise) plus the
     * notification titles, event_name, filename and classname the service reads later. If the id
     * is already registered, the call does nothing: no notification and no intent.
     */
    public static void startUpload(Context context, HashMap data, ArrayList requestParameters) {
        Integer eventId = Integer.parseInt((String)data.get("event_id"));
        if (runningEvents.get(eventId) == null) {
            runningEvents.put(eventId, eventId);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            // Until the service replaces it, tapping this notification fires a broadcast of an
            // empty intent; the indeterminate bar shows the job as waiting.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle( (CharSequence)data.get("notification_pending_title") )
                    .setContentText( (CharSequence)data.get("event_name") )
                    .setContentIntent( PendingIntent.getBroadcast( context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT ) )
                    .setSmallIcon( android.R.drawable.stat_sys_upload )
                    .setTicker( (CharSequence)data.get("notification_pending_title") )
                    .setProgress( 100, 0, true )
                    .setOngoing( true );
            // Posted under the event id, the same id the service later uses, so its own
            // notifications replace this one.
            notificationManager.notify( Integer.parseInt((String)data.get("event_id")), notificationBuilder.build() );

            Intent uploadServiceIntent = new Intent(context, UploadService.class);
            // data travels as a Serializable extra, so the HashMap's values must be serializable;
            // requestParameters must be Parcelable items that the service later casts to
            // NameValue.
            uploadServiceIntent.putExtra("data", data);
            uploadServiceIntent.putParcelableArrayListExtra("requestParameters", requestParameters);

            context.startService(uploadServiceIntent);
        }
    }

    /**
     * Unregistering marks the job as cancelled: performUpload checks the map before each buffer
     * write and stops with a failure result.
     */
    public static void removeRunning(Integer eventId) {
        if (isRunning(eventId)) {
            runningEvents.remove(eventId);
        }
    }

    public UploadService() {
        super(UploadService.class.getName());
    }

    /**
     * The wake lock is taken once per service instance, keeps the CPU running across all queued
     * jobs, and is released in onDestroy or earlier by broadcastFailure.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadService");
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // broadcastFailure may already have released the lock; releasing one that is not held
            // would throw.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception exc) {
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no job to run.
        if (intent == null) {
            return;
        }

        try {
            // Cleared per job so values from a previous intent never reach this job's broadcasts
            // or notifications.
            serverResponseCode = 0;
            responseBody = "";
            lastProgress = 0;

            eventData = (HashMap)intent.getSerializableExtra("data");
            requestParameters = intent.getParcelableArrayListExtra("requestParameters");

            eventId = Integer.parseInt((String)eventData.get("event_id"));
            File fileOnPath = new File(DeviceInfo.VIDEO_DIR, (String)eventData.get("filename"));
            fileToUpload = new FileToUpload( fileOnPath.getPath(), "image", (String)eventData.get("filename"), "video/mpeg" );

            // Activity opened when the notification is tapped
            Intent activityIntent;
            // Only the exact value "ShowMyEventActivity" opens that screen; any other classname
            // opens ShowEventActivity, and a missing one throws and goes to failure handling.
            if ( ((String)eventData.get("classname")).equals("ShowMyEventActivity") ) {
                activityIntent = new Intent(this, ShowMyEventActivity.class);
            } else {
                activityIntent = new Intent(this, ShowEventActivity.class);
            }
            activityIntent.putExtra("event_id", (String)eventData.get("event_id"));
            // Using the event id as request code gives each event its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists for the same id.
            contentIntent = PendingIntent.getActivity( this, eventId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT );

            showProgressNotification();

            // Short-circuit evaluation means applyUploadResult runs only after a 2xx response; a
            // false from either step, or any exception, ends in failure handling.
            if (!performUpload() || !applyUploadResult()) {
                handleUploadFailure();
            } else {
                handleUploadSuccess();
            }
        } catch (Exception exc) {
            handleUploadFailure();
        }

        // Unregisters the id after success, failure or cancellation alike, so the event can be
        // uploaded again.
        if (isRunning(eventId)) {
            runningEvents.remove(eventId);
        }
    }

    private void handleUploadSuccess() {
        showSuccessNotification();
        broadcastResponse();
    }

    private void handleUploadFailure() {
        showErrorNotification();
        broadcastFailure();
    }

    /**
     * Boundary is 27 dashes followed by the current time in milliseconds, e.g. millis 12345 gives
     * "---------------------------12345"; one boundary is shared by every part of a request.
     */
    private String createBoundary()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("---------------------------").append( System.currentTimeMillis() );

        return sb.toString();
    }

    /**
     * Bytes are CRLF, "--", boundary, CRLF; for a 40-character boundary that is 2+2+40+2 = 46
     * bytes. The same bytes precede every parameter and the file part, so their length is counted
     * once per part in the size calculation.
     */
    private byte[] getFirstBoundary(String boundary) {
        StringBuilder firstBoundary = new StringBuilder();
        byte[] boundaryBytes = null;

        firstBoundary.append("\r\n").append("--").append(boundary).append("\r\n");
        try {
            boundaryBytes = firstBoundary.toString().getBytes("US-ASCII");
        } catch (Exception exc) {
        }

        return boundaryBytes;
    }

    /**
     * Same as the opening boundary with a trailing "--" before the CRLF, marking the end of the
     * body: 48 bytes for a 40-character boundary.
     */
    private byte[] getLastBoundary(String boundary) {
        StringBuilder lastBoundary = new StringBuilder();
        byte[] boundaryBytes = null;

        lastBoundary.append("\r\n").append("--").append(boundary).append("--").append("\r\n");
        try {
            boundaryBytes = lastBoundary.toString().getBytes("US-ASCII");
        } catch (Exception exc) {
        }

        return boundaryBytes;
    }

    /**
     * Must equal exactly what writeParameters sends: each parameter's form-data bytes plus one
     * boundary. E.g. two parameters of 30 and 50 bytes with a 46-byte boundary give 30+46+50+46 =
     * 172.
     */
    private long getParametersLength(ArrayList parameters, long boundaryLength) {
        long length = 0;

        if ( !parameters.isEmpty() )
        {
            for ( Object o : parameters )
            {
                try
                {
                    NameValue nv;

                    nv = (NameValue)o;
                    length = length + nv.toFormDataBytes().length + boundaryLength;
                }
                catch (Exception exc)
                {
                }
            }
        }

        return length;
    }

    /**
     * Body order is: boundary plus parameter for each parameter, boundary, file header, file
     * bytes, closing boundary. Its total length is computed before anything is written because
     * fixed-length streaming sends that length up front and rejects a body of a different size.
     * Returns true only for a 2xx status; cancellation and any exception give false.
     */
    private boolean performUpload() {
        boolean success = false;

        try {
            String boundary;
            byte[] upperBoundary;
            byte[] lowerBoundary;
            long parametersLength;
            long multipartLength;
            long postBodyLength;

            boundary = createBoundary();
            upperBoundary = getFirstBoundary(boundary);
            parametersLength = getParametersLength(requestParameters, upperBoundary.length);
            // The file part also starts with upperBoundary, so its length is passed in for
            // getMultipartLength to include.
            multipartLength = fileToUpload.getMultipartLength( upperBoundary.length );
            lowerBoundary = getLastBoundary(boundary);
            postBodyLength = parametersLength + multipartLength + lowerBoundary.length;

            // openConnection returns null on failure; the following calls then throw, and the
            // catch below turns that into false. A connIndex of 1 sends "Connection: close".
            HttpURLConnection conn = openConnection("http://upload.example/", "POST", boundary, 1);

            ArrayList hdrs = new ArrayList();
            hdrs.add( new NameValue("User-Agent", "ExampleApp") );
            applyRequestProperties(conn, hdrs);

            // The long overload exists only from KitKat on; older devices get the int overload,
            // where the cast wraps for bodies above Integer.MAX_VALUE bytes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                conn.setFixedLengthStreamingMode( postBodyLength );
            } else {
                conn.setFixedLengthStreamingMode( (int)postBodyLength );
            }

            OutputStream outputStream = conn.getOutputStream();

            writeParameters(outputStream, requestParameters, upperBoundary);

            long fileLength = fileToUpload.getFileLength();
            long totalBytesRead = 0;
            int bufferSize;
            byte[] buffer;

            // Opens the file part after all parameters, then writes its part header before the raw
            // bytes.
            outputStream.write(upperBoundary, 0, upperBoundary.length);

            byte[] fileHeader = fileToUpload.getMultipartHeader();
            outputStream.write(fileHeader, 0, fileHeader.length);
            InputStream inputStream = fileToUpload.getStream();

            bufferSize = 4096;
            buffer = new byte[bufferSize];

            int bytesRead = inputStream.read(buffer, 0, buffer.length);

            // read returns -1 at end of file, which ends the loop.
            while (bytesRead > 0)
            {
                // Upload was cancelled from outside
                if ( !isRunning(eventId) ) {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }

                    return false;
                }

                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead = totalBytesRead + bytesRead;
                publishProgress(totalBytesRead, fileLength);
                bytesRead = inputStream.read(buffer, 0, buffer.length);
            }

            if (inputStream != null) {
                inputStream.close();
            }

            // Without the closing boundary the body would be shorter than the declared fixed
            // length.
            outputStream.write(lowerBoundary, 0, lowerBoundary.length);

            // Blocks until the request is complete and the server's status line has been read.
            serverResponseCode = conn.getResponseCode();
            InputStream inStream = null;

            // 2xx replies are read from the input stream, others from the error stream; if
            // getErrorStream returns null, readStream fails inside its catch and yields "".
            if ((serverResponseCode / 100) == 2) {
                inStream = conn.getInputStream();
            } else {
                inStream = conn.getErrorStream();
            }

            responseBody = readStream(inStream);

            if (outputStream != null)
            {
                outputStream.flush();
                outputStream.close();
            }
            if (inStream != null)
            {
                inStream.close();
            }
            if (conn != null) {
                conn.disconnect();
            }

            success = (serverResponseCode >= 200 && serverResponseCode <= 299);
        } catch (Exception exc) {
        }

        return success;
    }

    /**
     * Expects a JSON reply with result, local_filename and filename. Only result == 1 changes
     * anything: the local file is renamed to the server's name and the event row is updated. Bad
     * JSON, a missing key, a rejected file name or a database error all return false, which
     * onHandleIntent treats as a failed upload.
     */
    private boolean applyUploadResult() {
        boolean applied = false;

        String response = responseBody == null ? "" : responseBody;

        String localFilename;
        String filename;
        Integer isForMe;
        Cursor dataCursor;

        try {
            JSONObject jsonResponse = new JSONObject(response);

            int result = jsonResponse.getInt("result");
            if (result == 1) {
                dataCursor = DatabaseHelper.getDatabase(this).rawQuery(
                        "SELECT e.* FROM "+DatabaseHelper.TABLE_EVENTS+" e WHERE e.id = '"+eventId+"' LIMIT 1",
                        null
                );
                // A missing event row gives isForMe 0, so the video is recorded as the event's own
                // video.
                isForMe = dataCursor.moveToFirst() ? dataCursor.getInt( dataCursor.getColumnIndex("is_for_me") ) : 0;
                dataCursor.close();

                localFilename = jsonResponse.getString("local_filename");
                filename = jsonResponse.getString("filename");
                File f = videoDirFile(localFilename);
                // renameTo's boolean result is not checked, so the database update below runs
                // whether or not the rename took place.
                f.renameTo(videoDirFile(filename));

                ContentValues values = new ContentValues();
                // is_for_me == 1 stores the name as the answer video; any other value stores it as
                // the event video and sets video_sent to 1.
                if (isForMe == 1) {
                    values.put("answer_video", filename);
                } else {
                    values.put("video", filename);
                    values.put("video_sent", 1);
                }

                // Затем запишем эту запись в БД
                DatabaseHelper.getDatabase(this).update(DatabaseHelper.TABLE_EVENTS, values, "id = ?",
                        new String[]{ eventId.toString() });

                applied = true;
            }
        } catch (Exception exc) {
        }

        return applied;
    }

    /**
     * Resolves name inside DeviceInfo.VIDEO_DIR and throws when its canonical path leaves that
     * directory, e.g. "../x.mp4". The prefix ends with a separator so that, with base
     * "/data/videos", a path in "/data/videos2" does not match.
     */
    private File videoDirFile(String name) throws IOException {
        String basePath = new File(DeviceInfo.VIDEO_DIR, ".").getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File f = new File(DeviceInfo.VIDEO_DIR, name);
        if (!f.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("File name outside video directory: " + name);
        }
        return f;
    }

    /**
     * Status 2 marks success, 1 progress and 3 failure; receivers tell the kinds apart by this
     * extra and by event_id.
     */
    private void broadcastResponse() {
        Intent broadcastIntent;

        String response = responseBody == null ? "" : responseBody;

        broadcastIntent = new Intent(getBroadcastAction());
        broadcastIntent.putExtra("event_id", eventId.toString());
        broadcastIntent.putExtra("status", 2);
        broadcastIntent.putExtra("serverResponseCode", serverResponseCode);
        broadcastIntent.putExtra("serverResponseMessage", response);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Failure broadcasts carry no response code or body. The wake lock is released here as well as
     * in onDestroy.
     */
    private void broadcastFailure() {
        showErrorNotification();

        Intent broadcastIntent = new Intent(getBroadcastAction());
        broadcastIntent.setAction(getBroadcastAction());
        broadcastIntent.putExtra("event_id", eventId.toString());
        broadcastIntent.putExtra("status", 3);
        sendBroadcast(broadcastIntent);

        if ( wakeLock.isHeld() ) {
            wakeLock.release();
        }
    }

    /**
     * Returns null if the URL or connection cannot be set up; a connIndex of 1 or less sends
     * "Connection: close", higher values "Keep-Alive".
     */
    private HttpURLConnection openConnection(String strUrl, String method, String boundary, int connIndex)
    {
        HttpURLConnection connection = null;
        String connName;

        try {
            connection = (HttpURLConnection)(new URL(strUrl)).openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            if (connIndex <= 1)
            {
                connName = "close";
            }
            else
            {
                connName = "Keep-Alive";
            }
            connection.setRequestProperty("Connection", connName);
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
        } catch (Exception exc) {
            connection = null;
        }

        return connection;
    }

    /**
     * Writes one boundary before each parameter, matching what getParametersLength counted; any
     * exception is caught here, so a failed write shows up only later in the upload.
     */
    private void writeParameters(OutputStream os, ArrayList parameters, byte[] boundary) {
        try
        {
            if ( !parameters.isEmpty() )
            {
                for ( Object o : parameters )
                {
                    os.write(boundary, 0, boundary.length);

                    NameValue nv = (NameValue)o;
                    byte[] bytes = nv.toFormDataBytes();
                    os.write(bytes, 0, bytes.length);
                }
            }
        }
        catch (Exception exc)
        {
        }
    }

    /**
     * Each NameValue becomes one request header; an empty list leaves the connection unchanged.
     */
    private void applyRequestProperties(HttpURLConnection connection, ArrayList properties)
    {
        if ( !properties.isEmpty() )
        {
            for ( Object o : properties )
            {
                NameValue nv = (NameValue)o;
                connection.setRequestProperty(nv.getName(), nv.getValue());
            }
        }
    }

    /**
     * Lines are joined without separators, so a multi-line reply loses its line breaks; a JSON
     * reply still parses. On an exception, for example a null stream, the reader is closed and
     * whatever text was read so far is returned.
     */
    private String readStream(InputStream inputStream)
    {
        StringBuilder text = new StringBuilder();
        BufferedReader streamReader = null;

        try {
            streamReader = new BufferedReader( new InputStreamReader(inputStream) );

            String inputStr;
            while ( (inputStr = streamReader.readLine()) != null ) {
                text.append(inputStr);
            }
        } catch (Exception exc) {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (Exception closeExc) {
                }
            }
        }

        return text.toString();
    }

    private void publishProgress(long totalUploaded, long fileLength) {
        int progress;
        Intent broadcastIntent;

        // Integer percentage computed in long before the cast, e.g. 2048 of 10000 bytes gives
        // 204800 / 10000 = 20.
        progress = (int)(totalUploaded * 100 / fileLength);
        if (progress > lastProgress)
        {
            lastProgress = progress;
            updateNotification(progress);

            broadcastIntent = new Intent(getBroadcastAction());
            broadcastIntent.putExtra("event_id", eventId.toString());
            broadcastIntent.putExtra("status", 1);
            broadcastIntent.putExtra("progress", progress);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Cancels the pending notification posted by startUpload, then makes the service foreground
     * under the same id with an indeterminate bar until the first progress update.
     */
    private void showProgressNotification() {
        try {
            notificationManager.cancel(eventId);
        } catch (Exception exc) {
        }

        notificationBuilder
                .setContentTitle( (CharSequence)eventData.get("notification_pending_title") )
                .setContentText( (CharSequence)eventData.get("event_name") )
                .setTicker( (CharSequence)eventData.get("notification_pending_title") )
                .setContentIntent( contentIntent )
                .setSmallIcon( android.R.drawable.stat_sys_upload )
                .setProgress( 100, 0, true )
                .setOngoing( true );
        startForeground( eventId, notificationBuilder.build() );
    }

    private void updateNotification(int progress) {
        notificationBuilder
                .setContentTitle( (CharSequence)eventData.get("notification_pending_title") )
                .setContentText( (CharSequence)eventData.get("event_name") )
                .setContentIntent( contentIntent )
                .setSmallIcon( android.R.drawable.stat_sys_upload )
                .setProgress( 100, progress, false )
                .setOngoing( true );
        // Reusing the same id replaces the foreground notification in place instead of adding a
        // new one.
        startForeground( eventId, notificationBuilder.build() );
    }

    private void showSuccessNotification() {
        // Removes the ongoing notification before posting a dismissible one under the same id.
        stopForeground(true);

        notificationBuilder
                .setContentTitle( (CharSequence)eventData.get("notification_success_title") )
                .setContentText( (CharSequence)eventData.get("event_name") )
                .setContentIntent( contentIntent )
                .setSmallIcon( android.R.drawable.stat_sys_upload_done )
                .setProgress( 0, 0, false )
                .setOngoing( false )
                .setAutoCancel( true );
        notificationManager.notify( eventId, notificationBuilder.build() );
    }

    private void showErrorNotification() {
        // Like the success case, but with the error title and icon.
        stopForeground(true);

        notificationBuilder
                .setContentTitle( (CharSequence)eventData.get("notification_error_title") )
                .setContentText( (CharSequence)eventData.get("event_name") )
                .setContentIntent( contentIntent )
                .setSmallIcon( R.drawable.notification_upload_error )
                .setProgress( 0, 0, false )
                .setOngoing( false )
                .setAutoCancel( true );
        notificationManager.notify( eventId, notificationBuilder.build() );
    }
}
