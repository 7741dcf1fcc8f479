/*
 * Bitmap helpers for building and storing contact avatars under DeviceInfo.AVATAR_DIR.
 * composeAvatars chains scaleBitmap, cropBitmap, appendVertical, appendHorizontal and toCircle to
 * turn three avatar files into one round picture. The scale, crop and circle helpers return their
 * input unchanged when the platform call throws, so a failed step passes the previous bitmap
 * along. downloadAvatar and saveBitmap write into the same directory, and both use isInsideDir to
 * refuse names that resolve outside it.
 */
package com.melrinex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageUtils {
	
	/**
	 * A null bitmap or a region outside the source makes createBitmap throw, and the input is then
	 * returned as it was. For example, x 0 and width 100 on a 200 by 200 bitmap keeps its left
	 * half.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
		try {
			bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
		} catch(Exception e) { }
        
		return bitmap;
	}
	
    /**
     * A null bitmap or a size that is not positive makes the call throw, and the input comes back
     * unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        try {
        	bitmap = Bitmap.createScaledBitmap(bitmap, wantedWidth, wantedHeight, true);
        } catch(Exception e) { }
        
        return bitmap;
    }
    
    /**
     * When either input is null, the first is returned, which may itself be null. The canvas is
     * the summed width by the taller height, with light gray behind any gap. For two 100-wide
     * bitmaps and padding 2, the canvas is 200 wide and bmp2 starts at x 102.
     */
    public static Bitmap appendHorizontal(Bitmap bmp1, Bitmap bmp2, Integer padding) {
        if (bmp1 == null || bmp2 == null) {
            return bmp1;
        }

        int height = bmp1.getHeight();
        if(height < bmp2.getHeight()) {
            height = bmp2.getHeight();
        }

        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth() + bmp2.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawColor(Color.LTGRAY);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, bmp1.getWidth() + padding, 0, null);
        return bmOverlay;
    }
    
    /**
     * Uses the same null rule as appendHorizontal. Area that no bitmap covers stays transparent
     * because no background is drawn.
     */
    public static Bitmap appendVertical(Bitmap bmp1, Bitmap bmp2, Integer padding) {
        if (bmp1 == null || bmp2 == null) {
            return bmp1;
        }
        
        int width = bmp1.getWidth();
        if(width < bmp2.getWidth()) {
            width = bmp2.getWidth();
        }

        Bitmap bmOverlay = Bitmap.createBitmap(width, bmp1.getHeight() + bmp2.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, 0, bmp1.getHeight() + padding, null);
        return bmOverlay;
    }
    
    public static Integer dpToPx(Context context, Integer dp) {
    	Resources r = context.getResources();
    	// applyDimension multiplies by the display density, so 10 dp at density 2.0 gives 20 px
    	// after rounding.
    	return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
    
    // First avatar fills the left column, the other two are stacked on the right; the result is cut to a circle
    public static Bitmap composeAvatars(String avatar1, String avatar2, String avatar3, Integer resultHeight, Integer columnWidth, final int padding)
    {
		// Decoding runs before the try block. A missing file yields a null bitmap, which the
		// helpers below pass along instead of failing.
		Bitmap avatar1Bitmap = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, avatar1).getPath());
		Bitmap avatar2Bitmap = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, avatar2).getPath());
		Bitmap avatar3Bitmap = BitmapFactory.decodeFile(new File(DeviceInfo.AVATAR_DIR, avatar3).getPath());
        try {
			// Example with resultHeight 200, columnWidth 100 and padding 2. Avatar1 is scaled to
			// 200 by 200 and keeps its left 100 by 200. Avatars 2 and 3 become 100 by 100 and
			// stack into a column, with the lower one at y 102. The final 200 by 200 image places
			// that column at x 102.
			avatar1Bitmap = scaleBitmap(avatar1Bitmap, resultHeight, resultHeight);
			avatar1Bitmap = cropBitmap(avatar1Bitmap, 0, 0, columnWidth, resultHeight);
        	avatar2Bitmap = scaleBitmap(avatar2Bitmap, columnWidth, columnWidth);
        	avatar3Bitmap = scaleBitmap(avatar3Bitmap, columnWidth, columnWidth);
        	// If avatar3 is null, the right column is avatar2 alone. If avatar1 is null,
        	// appendHorizontal returns null, toCircle catches the failure, and null is returned.
        	Bitmap resultBitmap = appendHorizontal(avatar1Bitmap, appendVertical(avatar2Bitmap, avatar3Bitmap, padding), padding);
        	resultBitmap = toCircle(resultBitmap);
        	return resultBitmap;
        }
        catch(Exception e) { }
		return avatar1Bitmap;
    }
    
    /**
     * Writes a PNG into the avatar directory, replacing any existing file. PNG is lossless, so the
     * quality value has no effect. Failures are printed, and the stream is closed.
     */
    public static void saveBitmap(Bitmap bitmap, String filename) {
        try {
	        File file = new File(DeviceInfo.AVATAR_DIR, filename);
	        // The canonical check rejects a name such as ../x.png, and nothing is written.
	        if (!isInsideDir(new File(DeviceInfo.AVATAR_DIR), file)) {
	        	return;
	        }
	        if(file.exists()) {
	        	file.delete();
	        }
	        FileOutputStream out = new FileOutputStream(file);
	        try {
	        	bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
	        	out.flush();
	        } finally {
	        	out.close();
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Paints an opaque circle on a cleared canvas, then draws the bitmap with SRC_IN so only
     * pixels inside the circle remain. For a 200 by 200 bitmap, the circle is centred at 100.7,
     * 100.7 with radius 100.1.
     */
    public static Bitmap toCircle(Bitmap bitmap)
	{
    	try {
			int width = bitmap.getWidth();
			Bitmap square = bitmap;
			if(bitmap.getWidth() != width || bitmap.getHeight() != width) {
				square = Bitmap.createScaledBitmap(bitmap, width, width, false);
			}
			Bitmap output = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			   
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, square.getWidth(), square.getHeight());
			
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			canvas.drawARGB(0, 0, 0, 0);
		
			paint.setColor(Color.parseColor("#BAB399"));
			canvas.drawCircle(
				square.getWidth() / 2 + 0.7f,
				square.getHeight() / 2 + 0.7f,
			    square.getWidth() / 2 + 0.1f,
	         	paint
	     	);
			
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        
			canvas.drawBitmap(square, rect, rect, paint);
			bitmap = output;
    	} catch(Exception e) { }
        return bitmap;
	}
    
	/**
	 * Saves the avatar at this relative name under the avatar directory. Returns true once the
	 * body is written; URL and IO errors are printed, remove a partly written file and return false.
	 */
	public static boolean downloadAvatar(String url) {
	    final String DOWNLOAD_ROOT_URL = "http://upload.service.example/avatars/";
	    final String USER_AGENT = "Melrinex Android App v0.0.1";
	    HttpURLConnection downloadConnection = null;
	    FileOutputStream fileOutput = null;
	    InputStream inputStream = null;
	    try {
	        // The same relative name is appended to the download root and also used as the file
	        // name under the avatar directory, so it has to work as both.
	        URL downloadUrl = new URL(DOWNLOAD_ROOT_URL + url);
	        downloadConnection = (HttpURLConnection) downloadUrl.openConnection();
	        downloadConnection.setUseCaches(false);
	        downloadConnection.setRequestProperty("User-Agent", USER_AGENT);
	        downloadConnection.connect();
	        File dir = new File(DeviceInfo.AVATAR_DIR);
	        if(!dir.isDirectory()) {
	        	dir.mkdirs();
	        }
	        File file = new File(dir, url);
	        if (!isInsideDir(dir, file)) {
	        	downloadConnection.disconnect();
	        	return false;
	        }
	        if (file.createNewFile()) {
	            file.createNewFile();
	        }
	        fileOutput = new FileOutputStream(file);
	        // For an HTTP error status, getInputStream throws an IOException after the file is
	        // already open, so the catch below deletes the file.
	        inputStream = downloadConnection.getInputStream();
	        byte[] buffer = new byte[1024];
	        int bufferLength = 0;
	        while ((bufferLength = inputStream.read(buffer)) > 0) {
	            fileOutput.write(buffer, 0, bufferLength);
	        }
	        fileOutput.close();
	        inputStream.close();
	        downloadConnection.disconnect();
	        return true;
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	        try {
	            if (fileOutput != null) {
	                fileOutput.close();
	                // No empty or truncated avatar is left behind.
	                new File(DeviceInfo.AVATAR_DIR, url).delete();
	            }
	            if (inputStream != null) {
	                inputStream.close();
	            }
	        } catch (IOException ignored) {
	        }
	        if (downloadConnection != null) {
	            downloadConnection.disconnect();
	        }
	    }

	    return false;
	}

	/**
	 * Canonical paths resolve .. and symbolic links. The added trailing separator makes a sibling
	 * such as avatars2/x fail a check against avatars.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = new File(dir, ".").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
