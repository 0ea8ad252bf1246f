package com.quavator.digitaldiary;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {
	final static String PATH = "DigiBlog";
	final private static String TAG = "Util";
	final private static int THUMBSIZE = 128;
	
	static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
	
	public static void where(Throwable t) {
		StackTraceElement[] stack = t.getStackTrace();
		for (int i=0; i<stack.length; ++i) {
			Log.e("BaseClass",stack[i].toString());
		}
	}
	/*
	 * Creates smaller thumbnail image of file. If EXIF format thumbnail exists,
	 * return that, otherwise attempt to generate one on the fly.
	 */
	public static Bitmap imageThumb(String filename) {
		Bitmap thumb = null;
		try {
			try {
				ExifInterface exif = new ExifInterface(filename);
				if (exif.hasThumbnail()) {
					byte[] data = exif.getThumbnail();
					// An embedded EXIF thumbnail is returned at its stored size, without scaling
					// to THUMBSIZE.
					return BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			} catch (IOException ioe) {
				// no EXIF data, fall back to scaling the image itself
			}
			Bitmap orig = BitmapFactory.decodeFile(filename);
			if (orig != null) {
				int w = orig.getWidth();
				int h = orig.getHeight();
				int sizeMax = Math.max(w, h);
				// The scale doubles until it brings the longer side to at most THUMBSIZE. For
				// example, 1000x600 gives scale 8 (8*128=1024 >= 1000), so the thumbnail is
				// 125x75.
				int scale = 1;
				while (scale*THUMBSIZE < sizeMax) scale *= 2;
				thumb = Bitmap.createScaledBitmap(orig, w/scale, h/scale, true);
			}
		} catch (Exception e) {			// unknown exception
			Log.e("BaseClass", "Unknown exception in imageThumb(): " + e);
		}
		return thumb;
	}
	
	/*
	 * Return Bitmap image converted to byte array, PNG for .png names,
	 * otherwise JPEG compressed at 85.
	 * For example, to save it to a JPEG file, do this:
	 * fout.write(Util.bitmapData(bitmap, jpegFilename));
	 */
	public static byte[] bitmapData(Bitmap b, String filename) {
		// Only the exact suffixes ".png" and ".PNG" select PNG. Any other case, such as ".Png", is
		// written as JPEG.
		if (filename.endsWith(".png") || filename.endsWith(".PNG")) {
			return bitmapDataPng(b);
		} else {
			return bitmapDataJpeg(b);
		}
	}
	public static byte[] bitmapDataJpeg(Bitmap b) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 85, os);
		return os.toByteArray();
	}
	public static byte[] bitmapDataPng(Bitmap b) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect here.
		b.compress(Bitmap.CompressFormat.PNG, 85, os);
		return os.toByteArray();
	}
	/*
	 * Convert image from MediaStore to filepath String
	 */
	public static String getRealPathFromURI(Activity a, Uri contentUri) { 
        String[] proj = {MediaStore.Images.Media.DATA};
        String strFileName = "";
        Cursor cursor = a.managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
        	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	cursor.moveToFirst();
        	int size = cursor.getCount();
        	// An empty string is returned when the query yields no cursor or no rows.
        	if (size > 0) {
        		strFileName = cursor.getString(column_index);
        	}
        	// a managed cursor that is closed would be queried again when the activity restarts
        	a.stopManagingCursor(cursor);
        	cursor.close();
        }
        return strFileName;
	}
	/*
	 * Save image bitmap to JPEG format directly
	 */
	@SuppressWarnings("resource")
	public static boolean saveBitmapJPEGWithBGColor( String strFileName
												   , Bitmap bmp
												   , int nQuality
												   , int nBGColor)
	{
		File file = new File(strFileName);
		boolean bSuccess1 = false;
		boolean bSuccess2 = false;
		boolean bSuccess3 = false;
		
		// An existing file is removed first so createNewFile can report success. If the delete
		// fails, nothing is written and the method returns false.
		if (file.exists()) {
			if (!file.delete())
			{
				return false;
			}
		}

		//if alpha is 0 then fill white color
		int nAlpha = (nBGColor >> 24) & 0xFF;
		// Zero alpha replaces the whole colour with opaque white, so 0x00FF0000 becomes
		// 0xFFFFFFFF.
		if (0 == nAlpha) {
			nBGColor = 0xFFFFFFFF;
		}
		
		// create a rect for src and dst
		Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			
		Bitmap newBitmap = Bitmap.createBitmap(bmp.getWidth(), 
									           bmp.getHeight(), 
									           Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas(newBitmap);
		// The background is painted before the bitmap so transparent pixels come out in that
		// colour, since JPEG keeps no alpha.
		canvas.drawColor(nBGColor);
		canvas.drawBitmap(bmp, rect, rect, new Paint());

		// Quality is clamped to the range 10..100.
		if (nQuality < 10) {
			nQuality = 10;
		}
		else if (nQuality > 100) {
			nQuality = 100;
		}
			
		FileOutputStream out = null;	
		try {
			bSuccess1 = file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			out = new FileOutputStream(file);
			bSuccess2 = newBitmap.compress( Bitmap.CompressFormat.JPEG
					 , nQuality, out );
		} catch (Exception e) {
			e.printStackTrace();
		}
							
        if (out != null) {
        	try {
				out.flush();
				out.close();
				bSuccess3 = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
        		if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        }
		// This is true only when the file was created, compression succeeded and the stream closed
		// without error.
		return bSuccess1 && bSuccess2 && bSuccess3;
	}
	/*
	 * check image path 
	 */
	public static boolean bIsValidImagePath(String strImagePath) {
		if (strImagePath != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This decodes only the header, without allocating pixels. outMimeType stays null when
			// the file cannot be decoded as an image.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(strImagePath, options);
			if (options.outMimeType != null) {
				return true;
			}
		}
		return false;
	}
	/*
	 * check file name if it has valid file names.
	 */
	public static boolean isValidSaveName(String fileName) {
		// fileName must not be null. An empty name passes the check.
		int len = fileName.length();
		for (int i = 0; i < len; i++) {
			char c = fileName.charAt(i);
			if (c == '\\' || c == ':' || c == '/' || c == '*' || c == '?'
				 || c == '"' || c == '<' || c == '>' || c == '|'
					 || c == '\t' || c == '\n') {
				return false;
			}
		}
		return true;
	}

	/*
	 * Big time toast popup
	 */
	public static final void toaster(Context c, String s) {
		Toast t = Toast.makeText(c, s, Toast.LENGTH_LONG);
		// A text toast has no view on Android 11 and later; where it has one, that is a
		// LinearLayout holding android.R.id.message.
		if (t.getView() != null) {
			TextView tv = (TextView) t.getView().findViewById(android.R.id.message);
			tv.setTextSize(18);
		}
		t.show();
	}
	public static final void toaster(Context c, int res) {
		Toast t = Toast.makeText(c, res, Toast.LENGTH_LONG);
		if (t.getView() != null) {
			TextView tv = (TextView) t.getView().findViewById(android.R.id.message);
			tv.setTextSize(18);
		}
		t.show();
	}
	/*
	 * Get working directory on memory card
	 */
	public static File getDir() {
		File dir = null;
		String state = Environment.getExternalStorageState();
		File sdcard = Environment.getExternalStorageDirectory();

		// Returns null unless external storage is mounted.
		if (state.equals(Environment.MEDIA_MOUNTED) && sdcard != null) {
			dir = new File(sdcard, PATH);
			if (!dir.exists()) {
				dir.mkdir();
				dir.setWritable(true);
			}
		}
		return dir;
	}
	/*
	 * Get file from working directory
	 */
	public static File getFile(String name) {
		File folder = getDir();
		File file = null;
		if (folder != null) {
			Log.d(TAG, "returning file named, sd mounted " + name);
			file = new File(folder, name);
		} else {
			// Without a mounted card, the name is used as a path on its own.
			Log.d(TAG, "returning file named " + name);
			file = new File(name);
		}
		file.setWritable(true);
		return file;
	}
	/*
	 * read canvas and return in bytedata
	 * do not read as bitmap!!!
	 */
	@SuppressWarnings("resource")
	public static byte [] readBytedata(String aFilename) {
        byte[] imgBuffer = null;
        Log.d(TAG, "readyByteData, load canvas, " + aFilename);
        FileInputStream in = null;
		try {
			File imgFile = new File(aFilename);
			in = new FileInputStream(imgFile);
			// The buffer is sized to the file length. The result stays null if the file cannot be
			// opened.
			int byteSize = (int) imgFile.length();
			imgBuffer = new byte[byteSize];
			if (in.read(imgBuffer) == -1) {
				Log.e("BaseClass", "failed to read image");
			}
			in.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imgBuffer;
	}
}
