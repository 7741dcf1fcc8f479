/*
 * Downloads a file in a background service while showing a notification and broadcasting progress,
 * success or failure. The static start method deduplicates by notification id through the shared
 * activeNotifications map, posts an indeterminate notification and starts the service with a
 * HashMap of settings. onHandleIntent then reads that map, builds the tap intent, goes foreground
 * and runs download, which streams the body into DeviceInfo.VIDEO_DIR. cancel only removes the id
 * from the map; the download loop checks the map on each chunk and stops. A partial wake lock is
 * held from onCreate to onDestroy.
 */
package com.melrinex;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends IntentService {

    private String eventId;
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent contentIntent;
    
    /**
     * Settings for the current intent; keys read here are notification_id, classname, event_id,
     * event_name, fileurl, filename and the pending, success and error notification titles.
     * notification_id is a numeric String.
     */
    private HashMap downloadData;
    
    /**
     * Parsed from downloadData; serves as notification id, PendingIntent request code and
     * activeNotifications key.
     */
    private Integer notificationId = 0;
    
    private PowerManager.WakeLock wakeLock;
    
    /**
     * Static map of ids with a download queued or running, shared by start, cancel, isActive and
     * the running service; key and value are the same Integer.
     */
    private static ConcurrentHashMap activeNotifications = new ConcurrentHashMap();    

    /**
     * Redraws the foreground notification with a determinate bar from 0 to 100.
     */
    private void updateProgressNotification(int progress)
    {
        this.notificationBuilder
                    .setContentTitle((CharSequence)this.downloadData.get("notification_pending_title"))
                    .setContentText((CharSequence)this.downloadData.get("event_name"))
                    .setContentIntent(this.contentIntent)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(100, progress, false)
                    .setOngoing(true);

        DownloadService.this.startForeground(this.notificationId, this.notificationBuilder.build());      
        
    }
    
    /**
     * Does nothing if the id is already in activeNotifications, so a second start for the same id
     * is ignored until the first one finishes or is cancelled. The tap target class name is the
     * package name, a dot and the classname value.
     */
    public static void start(Context context, HashMap downloadData)
    {
        Integer notificationId = Integer.parseInt((String)downloadData.get("notification_id"));
        
        if (DownloadService.activeNotifications.get(notificationId) == null)
        {
        
        DownloadService.activeNotifications.put(notificationId, notificationId);
        
        Intent resultIntent = new Intent();
                
        resultIntent.setClassName(context, context.getPackageName() + "." + (String)downloadData.get("classname"));

        resultIntent.putExtra("event_id", (String)downloadData.get("event_id"));
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);    
                                                                
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle((CharSequence)downloadData.get("notification_pending_title"))
                    .setContentText((CharSequence)downloadData.get("event_name")) 
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)) 
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker((CharSequence)downloadData.get("notification_pending_title"))
                    .setProgress(100, 0, true)
                    .setOngoing(true);
        // Posted under the same id the service later uses, so showPendingNotification replaces
        // this notification.
        notificationManager.notify(notificationId, notificationBuilder.build());
        
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra("data", downloadData);            
        context.startService(serviceIntent);
        
        }
    }
    
    /**
     * The download loop uses this as its cancellation signal.
     */
    public static boolean isActive(Integer notificationId)
    {
        return (DownloadService.activeNotifications.get(notificationId) != null);
    }
    
    public static String getStatusAction() {
        return "com.melrinex.downloadservice.broadcast.status";
    }
    
    /**
     * Status codes in these broadcasts are 1 for progress with a percent, 2 for success and 3 for
     * failure; each carries notification_id as a String.
     */
    private void broadcastProgress(final int progress) {
        Intent intent = new Intent(this.getStatusAction());
        intent.putExtra("notification_id", (String)this.downloadData.get("notification_id"));
        intent.putExtra("status", 1);
        intent.putExtra("progress", progress);
        sendBroadcast(intent);     
    }
    
    /**
     * Removing the id is all cancel does; a running download notices on its next read and stops,
     * and onHandleIntent then takes the failure path.
     */
    public static void cancel(Integer notificationId)
    {
        if(isActive(notificationId))
        {
             DownloadService.activeNotifications.remove(notificationId);
        }        
    }
    
    /**
     * Deletes any partial file under the configured name, ignoring errors, then shows the error
     * notification and sends status 3.
     */
    private void handleFailure()
    {        
        try 
        {
            File outputFile = new File(DeviceInfo.VIDEO_DIR, (String)this.downloadData.get("filename"));
            
            if (outputFile.exists())
            {
                outputFile.delete();
            }
        }
        catch(Exception ex)
        {
            
        }
        
        this.showErrorNotification();
        this.broadcastFailed();
    }

    private void handleSuccess()
    {
        this.showSuccessNotification();     
        this.broadcastSuccess();
    }

    /**
     * Cancels the notification posted by start and goes foreground with an indeterminate bar under
     * the same id.
     */
    private void showPendingNotification()
    {
        try 
        {
            this.notificationManager.cancel(this.notificationId);
        }
        catch(Exception ex)
        {
            
        }            
            
        this.notificationBuilder.setContentTitle((CharSequence)this.downloadData.get("notification_pending_title"))
            .setContentText((CharSequence)this.downloadData.get("event_name"))
            .setTicker((CharSequence)this.downloadData.get("notification_pending_title"))
            .setContentIntent(this.contentIntent)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, 0, true)
            .setOngoing(true);
        
        DownloadService.this.startForeground(this.notificationId, this.notificationBuilder.build());
    }

    /**
     * stopForeground(true) removes the ongoing notification; a new one is then posted under the
     * same id with no bar and cleared on tap.
     */
    private void showSuccessNotification()
    {
        stopForeground(true);

        notificationBuilder.setContentTitle((CharSequence)this.downloadData.get("notification_success_title"))
                    .setContentText((CharSequence)this.downloadData.get("event_name"))
                    .setContentIntent(this.contentIntent)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setProgress(0,0,false).setOngoing(false)
                    .setAutoCancel(true);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Same order as the success case: leave the foreground first, then post a dismissible
     * notification with the error icon.
     */
    private void showErrorNotification()
    {
        stopForeground(true);

        this.notificationBuilder.setContentTitle((CharSequence)this.downloadData.get("notification_error_title"))
            .setContentText((CharSequence)this.downloadData.get("event_name"))
            .setContentIntent(this.contentIntent)    
            .setSmallIcon(R.drawable.notification_download_error)
            .setProgress(0,0,false).setOngoing(false)
            .setAutoCancel(true);

        this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
    }
    
    private void broadcastFailed() {
        Intent intent = new Intent(this.getStatusAction());
        intent.setAction(this.getStatusAction());
        intent.putExtra("notification_id", (String)this.downloadData.get("notification_id"));
        intent.putExtra("status", 3);
        sendBroadcast(intent);
    }

    private void broadcastSuccess() {         
        Intent intent = new Intent(this.getStatusAction());
        intent.putExtra("notification_id", (String)this.downloadData.get("notification_id"));
        intent.putExtra("status", 2);
        sendBroadcast(intent);      
    }
    
    /**
     * Returns true only after the whole body is written; returns false on too little free space,
     * cancellation or any exception.
     */
    public boolean download() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        double sdAvailSize = (double)stat.getAvailableBlocks()
                           * (double)stat.getBlockSize();
        // 1048576 bytes per megabyte. The check below uses integer division on the length: a
        // 5,000,000 byte file counts as 4, so 3.5 MB free stops the download while 4.2 MB free
        // lets it continue.
        double megAvailable = sdAvailSize/1048576.0;

        int count;
        int progress;

        try 
        {
            File videoDir = new File(DeviceInfo.VIDEO_DIR);
             if (!videoDir.exists() || !videoDir.isDirectory())
             {
                videoDir.mkdirs();
             }                 

            int fileLength = 0;

            URL url = new URL((String)this.downloadData.get("fileurl"));

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            fileLength = urlConnection.getContentLength();

            // When the server sends no length, getContentLength gives -1, the bound becomes 0 and
            // the check passes whenever any space is free.
            if (megAvailable <= (fileLength/1048576)) {
                //Not enough space
                urlConnection.disconnect();
                
                return false;
            }

            File outputFile = new File(videoDir.getPath(), (String)this.downloadData.get("filename"));
            FileOutputStream fos = new FileOutputStream(outputFile);
            InputStream is = urlConnection.getInputStream();
            byte data[] = new byte[1024];
            long total = 0;
            int lastProgress = 0;
            while ((count = is.read(data)) > 0) {                
                // Checked before each chunk of up to 1024 bytes is written; a cancelled id closes
                // the file, disconnects and deletes the partial file.
                if(!DownloadService.isActive(this.notificationId)) {
                    fos.close();
                    urlConnection.disconnect();
                    
                    outputFile.delete();
                    
                    return false;
                }
                
                total += count;
                // publishing the progress....
                progress = (int) ((total * 100) / fileLength);
                if (progress > lastProgress) {
                    lastProgress = progress;
                    
                    updateProgressNotification(lastProgress);
                    broadcastProgress(lastProgress);                    
                }
                                
                fos.write(data, 0, count);
            }                       

            urlConnection.getResponseCode();

            fos.close();
            urlConnection.disconnect();

            return true;

        } catch (Exception e) {
            return false;
        }        
    } 
    
    /**
     * IntentService takes a name for its worker thread.
     */
    public DownloadService() {
        super(DownloadService.class.getName());
    }    

    @Override
    public void onCreate() {
        super.onCreate();
        
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);    
        this.notificationBuilder = new NotificationCompat.Builder(this);    
        
        // The partial wake lock keeps the CPU running during the download; onDestroy releases it
        // if held and ignores any error.
        PowerManager mgr = (PowerManager)getSystemService(POWER_SERVICE);
        this.wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadService");
        this.wakeLock.acquire();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
         
        try 
        {
            if (this.wakeLock.isHeld()) 
            {
                this.wakeLock.release();
            }
        }
        catch (Exception ex)
        {
            
        }
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time, so the instance fields
     * describe only the current download.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) 
        {
            try
            { 
                this.downloadData = (HashMap)intent.getSerializableExtra("data");
                
                this.eventId = (String)this.downloadData.get("event_id");
                this.notificationId = Integer.parseInt((String)this.downloadData.get("notification_id"));
                                                
                Intent resultIntent;

                // Taps open ShowMyEventActivity only for that exact classname; any other value
                // opens ShowEventActivity, both with the event id.
                if (((String)this.downloadData.get("classname")).equals("ShowMyEventActivity"))
                {
                    resultIntent = new Intent(this, ShowMyEventActivity.class);
                }
                else 
                {
                    resultIntent = new Intent(this, ShowEventActivity.class);                    
                }                
                               
                resultIntent.putExtra("event_id", this.eventId);

                this.contentIntent = PendingIntent.getActivity(this, this.notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);    
                        
                                
                this.showPendingNotification();
                
                if(this.download())    
                {  
                    this.handleSuccess();
                } 
                else 
                {
                    this.handleFailure();
                }
                
            } catch (Exception e) {
                // Any exception here, such as a non-numeric notification_id, also ends in the
                // failure path.
                this.handleFailure();
            }

            // The id is removed once the work ends so a later start with the same id runs again.
            if(DownloadService.isActive(this.notificationId))     
            {
                DownloadService.activeNotifications.remove(this.notificationId);
            }
        }
    }    
}
