/*
 * Holds app-wide constants and mutable static state, the latter being the counters and a map of
 * download tasks keyed by string. The constants are intent actions, extra keys, request codes and
 * a notification id. It also holds stateless helpers for date periods, file copying, folder setup,
 * bitmap loading and scaling, device and package checks, and MD5 hex strings.
 */
package com.brivovia.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;

import com.brivovia.android.task.MakeRequestDownload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class Constants {
	public static final String ACTION_MYINTENTSERVICE = "com.brivovia.RESPONSE";
	public static final String ACTION_MYINTENTSERVICE2 = "com.brivovia.RESPONSE2";

	public static final String EXTRA_KEY_OUT = "EXTRA_OUT";
	/**
	 * Holds the same key string as EXTRA_KEY_OUT, so both name one extra.
	 */
	public static final String EXTRA_KEY_OUT2 = "EXTRA_OUT";

	public static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.appdata", "https://www.googleapis.com/auth/drive.metadata", "https://www.googleapis.com/auth/drive"};
	public static int REQUEST_AUTHORIZATION = 1001;
	public static int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
	public static int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
	public static int MY_PERMISSIONS_REQUEST_WRITE = 1004;

	public static String android_id;
	public static int breast_stat = 0;
	public static int sleep_stat = 0;
	public static int stroll_stat = 0;
	public static int activ_stat = 0;
	public static final String Broadcast_PLAY_NEW_AUDIO = "com.brivovia.android.audioplayer.PlayNewAudio";
	static String siteUrl = "http://www.site.example";

	public interface NOTIFICATION_ID {
		public static int FOREGROUND_SERVICE = 101;
	}

	public interface ACTION {
		public static String MAIN_ACTION = "com.com.brivovia.action.main";
		public static String PREV_ACTION = "com.com.brivovia.action.prev";
		public static String PLAY_ACTION = "com.com.brivovia.action.play";
		public static String NEXT_ACTION = "com.com.brivovia.action.next";
		public static String AUTO_NEXT_ACTION = "com.com.brivovia.action.autonext";
		public static String STARTFOREGROUND_ACTION = "com.com.brivovia.action.startforeground";
		public static String STOPFOREGROUND_ACTION = "com.com.brivovia.action.stopforeground";
		public static String MAIN_STORY = "com.com.brivovia.action.story";
		public static String HIDE = "com.com.brivovia.action.hide";
		public static String SHOW = "com.com.brivovia.action.show";
		public static String INIT_ACTION = "com.com.brivovia.action.init";
		public static String START_ACTION = "com.com.brivovia.action.start";
	}

	public static HashMap<String, MakeRequestDownload> map = new HashMap<String, MakeRequestDownload>();

	/**
	 * Wraps each non-null date in a Joda DateTime; a null date is passed as a null instant, which
	 * Joda reads as the current time.
	 */
	public static Period calcDiff(Date startDate, Date endDate) {

		DateTime start = null;
		DateTime end = null;

		if (startDate != null) {
			start = new DateTime(startDate);
		}

		if (endDate != null) {
			end = new DateTime(endDate);
		}


		Period p = new Period(start, end);
		return p;
	}

	/**
	 * Copies src into dst through a 1024-byte buffer until read signals the end; FileOutputStream
	 * truncates dst first, so dst ends as an exact copy. The nested finally blocks close the
	 * output and then the input even if a read or write throws, and the exception still reaches
	 * the caller.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Renames an existing /BrivoVia folder to /Rainbow, and renameTo fails silently if /Rainbow
	 * already exists. mkdirs also creates /Rainbow itself, and all errors are ignored.
	 */
	public static void create_folder() {
		File baby_joy_old = new File(Environment.getExternalStorageDirectory(), "/BrivoVia/");
		File baby_joy_new = new File(Environment.getExternalStorageDirectory(), "/Rainbow/");
		if (baby_joy_old.exists()) {
			baby_joy_old.renameTo(baby_joy_new);
		}
		String[] dirs = new String[]{"/Rainbow/Videos/", "/Rainbow/Backup/", "/Rainbow/Reports/", "/Rainbow/Images/", "/Rainbow/Photos/"};
		try {
			for (int i = 0; i < dirs.length; i++) {
				File myNewFolder = new File(Environment.getExternalStorageDirectory(), dirs[i]);
				if (!myNewFolder.exists()) {
					myNewFolder.mkdirs();
				}
			}
		} catch (Exception ex) {

		}


	}

	public static Bitmap getDefaultAlbumArt(Context context) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			// Any Error, such as running out of memory while decoding, or any Exception is
			// swallowed and null is returned.
			bm = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.music_player, options);
		} catch (Error ee) {
		} catch (Exception e) {
		}
		return bm;
	}

	private static boolean isBetweenAndroidVersions(int min, int max) {
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}

	/**
	 * True only for Samsung devices on API 21 or 22, both ends included; AddBaby uses it to theme
	 * its date dialog.
	 */
	public static boolean isBrokenSamsungDevice() {
		return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
				&& isBetweenAndroidVersions(
				Build.VERSION_CODES.LOLLIPOP,
				Build.VERSION_CODES.LOLLIPOP_MR1));
	}

	public static final String[] sMyScope = {
			"wall",
			"groups"
	};

	/**
	 * Asking for the package info succeeds only when the package is installed;
	 * NameNotFoundException maps to false.
	 */
	public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String md5(String s) {

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(2 * messageDigest.length);
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF turns a signed byte into 0 to 255, and values under 0x10 get a
				// leading zero so each byte gives two digits: byte 0x0A becomes "0a", and the
				// 16-byte digest yields 32 characters.
				int h = aMessageDigest & 0xFF;
				if (h < 0x10) {
					hexString.append('0');
				}
				hexString.append(Integer.toHexString(h));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, float maxImageSize, int orientation) {
		// Scales so the longer side becomes maxImageSize, keeping the aspect ratio; a 400 by 200
		// bitmap with size 100 gives ratio 0.25 and 100 by 50. A smaller bitmap is enlarged the
		// same way.
		float ratio = Math.min(
				maxImageSize / bitmap.getWidth(),
				maxImageSize / bitmap.getHeight());
		int width = Math.round(ratio * bitmap.getWidth());
		int height = Math.round(ratio * bitmap.getHeight());

		Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
				true);
		//rotate bitmap
		Matrix matrix = new Matrix();
		// Maps the EXIF orientation to a matrix; flips combine a rotation with a horizontal
		// mirror, and an unknown value leaves the identity, so the scaled bitmap is copied as is.
		switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
		}

		// The matrix is applied over the whole scaled bitmap, so the 90-degree cases swap its
		// width and height.
		return Bitmap.createBitmap(
				newBitmap, 0, 0,
				width, height,
				matrix, true);
	}
}
