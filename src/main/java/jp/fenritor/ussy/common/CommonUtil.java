/*
 * Static helpers for an Android app: file and directory operations, zip extraction, storage-path
 * discovery, date and version checks, runtime permissions, and intents for the camera, cropping,
 * sharing and an ongoing notification. Most methods are independent and report failure by
 * returning false, an empty string or null instead of throwing. The app's home directory is
 * central: getHomeDirectoryPath picks the normal or hidden location under external storage, and
 * the font, template, image, balloon and save paths, hideHomeDir and getPathString all build on
 * it. Both zip-archive overloads walk entries the same way and use isInsideDirectory to keep
 * output under the target directory. setNotification and cancelNotification share NOTIFICATION_ID,
 * and on Android O and later setNotification registers CHANNEL_ID through createChannel before
 * posting.
 */
package jp.fenritor.ussy.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;

import org.apache.tools.zip.ZipFile;

/**
 * Everything here is static except getMD5 and its helper toHexString, which need a CommonUtil
 * instance.
 */
public class CommonUtil {
	/**
	 * setNotification posts under this ID and cancelNotification removes by it. Repeated posts
	 * replace the one notification instead of stacking, and changing the value in only one place
	 * would leave the notification impossible to cancel.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL_ID = "my_notification_channel";
	/**
	 * createChannel registers this channel and the Android O branch of setNotification builds
	 * against it, so both must see the same value or the notification targets a channel that does
	 * not exist.
	 */
	private static String CHANNEL_ID = "launchApp";
	/**
	 * Used by getContentUri for FileProvider.getUriForFile. It must equal the authority of the
	 * FileProvider declared for the app, or getUriForFile throws IllegalArgumentException.
	 */
	private static final String CONTENT_PROVIDER_AUTHORITY = "jp.fenritor.ussy.utsuserundesu.fileprovider";
	
	/**
	 * Presence is decided only by whether getApplicationInfo throws NameNotFoundException; the
	 * returned info is discarded.
	 */
	public static boolean isPackageExist(Context context, String packageName) {
		boolean ret = true;

        PackageManager pm = context.getPackageManager();

        try {
            pm.getApplicationInfo(packageName, 0);
        }catch (PackageManager.NameNotFoundException e) {
        	ret = false;
        }
        return ret;
	}
	
	/**
	 * getLaunchIntentForPackage yields null for a package with no launcher entry. Any exception
	 * from startActivity, including one caused by that null, is reported and swallowed, so the
	 * caller gets no sign of failure.
	 */
	public static void launchPackage(Context context, String targetPackage) {
		final PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(targetPackage);
        try {
	        context.startActivity(intent);
        }catch (Exception e) {
        	FirebaseCrash.report(e);
        	e.printStackTrace();
        }
	}
	
	/**
	 * getRealSize includes system decoration areas; the height is then reduced by a fixed 38
	 * pixels. For a real size of 1080x1920 this returns Rect(0, 0, 1080, 1882).
	 */
	public static Rect getWindowSize(Context context) {
		// INFO:ウィンドウサイズの取得
		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Display disp = wm.getDefaultDisplay();
		final Point realSize = new Point();
		disp.getRealSize(realSize);
		realSize.y = realSize.y - 38;
		return new Rect(0, 0, realSize.x, realSize.y);
	}
	
	/**
	 * Keeps the directory and extension of the old path and swaps only the base name, e.g.
	 * "/sdcard/a/old.png" with "new" becomes "/sdcard/a/new.png". The empty string is the single
	 * failure value: no '/' past index 0, no '.', target already present, or renameTo returning
	 * false.
	 */
	public static String renameFile(String oldFilePath, String newName) {
		File oldFile = new File(oldFilePath);
		String filePath = "";
		if(oldFilePath.lastIndexOf("/") > 0 && oldFilePath.lastIndexOf(".") > 0) {
			filePath
				= oldFilePath.substring(0, oldFilePath.lastIndexOf("/") + 1)
					+ newName
					+ oldFilePath.substring(oldFilePath.lastIndexOf("."));
			File file = new File(filePath);
			
			Log.i("MyCommonUtil", "oldFilePath = " + oldFilePath + " filePath = " + filePath);
			
			// An existing target is never overwritten; the rename is refused instead.
			if(file.exists()) {
				return "";
			}
			if(oldFile.renameTo(file)) {
				return filePath;
			}
		}
		return "";
	}

	/**
	 * Same contract as renameFile: the new path on success, "" on failure. Identical old and new
	 * paths and an existing target both count as failure, which hideHomeDir turns into false.
	 */
	public static String renameDir(String oldDirPath, String newDirPath) {
		if(oldDirPath.equals(newDirPath)) {
			return "";
		}
		File oldFile = new File(oldDirPath);
		File file = new File(newDirPath);
		
		Log.i("MyCommonUtil", "oldDirPath = " + oldDirPath + " newDirPath = " + newDirPath);
		
		if(file.exists()) {
			return "";
		}
		if(oldFile.renameTo(file)) {
			return newDirPath;
		}
		return "";
	}
	
	/**
	 * Removes the MediaStore image row whose DATA column equals filePath, using a bound selection
	 * argument so the path needs no escaping. Returns true when at least one row was deleted; any
	 * exception leaves the count at 0 and yields false.
	 */
	public static boolean removeThumb(Context context, String filePath) {
		ContentResolver resolver = context.getContentResolver();
		
		int delCount = 0;
		
		try {
			String[] params = new String[]{ filePath };
			
			delCount = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", params);
		}catch(Exception e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		
		return (delCount != 0);
	}
	
	/**
	 * scanFile returns at once and the listener runs later when the scan finishes; it only logs.
	 * The null MIME-type array lets the scanner infer the type from the file extension.
	 */
	public static void updateMediaFile(Context context, String filePath) {
		MediaScannerConnection.scanFile(context, new String[] { filePath }, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				MyLog.i(new Throwable(), "Scan completed: path = " + path);
			}
		});
	}
	
	/**
	 * Converts the IOException of the File overload into a boolean; true means the whole copy loop
	 * completed and both streams were closed.
	 */
	public static boolean copyFile(String srcPath, String dstPath) {
		try {
			copyFile(new File(srcPath), new File(dstPath));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1. FileOutputStream creates dst or truncates an
	 * existing one, so the old contents are replaced, not appended to.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close(); 
		out.close();
	}
	
	/**
	 * The source stream belongs to the caller but is closed here after a successful copy, so it
	 * cannot be reused afterwards.
	 */
	public static void copyFile(InputStream in, File dst) throws IOException {
		OutputStream out = new FileOutputStream(dst);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	
	/**
	 * Recursively mirrors an asset folder into dstPath, creating each destination directory before
	 * its children are written. An asset counts as a file when listing it returns null or nothing.
	 * An IOException on one entry is caught inside the loop, so the remaining siblings are still
	 * copied.
	 */
	public static void copyAssetsFile(Context context, String srcAssetFilePath, String dstPath) {
		File dstDir = new File(dstPath);
		if(!dstDir.exists()) {
			dstDir.mkdirs();
		}
		
		final AssetManager am = context.getResources().getAssets();
		try {
			// For a single asset file rather than a folder, list returns an empty array and the
			// loop copies nothing.
			String files[] = am.list(srcAssetFilePath);
			for(int i = 0; i < files.length; i++) {
				try {
					String f[] = am.list(srcAssetFilePath + "/" + files[i]);
					if(f == null || f.length == 0) {
						InputStream is = am.open(srcAssetFilePath + "/" + files[i]);
						final String ret = dstPath + "/" + files[i];
						copyFile(is, new File(ret));
					}else {
						// The recursive call creates the matching subdirectory at its start, so
						// nested files always have a parent to write into.
						copyAssetsFile(context, srcAssetFilePath + "/" + files[i], dstPath + "/" + files[i]);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convenience overload that wraps the path in a File.
	 */
	public static boolean moveFile(String filePath, String newPath, boolean overWrite) {
		return moveFile(new File(filePath), newPath, overWrite);
	}
	
	/**
	 * A move here is a rename: no data is copied, so it succeeds only where File.renameTo can
	 * relocate the entry. Null arguments, a missing source, or a target equal to the source's
	 * absolute path return false immediately.
	 */
	public static boolean moveFile(File srcFile, String newPath, boolean overWrite) {
		if (srcFile == null || newPath == null ||
			!srcFile.exists() || srcFile.getAbsolutePath().equals(newPath)) return false;
		
		File newFile = new File(newPath);
		
		try {
			// With overWrite the existing target is deleted before the rename. If renameTo then
			// fails, the deleted target is not restored.
			if (overWrite && newFile.exists()) {
				newFile.delete();
			}
			return srcFile.renameTo(newFile);
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Convenience overload for a path string.
	 */
	public static boolean deleteDirectory(String filePath) throws Exception {
		return deleteDirectory(new File(filePath));
	}

	/**
	 * Deletes depth-first, because File.delete cannot remove a directory that still has children.
	 * A true result only means the path existed and nothing threw; the boolean results of the
	 * individual delete calls are not checked.
	 */
	public static boolean deleteDirectory(File path) {
		if (!path.exists()) {
			return false;
		}
		try {
			if (path.isDirectory()) {
				// listFiles can return null for an unreadable directory; the resulting exception
				// is caught below and reported as false.
				File[] childList = path.listFiles();
				for (int i = 0; i < childList.length; i++) {
					deleteDirectory(childList[i]);
				}
			}
			path.delete();
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns true whenever no exception is thrown. The result of delete is ignored, so a path
	 * that does not exist also yields true.
	 */
	public static boolean deleteFile(String path) {
		try {
			File file = new File(path);
			file.delete();
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Anything that is not a directory, including a regular file or a path that does not exist, is
	 * reported as empty.
	 */
	public static boolean isEmptyDirectory(String path) {
		File dir = new File(path);
		if(dir.isDirectory()) {
			if(dir.listFiles().length == 0) {
				return true;
			}
		}else {
			return true;
		}
		return false;
	}
	
	/**
	 * Moves whichever home directory currently exists, as found by getHomeDirectoryPath, to the
	 * hidden or normal location. Asking for the location it already occupies makes renameDir
	 * return "" and this method return false.
	 */
	public static boolean hideHomeDir(boolean hide) {
		String dirPath = getHomeDirectoryPath();
		String result
			= (hide ? CommonUtil.renameDir(dirPath, getHomeDirectoryPathHide())
				: CommonUtil.renameDir(dirPath, getHomeDirectoryPathNormal()));
		if(result.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces the file's contents with value, creating the file if needed, and writes in the
	 * platform default charset through FileWriter. An existing file that reports it cannot be
	 * written returns false before any stream is opened.
	 */
	public static boolean writeFile(String path, String value) {	
		try {
			File file = new File(path);
			
			if(file.exists() && file.isFile()) {
				if(file.canWrite() == false) {
					return false;
				}
			}
			
			FileWriter filewriter = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(filewriter);
			PrintWriter pw = new PrintWriter(bw);
	
			pw.print(value);
			pw.close();
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the part before the last dot, e.g. "a.b.png" gives "a.b". A name with no dot returns
	 * "", not the whole name.
	 */
	public static String getPlaneName(String fileName) {
		String ret = "";
		if(fileName == null) {
			return "";
		}
		int index = fileName.lastIndexOf(".");
		if(index != -1) {
			ret = fileName.substring(0, index);
		}
		return ret;
	}
	
	/**
	 * Lower-cased text after the last dot, then cut at the last ';' and the last '?' so URL-style
	 * names work. For "photo.JPG?size=2" the text after the dot is "jpg?size=2", and cutting at
	 * '?' gives "jpg". A name with no dot gives "".
	 */
	public static String getExtension(String fileName) {
		String ret = "";
		if(fileName == null) {
			return "";
		}
		int index = fileName.lastIndexOf(".");
		if(index != -1) {
			ret = fileName.substring(index + 1).toLowerCase();
		}
		int index2 = ret.lastIndexOf(";");
		if(index2 != -1) {
			ret = ret.substring(0, index2);
		}
		int index3 = ret.lastIndexOf("?");
		if(index3 != -1) {
			ret = ret.substring(0, index3);
		}
		return ret;
	}
	
	/**
	 * Null or empty names are false; ext is compared without a leading dot and case-insensitively,
	 * e.g. ("A.TTF", "ttf") is true. A null ext throws.
	 */
	public static boolean isExtension(String fileName, String ext) {
		if(TextUtils.isEmpty(fileName)) {
			return false;
		}
		return getExtension(fileName).toLowerCase(Locale.ENGLISH).equals(ext.toLowerCase(Locale.ENGLISH));
	}
	
	public static boolean isFontFile(String fileName) {
		return (isExtension(fileName, "ttf")
			|| isExtension(fileName, "otf"));
	}
	
	/**
	 * Extracts only the first entry of a zip stored in the assets into the app's internal files
	 * directory and returns the output path. When force is false and that file already exists, the
	 * path is returned without extracting. The result is null for an empty archive or an exception
	 * before the path is set; after that point the path is returned even if writing stopped
	 * partway.
	 */
	public static String unzipFile(Context context, String filename, boolean force) {
		String outFilepath = null;
		try {
			AssetManager assetManager = context.getResources().getAssets();
			InputStream streamToUnzip = assetManager.open(filename, AssetManager.ACCESS_STREAMING);
			ZipInputStream inZip = new ZipInputStream(streamToUnzip);
			
			// 先頭のエントリだけを展開する
			ZipEntry zipEntry = inZip.getNextEntry();
			if(zipEntry != null) {
				outFilepath = context.getFilesDir().toString() + "/" + zipEntry.getName();
				if(!force && new File(outFilepath).exists()) {
					return outFilepath;
				}
				
				FileOutputStream fout = new FileOutputStream(outFilepath, false);
				
				int readBytes;
				byte buffer[] = new byte[1024];
				// ZipInputStream.read returns -1 at the end of the current entry; a count of 0
				// writes nothing.
				while((readBytes = inZip.read(buffer, 0, buffer.length)) > -1) {
					fout.write(buffer, 0, readBytes);
				}
				fout.close();
				inZip.closeEntry();
			}
			inZip.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return outFilepath;
	}
	
	/**
	 * Extracts only the entries whose absolute output path ends with distExtention and returns the
	 * path of the last one written, or "" if none matched. Matching lower-cases the path but not
	 * the suffix, so the suffix must be given in lower case. Entry names are decoded as
	 * Windows-31j. With useRzp, output goes into a subfolder of distFilepath named after the
	 * archive's base name.
	 */
	public static String decodeZipFile(String zipFilepath, String distFilepath, String distExtention, boolean useRzp) {
		String filePath = "";
		
		File zipFile = new File(zipFilepath);
		
		// The archive's base name is its file name up to the last dot. A name with no dot makes
		// substring throw before the try block, so the exception reaches the caller.
		File folder = new File(zipFile.getParent() , zipFile.getName().substring(0, zipFile.getName().lastIndexOf(".")));
		if(useRzp) {
			// mkdir returns false both when the folder already exists and when it cannot be made;
			// either case is only logged. This folder sits beside the archive, not under
			// distFilepath.
			if(folder.mkdir() == false) {
				MyLog.w("decodeZipFile", "Couldn't create directory because directory with the same name exists.: " + folder);
			}
		}
		
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFilepath, "Windows-31j");
			
			for (final Enumeration<?> entries = zf.getEntries(); entries.hasMoreElements(); ) {
		        org.apache.tools.zip.ZipEntry entry = (org.apache.tools.zip.ZipEntry)entries.nextElement();
		        final File target = new File(distFilepath);
		        File file = null;
		        if(useRzp) {
			        file = new File(target.getAbsolutePath() + "/" + folder.getName() , entry.getName());
		        }else {
			        file = new File(target.getAbsolutePath() , entry.getName());
		        }
		        // Directory entries are created with a single-level mkdir and never copied. File
		        // entries create their own parents further down.
		        if (entry.isDirectory()) {
		            file.mkdir();
		            continue;
		        }
		        
		        final File baseDir = useRzp ? new File(target.getAbsolutePath() + "/" + folder.getName()) : target;
		        // Canonical containment check: an entry such as "../x.txt" resolves outside
		        // baseDir and is skipped instead of written.
		        if (!isInsideDirectory(baseDir, file)) {
		            continue;
		        }
		        if (file.getAbsolutePath().toLowerCase(Locale.ENGLISH).endsWith(distExtention)) {
		        	filePath = file.getAbsolutePath();

		            BufferedInputStream input = new BufferedInputStream(zf.getInputStream(entry));
		            // The parent directories are created here because a file entry can appear
		            // before, or without, an entry for its directory.
		            if (!file.getParentFile().exists()) {
		                file.getParentFile().mkdirs();
		            }
		            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
		            byte[] readBuffer = new byte[1024];
		            int readLen = 0;
		            while ((readLen = input.read(readBuffer)) != -1) {
		                output.write(readBuffer, 0, readLen);
		            }
		            try {
		            	output.close();
		            }catch(Exception e) {
						FirebaseCrash.report(e);
		            }
		            try {
		            	input.close();
		            }catch(Exception e) {
						FirebaseCrash.report(e);
		            }
		        }
			}
		}catch (Exception e) {
			FirebaseCrash.report(e);
			System.out.println(e.toString());
		}
		finally {
			if (zf != null) {
				try {
					zf.close();
				}catch(Exception e) {
					FirebaseCrash.report(e);
				}
			}
		}
		
		return filePath;
	}
	
	/**
	 * Same entry walk as the extension-filtered overload, but every contained file entry is
	 * written. The result lists the written files in archive order. Directory entries and entries
	 * rejected by isInsideDirectory are left out, and after an exception the files written so far
	 * are returned.
	 */
	public static List<File> decodeZipFile(String zipFilepath, String distFilepath, boolean useRzp) {
		List<File> fileList = new ArrayList<>();
		
		File zipFile = new File(zipFilepath);
		
		File folder = new File(zipFile.getParent() , zipFile.getName().substring(0, zipFile.getName().lastIndexOf(".")));
		if(useRzp) {
			if(folder.mkdir() == false) {
				MyLog.w("decodeZipFile", "Couldn't create directory because directory with the same name exists.: " + folder);
			}
		}
		
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFilepath, "Windows-31j");
			
			for (final Enumeration<?> entries = zf.getEntries(); entries.hasMoreElements(); ) {
		        org.apache.tools.zip.ZipEntry entry = (org.apache.tools.zip.ZipEntry)entries.nextElement();
		        final File target = new File(distFilepath);
		        File file = null;
		        if(useRzp) {
			        file = new File(target.getAbsolutePath() + "/" + folder.getName() , entry.getName());
		        }else {
			        file = new File(target.getAbsolutePath() , entry.getName());
		        }
		        if (entry.isDirectory()) {
		            file.mkdir();
		            continue;
		        }
		        
		        final File baseDir = useRzp ? new File(target.getAbsolutePath() + "/" + folder.getName()) : target;
		        if (!isInsideDirectory(baseDir, file)) {
		            continue;
		        }

		        BufferedInputStream input = new BufferedInputStream(zf.getInputStream(entry));
		        if (!file.getParentFile().exists()) {
		            file.getParentFile().mkdirs();
		        }
		        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
		        byte[] readBuffer = new byte[1024];
		        int readLen = 0;
		        while ((readLen = input.read(readBuffer)) != -1) {
		            output.write(readBuffer, 0, readLen);
		        }

		        // A file is added only after all its bytes have been copied, just before its
		        // streams are closed.
		        fileList.add(file);
		        
	            try {
	            	output.close();
	            }catch(Exception e) {
					FirebaseCrash.report(e);
	            }
	            try {
	            	input.close();
	            }catch(Exception e) {
					FirebaseCrash.report(e);
	            }
		        
			}
		}catch (Exception e) {
			FirebaseCrash.report(e);
			System.out.println(e.toString());
		}
		finally {
			if (zf != null) {
				try {
					zf.close();
				}catch(Exception e) {
					FirebaseCrash.report(e);
				}
			}
		}
		
		return fileList;
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. The separator is
	 * appended to the base so that "/data/out2/x" is not accepted for the base "/data/out". The
	 * IOException from getCanonicalPath reaches the callers' outer catch and ends their
	 * extraction.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * Formats the current time with the given pattern in the default locale and time zone.
	 */
	public static String getCurrentTimeStr(String format) {
		//時間の取得
		Date date = new Date();
		//SimpleDateFormatのオブジェクトを作成
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		return sdf.format(date);
	}
	
	/**
	 * The arguments are offsets from now, not an absolute date: ("yyyy/MM/dd", 0, 0, -1) gives
	 * yesterday. Calendar applies the year, then the month, then the day offset, and month
	 * additions clamp at month ends, so the order can change results near the end of a month.
	 */
	public static String getTimeStr(String format, int year, int month, int date) {
		//時間の取得
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, year);
		cal.add(Calendar.MONTH, month);
		cal.add(Calendar.DATE, date);
		Date getDate = cal.getTime();
		
		//SimpleDateFormatのオブジェクトを作成
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		return sdf.format(getDate);
	}
	
	/**
	 * Both strings must be in yyyy/MM/dd form, or a ParseException reaches the caller. The result
	 * is the first date minus the second in whole days, so a first date one day later gives 1.
	 */
	public static int differenceDays(final String format1, final String format2) throws ParseException {
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		Date date1 = df.parse(format1);
		Date date2 = df.parse(format2);
		return differenceDays(date1,date2);
	}

	/**
	 * The division truncates toward zero: a difference of 36 hours gives 1 and -36 hours gives -1.
	 */
	public static int differenceDays(final Date date1, final Date date2) {
		long diff = date1.getTime() - date2.getTime();
		return (int)(diff / (1000 * 60 * 60 * 24));
	}
	
	/**
	 * Orders files by name with the last extension removed, ignoring case. For "b.png" against
	 * "A.jpg", "b" is compared with "A" and the result is positive.
	 */
	public static class FileComparator implements Comparator<File> {
		@Override
		public int compare(final File file1, final File file2) {
			return compareTo(file1, file2);
		}

		public static int compareTo(final File file1, final File file2) {
			String name1 = file1.getName();
			if(name1 == null) {
				return -1;
			}
			// Only a dot after the first character starts an extension, so a name such as
			// ".nomedia" is compared whole.
			int p = name1.lastIndexOf("."); if(p > 0) { name1 = name1.substring(0, p); }
			if(name1 == null) {
				return -1;
			}
			String name2 = file2.getName();
			if(name2 == null) {
				return 1;
			}
			p = name2.lastIndexOf("."); if(p > 0) { name2 = name2.substring(0, p); }
			if(name2 == null) {
				return 1;
			}
			return name1.compareToIgnoreCase(name2);
		}
	}
	
	/**
	 * Uses the provider's default transformation for "Blowfish", with the key and the data both
	 * turned into bytes in the platform default charset. Any failure, such as a key length the
	 * cipher rejects, is reported and null is returned. decrypt needs the same key string.
	 */
	public static byte[] encrypt(String key, String data) {
        try {
        	SecretKeySpec secKey = new SecretKeySpec(key.getBytes(), "Blowfish");
        	
            //Block暗号化関数
            Cipher cipher = Cipher.getInstance("Blowfish");
            //暗号化
            cipher.init(Cipher.ENCRYPT_MODE, secKey);
			byte[] encrypted = cipher.doFinal(data.getBytes());
			return encrypted;
		} catch (Exception e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
        return null;
	}
	
	/**
	 * Reverses encrypt with the same key handling and builds the text in the default charset.
	 * Failure returns "", which cannot be told apart from an encrypted empty string.
	 */
	public static String decrypt(String key, byte[] encrypted) {
        try {
        	SecretKeySpec secKey = new SecretKeySpec(key.getBytes(), "Blowfish");
        	
            //Block暗号化関数
            Cipher cipher = Cipher.getInstance("Blowfish");
            //復号
            cipher.init(Cipher.DECRYPT_MODE, secKey);
			byte[] decrypted = cipher.doFinal(encrypted);
			return new String(decrypted);
		} catch (Exception e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
        return "";
	}
	
	/**
	 * Euclidean distance, e.g. (0, 0) to (3, 4) gives 5.
	 */
	public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }
	
	/**
	 * Returns the pid of a running process whose name equals procname, or 0 when none matches or
	 * the process list is null.
	 */
	public static int getTakId(Context context, String procname) {
		List<String> list = new ArrayList<>();
		
		int taskID = 0;
		
		//RunningAppProcessInfoの一覧を取得する
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();

		PackageManager pm = context.getPackageManager();

		//プロセスごとのアプリ名を集める
		if (procs != null) {
			for (ActivityManager.RunningAppProcessInfo proc : procs) {
			    try {
			        String appLabel = (String) pm.getApplicationLabel(pm.getApplicationInfo(proc.processName, 0));
			        list.add(appLabel);
			    } catch (PackageManager.NameNotFoundException e) {
					FirebaseCrash.report(e);
			        e.printStackTrace();
			    }
			}
		}
		
		//プロセス名が一致するPIDを探す
		if (procs != null) {
			// The loop does not stop at a match, so the last matching process in the list wins.
			for (ActivityManager.RunningAppProcessInfo proc : procs) {
				if(procname.equals(proc.processName)) {
					taskID =  proc.pid;
				}
			}
		}
		return taskID;
	}
	
	/**
	 * Converts dp to pixels, rounding half up: at density 1.5, 15 dp gives 22.5 + 0.5 = 23.
	 */
	public static int getDp(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
	}

	/**
	 * On 4.4 and later, the list is the primary external storage directory followed by each
	 * removable volume found through StorageManager's getVolumeList, which is called by
	 * reflection. A reflection failure is reported and the paths gathered so far are returned.
	 * Below 4.4, mount points are read from vold.fstab and the primary external storage path is
	 * appended last, so the two branches order the primary path differently.
	 */
	@TargetApi(19)
	public static List<String> getStoragePaths(Context context) {
		List<String> list = new ArrayList<>();
		if(CommonUtil.overKitkat()) {
			// Android 4.4以降の場合
			// 内部ストレージパスを選択肢に追加
			final File sdcard = Environment.getExternalStorageDirectory();
			if (sdcard.isDirectory()) {
				list.add(sdcard.getAbsolutePath());
			}
			
			// 外部ストレージパスを選択肢に追加
			try {
				StorageManager manager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
				// getVolumeList is looked up by reflection on the runtime class; if it is absent
				// the NoSuchMethodException is caught below.
				Method method = manager.getClass().getDeclaredMethod("getVolumeList");
				Object[] volumeList = (Object[]) method.invoke(manager);
				for (Object volume : volumeList) {
		            // StorageVolumeクラスのpathメソッドを呼び出す
					Method pathMethod = volume.getClass().getDeclaredMethod("getPath");
					Method methodIsRemovable = volume.getClass().getDeclaredMethod("isRemovable");
					String path = (String) pathMethod.invoke(volume);
					boolean bIsRemovable = (boolean) methodIsRemovable.invoke(volume);
					// Only removable volumes that exist as directories are added here; the primary
					// storage was added before the loop.
					if (bIsRemovable && new File(path).isDirectory()) {
						list.add(path);
					}
				}
			} catch (ClassCastException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
		}else {
			// Android 4.4未満の場合
			
			// fstabからmountpoint一覧を取得
			if (!new File("/system/etc/vold.fstab").exists()) {
				MyLog.e(new Throwable(), "cannot get fstab");
				return list;
			}
			Scanner sc = null;
			try {
				sc = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));
				while (sc.hasNextLine()) {
					String l = sc.nextLine();
					if (l.startsWith("dev_mount") || l.startsWith("fuse_mount")) {
						// Tabs become spaces so that one split separates the fields. In a line
						// such as "dev_mount sdcard /mnt/sdcard auto ...", the third field,
						// values[2], is the mount point.
						String[] values = l.replaceAll("\t", " ").split(" ");
						String path = values[2];
						if (!list.contains(path)) {
							File file = new File(path);
							// Mount points that are not directories or cannot be listed are
							// skipped, and the contains check above keeps duplicates out.
							if (file == null || file.isDirectory() == false || file.listFiles() == null) {
								continue;
							}
							list.add(path);
						}
					}
				}

				// 標準の外部ストレージパスも追加
				String path = Environment.getExternalStorageDirectory().toString();
				if (!list.contains(path)) {
					list.add(path);
				}
			} catch (FileNotFoundException e) {
				// exists() was checked above, so this is reached only if the file disappears or
				// cannot be opened; the checked exception is rethrown unchecked.
				throw new RuntimeException(e);
			} finally {
				if (sc != null) {
					sc.close();
				}
			}
		}
		return list;
	}
	
	/**
	 * On 4.4 and later, returns the first removable volume that is a directory. If none is found
	 * or reflection fails, and on every older version, it falls back to vold.fstab. null means
	 * neither source gave a path.
	 */
	public static String getSdCardPath(Context context) {
		if(CommonUtil.overKitkat()) {
			// Android 4.4以降の場合
			// リムーバブルな外部ストレージのパスを返す
			try {
				StorageManager manager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
				Method method = manager.getClass().getDeclaredMethod("getVolumeList");
				Object[] volumeList = (Object[]) method.invoke(manager);
				for (Object volume : volumeList) {
		            // StorageVolumeクラスのpathメソッドを呼び出す
					Method pathMethod = volume.getClass().getDeclaredMethod("getPath");
					Method methodIsRemovable = volume.getClass().getDeclaredMethod("isRemovable");
					String path = (String) pathMethod.invoke(volume);
					boolean bIsRemovable = (boolean) methodIsRemovable.invoke(volume);
					if (bIsRemovable && new File(path).isDirectory()) {
						return path;
					}
				}
			} catch (ClassCastException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
		}
		
		// fstabからmountpoint一覧を取得
		if (!new File("/system/etc/vold.fstab").exists()) {
			MyLog.e(new Throwable(), "cannot get fstab");
			return null;
		}
		Scanner sc = null;
		try {
			sc = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));
			while (sc.hasNextLine()) {
				String l = sc.nextLine();
				// Only lines whose volume label is exactly "sdcard", after a single space, are
				// used, and the first such line decides the result.
				if (l.startsWith("dev_mount sdcard") || l.startsWith("fuse_mount sdcard")) {
					String[] values = l.replaceAll("\t", " ").split(" ");
					String path = values[2];
					return path;
				}
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			if (sc != null) {
				sc.close();
			}
		}
		return null;
	}
	
	public static boolean hasDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory();
	}
	
	/**
	 * Returns the app-specific external cache directory only when external storage is mounted,
	 * otherwise null; getExternalCacheDir itself can also return null.
	 */
	public static File getCacheDir(Context context) {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File cacheDir = context.getExternalCacheDir();
			return cacheDir;
		}
		return null;
	}
	
	/**
	 * Deletes only the direct children of the cache directory. A subdirectory that still has
	 * contents stays, because File.delete cannot remove a non-empty directory.
	 */
	public static void cleanCacheDir(Context context) {
		File cacheDir = getCacheDir(context);
		
		if (cacheDir == null) {
			return;
		}
		
		File files[] = cacheDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}
	
	/**
	 * Prefers the normal home directory, then the hidden one. If neither exists, it tries to
	 * create the normal one with a single-level mkdir and returns that path whether or not
	 * creation succeeded. Both outcomes of the settings lookup resolve to the normal location.
	 */
	public static String getHomeDirectoryPath() {
		String path = getHomeDirectoryPathNormal();
		if(hasDirectory(path)) {
			return path;
		}
		path = getHomeDirectoryPathHide();
		if(hasDirectory(path)) {
			return path;
		}
		path = (ResourceHelper.getInstance().getBooleanFromSpForSettings(R.string.key_setup_hide_home_dir, false) ?
				getHomeDirectoryPathNormal() : getHomeDirectoryPathNormal());

		File file = new File(path);
		if(file.mkdir()) {
			return path;
		}
		return path;
	}
	
	/**
	 * The resource string is appended directly to the storage root with no separator inserted, so
	 * it must carry its own leading separator.
	 */
	public static String getHomeDirectoryPathNormal() {
		return Environment.getExternalStorageDirectory().getPath() + ResourceHelper.getInstance().getString(R.string.home_dir_name);
	}
	public static String getHomeDirectoryPathHide() {
		return Environment.getExternalStorageDirectory().getPath() + ResourceHelper.getInstance().getString(R.string.home_dir_name_hide);
	}
	public static String getDownloadDirectoryPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}
	public static String getPhotoDirectoryPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	}
	public static String getPictureDirectoryPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}
	/**
	 * Unlike the directories below, the font directory is not created here.
	 */
	public static String getFontDirectoryPath() {
		return getHomeDirectoryPath() + "/font";
	}
	/**
	 * Calls getHomeDirectoryPath first, which tries to create the home directory, so the
	 * single-level mkdir here has a parent. The path is returned even if mkdir fails because the
	 * directory already exists.
	 */
	public static String getTemplateDirectoryPath() {
		String path = getHomeDirectoryPath() + ResourceHelper.getInstance().getString(R.string.template_image_dir_name);
		File dir = new File(path);
		if(dir.mkdir()) {
			return path;
		}
		return path;
	}
	/**
	 * Same create-if-missing pattern as getTemplateDirectoryPath, for the downloaded-image
	 * subdirectory.
	 */
	public static String getImageDirectoryPath() {
		String path = getHomeDirectoryPath() + ResourceHelper.getInstance().getString(R.string.download_image_dir_name);
		File dir = new File(path);
		if(dir.mkdir()) {
			return path;
		}
		return path;
	}
	/**
	 * Same create-if-missing pattern, for the downloaded-balloon subdirectory.
	 */
	public static String getBalloonDirectoryPath() {
		String path = getHomeDirectoryPath() + ResourceHelper.getInstance().getString(R.string.download_balloon_dir_name);
		File dir = new File(path);
		if(dir.mkdir()) {
			return path;
		}
		return path;
	}
	/**
	 * Same create-if-missing pattern, for the save subdirectory.
	 */
	public static String getSavedDirectoryPath() {
		String path = getHomeDirectoryPath() + ResourceHelper.getInstance().getString(R.string.save_dir_name);
		File dir = new File(path);
		if(dir.mkdir()) {
			return path;
		}
		return path;
	}
	
	public static boolean overHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later versions
		// of the OS since they are inlined at compile time.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean overHoneycombMr2() {
		// Can use static final constants like HONEYCOMB, declared in later versions
		// of the OS since they are inlined at compile time.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}
	
	public static boolean overJbMr1() {
		// Can use static final constants like JELLY BEAN, declared in later versions
		// of the OS since they are inlined at compile time.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean overKitkat() {
		// Can use static final constants like JELLY BEAN, declared in later versions
		// of the OS since they are inlined at compile time.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean overLollipop() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Only an XLARGE screen-size class counts as a tablet; a LARGE device returns false.
	 */
	public static boolean isTablet(Context context) {
		// Verifies if the Generalized Size of the device is XLARGE to be
		// considered a Tablet
	    return overHoneycomb() && ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	            == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}
	
	/**
	 * Only ORIENTATION_LANDSCAPE returns true; portrait and undefined orientations return false.
	 */
	public static boolean isRotate(Context context) {
        if(context.getResources().getConfiguration().orientation
                 == Configuration.ORIENTATION_LANDSCAPE){
                return true;
        }
        return false;
	}
	
	/**
	 * The language comes from the localized resource string, not from the system locale. When no
	 * ResourceHelper instance exists, Japanese is assumed.
	 */
	public static boolean isJapanese() {
		ResourceHelper res = ResourceHelper.getInstance();
		if(res == null) {
			return true;
		}
		String language = res.getString(R.string.language);
		if(language.equals("ja")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 0 if the app's own package info cannot be found.
	 */
	public static int getVersionCode(Context context) {
		int ret = 0;
		final PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			ret = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return ret;
	}
	
	// バージョン情報取得
	public static String getVersionName(Context context) {
		// Returns "" if the lookup fails; versionName itself may be null when the package does not
		// set one.
		String ret = "";
		final PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			ret = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Requests the permission only when it is currently denied. The context must be an Activity or
	 * the cast throws. The user's answer arrives in that Activity's onRequestPermissionsResult
	 * with requestCode.
	 */
	public static void checkReadStoragePermission(Context context, int requestCode) {
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(((Activity)context), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
		}
	}
	
	/**
	 * Same pattern as checkReadStoragePermission, for write access to external storage.
	 */
	public static void checkWriteStoragePermission(Context context, int requestCode) {
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(((Activity)context), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}
	
	/**
	 * Same pattern, for the camera permission.
	 */
	public static void checkCameraPermission(Context context, int requestCode) {
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(((Activity)context), new String[] { Manifest.permission.CAMERA }, requestCode);
		}
	}
	
	/**
	 * A path that does not exist yet is returned unchanged; otherwise a numbered sibling name from
	 * getNextFileName is used.
	 */
	public static String getSelealNumberPath(final File file) {
		final String path = file.getAbsolutePath();
		String filePath = path;
		if(file.exists()) {
			filePath
				= file.getParent() + "/"
				+ getNextFileName(file, true);
		}
		return filePath;
	}
	
	/**
	 * Splits off the extension and drops a trailing "(n)" with a positive n, then probes
	 * "name(02).ext" to "name(999).ext" for the first free name. Example: with "a.png" and
	 * "a(02).png" present, "a(03).png" is returned. When "(02)" is already free, or no two-digit
	 * name is free, nf stays 2 and the three-digit loop runs, so with only "a.png" present the
	 * result is "a(002).png". A name with no dot makes the second substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String getNextFileName(final File file, final boolean hasExt) {
		int nf = 2;
		
		String fileName = file.getName();
		String extend
			= fileName.substring(
				fileName.lastIndexOf(".") + 1,
				fileName.length()
			);
		fileName = fileName.substring(0, fileName.lastIndexOf("."));
		int li = fileName.lastIndexOf("(");
		int ri = fileName.lastIndexOf(")");
		// li must be past index 0, so a base name that starts with "(" keeps its parentheses.
		if(li > 0 && ri > 0) {
			if(ri == fileName.length() - 1) {
				String num = fileName.substring(li + 1, ri);
				try {
					nf = Integer.valueOf(num);
					if(nf > 0) {
						fileName = fileName.substring(0, fileName.lastIndexOf("("));
					}
				}catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		String path = file.getParent();
		// nf is reset here, so a parsed "(n)" only decides whether the suffix is removed; probing
		// always starts at 2.
		nf = 2;

		for(int i = 2; i < 1000; i++) {
			String nextFilePath = path + "/" + String.format("%s(%02d).%s", fileName, i, extend);
			if(!(new File(nextFilePath)).exists()) {
				nf = i;
				break;
			}
		}
		// A value above 2 can only come from a free two-digit name found after (02), so it is
		// returned in two-digit form.
		if(nf > 2) {
			if(hasExt) {
				return String.format("%s(%02d).%s", fileName, nf, extend);
			}
			return String.format("%s(%02d)", fileName, nf);
		}
		
		// Reached when the two-digit search stopped at 2 or found nothing free; it probes
		// three-digit names from 2 upward.
		for(int i = nf; i < 1000; i++) {
			String nextFilePath = path + "/" + String.format("%s(%03d).%s", fileName, i, extend);
			if(!(new File(nextFilePath)).exists()) {
				nf = i;
				break;
			}
		}
		
		if(hasExt) {
			return String.format("%s(%03d).%s", fileName, nf, extend);
		}
		return String.format("%s(%03d)", fileName, nf);
	}
	
	/**
	 * The string resource holds the URL that the String overload opens.
	 */
	public static void goToGooglePlay(final Context context, final int id) {
		String url = context.getString(id);
		goToGooglePlay(context, url);
	}
	
	/**
	 * Opens any URL with ACTION_VIEW. When no app can handle it, the exception is printed and
	 * nothing else happens.
	 */
	public static void goToGooglePlay(final Context context, final String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			context.startActivity(intent);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns a path into a display breadcrumb. The home prefix becomes the home label, otherwise
	 * the primary storage root becomes the internal label, otherwise any storage path not
	 * containing "usbdisk" becomes the external label. Home is tested first because it lies inside
	 * the primary root; with the order reversed, home files would get the internal label. For home
	 * + "/img/a.png" the result is "<home label> > img > a.png".
	 */
	public static String getPathString(final Context context, final String filePath) {
		final String resultSrc = filePath;
		String result = filePath;
		final String homeDirPath = getHomeDirectoryPath();
		final String phoneDirPath = Environment.getExternalStorageDirectory().toString();

		final String s1 = context.getString(R.string.dialog_strage_home);
		final String s2 = context.getString(R.string.dialog_strage_internal);
		final String s3 = context.getString(R.string.dialog_strage_external);
		if(resultSrc.contains(homeDirPath)) {
			result = result.replace(homeDirPath, s1);
		}else if(resultSrc.contains(phoneDirPath)) {
			result = result.replace(phoneDirPath, s2);	
		}else {
			final List<String> paths = CommonUtil.getStoragePaths(context);
			for(final String path : paths) {
				if(!path.contains("usbdisk") && result.contains(path)) {
					result = result.replace(path, s3);
				}
			}
		}
		// Separators become " > ", then the greedy regex removes everything from the first "[[" to
		// the last "]]".
		result = result.replaceAll("/", " > ").replaceAll("\\[\\[.*\\]\\]", "");
		return result;
	}
	
	/**
	 * The buffer is sized from file.length() and filled by one read call; null is returned if
	 * opening or reading throws.
	 */
	public static byte[] readFileToBytes(final File file) {
		byte[] fileArray = new byte[(int)file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			in.read(fileArray);
			in.close();
			return fileArray;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads in the platform default charset into a buffer sized from the file's byte length and
	 * returns the characters actually read. null is returned on an IOException.
	 */
	public static String readFileToString(final File file) {
		FileReader fileReader = null;
		String ret = null;

		try {
			fileReader = new FileReader(file);
			char[] buf = new char[(int) file.length()];

			int len = fileReader.read(buf);
			
			ret = new String(buf, 0, len);
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != fileReader) {
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Creates or overwrites filePath. true is returned once the write completes; a failed close in
	 * the finally block is only printed and does not change that.
	 */
	public static boolean saveBytesToFile(final byte[] byteArray, final String filePath) {
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(filePath);
			fo.write(byteArray);
			return true;
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fo != null) {
					fo.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * The caller's stream is always closed here, on success and on failure. true means it was read
	 * to the end and every chunk was written.
	 */
	public static boolean saveInputStreamToFile(InputStream inputFileStream, final String filePath) {
		boolean ret = false;
        OutputStream out = null;
        try {
        	File file = new File(filePath);
            out = new FileOutputStream(file);
            int readBytes;
            byte buffer[] = new byte[1024];
            while((readBytes = inputFileStream.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
            }
            ret = true;
        }catch (IOException e) {
            e.printStackTrace();
        }finally {
        	try {
	            if(inputFileStream != null) {
	            	inputFileStream.close();
	            }
        	}catch (IOException e) {
				e.printStackTrace();
			}
            try {
	            if(out != null) {
	                out.close();
	            }
        	}catch (IOException e) {
				e.printStackTrace();
			}
        }
		return ret;
	}
	
	/**
	 * The suffix check ignores case, so ".PNG" is matched too.
	 */
	public static boolean isImageFile(final File file) {
		// Matching looks only at the name; the file's contents are never inspected.
		String name = file.getName().toLowerCase(Locale.US);
		if(name.endsWith(".png")
			|| name.endsWith(".jpg")
			|| name.endsWith(".jpeg")
			|| name.endsWith(".gif")
			|| name.endsWith(".bmp")) {
			return true;
		}
		return false;
	}

	/**
	 * Produces a content URI that other apps can be given. The file must lie in a path configured
	 * for this provider, or getUriForFile throws IllegalArgumentException.
	 */
	private static Uri getContentUri(Context context, File file) {
		return FileProvider.getUriForFile(context, CONTENT_PROVIDER_AUTHORITY, file);
	}

	/**
	 * The camera app writes its image to filePath through a content URI, with a size limit of
	 * 1048576 bytes (1024 * 1024). The result is delivered to the activity's onActivityResult with
	 * requestCode. An exception from startActivityForResult is not caught here.
	 */
	public static void openCamera(final Activity activity, final String filePath, final int requestCode) {
		Intent intent = new Intent();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getContentUri(activity, new File(filePath)));
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1048576);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Opens the system display settings screen.
	 */
	public static void openDisplaySetting(final Activity activity) {
        final Intent action = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS );
        activity.startActivity( action );
	}

	/**
	 * With no activity for the crop action, shows a toast and returns null. Otherwise the output
	 * goes to a sibling "<name>_crop.<ext>", made unique by getSelealNumberPath, e.g. "/x/pic.jpg"
	 * gives "/x/pic_crop.jpg" or, if that exists, "/x/pic_crop(002).jpg". The returned path exists
	 * only once the crop app has written it. A source path with no dot past index 0 launches
	 * nothing and returns null.
	 */
	public static String openCrop(final Activity activity, final String srcPath, final int resultX, final int resultY, final int requestCode) {
		Uri picUri = Uri.fromFile(new File(srcPath));
		String dstPath = null;
		 
		// トリミングアプリを起動する
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		final List<ResolveInfo> list =	activity.getPackageManager().queryIntentActivities(intent, 0);
		if (list.size() == 0) {
			Toast.makeText(activity, activity.getString(R.string.fatal_error), Toast.LENGTH_SHORT).show();
		}else {
			int index = srcPath.lastIndexOf(".");
			if(index > 0) {
				String ext = srcPath.substring(index + 1, srcPath.length());
				final File dstFile = new File(srcPath.substring(0, index) + "_crop." + ext); //出力ファイルの指定（作成）
				dstPath = CommonUtil.getSelealNumberPath(dstFile); //重複のないファイル名
				
				String outFormat = Bitmap.CompressFormat.PNG.name();
				// The comparison is case-sensitive: "JPG" or "JPEG" keeps PNG output.
				if(ext.equals("jpg") || ext.equals("jpeg")) {
					outFormat = Bitmap.CompressFormat.JPEG.name();
				}

				intent.setData(picUri);
				intent.putExtra("scale", true);
				intent.putExtra("setWallpaper", false);
				intent.putExtra("noFaceDetection", false);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dstPath)));		// Stringパスではなく、Uriクラスで指定
				intent.putExtra("outputFormat", outFormat);
				
				// 最初に見つかったトリミングアプリを明示的に指定する
				ResolveInfo res = list.get(0);
				String packageName = res.activityInfo.packageName;
				String className = res.activityInfo.name;
				intent.setComponent(new ComponentName(packageName, className));
				
				// トリミングアプリの起動
				activity.startActivityForResult(intent, requestCode);
			}
		}
		return dstPath;
	}
	
	/**
	 * Lists the package name of every installed application the PackageManager returns for flag 0.
	 */
	public static List<String> getInstalledPackageNameList(Context context){
		PackageManager pm = context.getPackageManager();
		
		List<ApplicationInfo> appInfo = pm.getInstalledApplications(0);
		List<String> installedPackageNameList = new ArrayList<>();
		for(ApplicationInfo app : appInfo){
			installedPackageNameList.add(app.packageName);
		}
		
		return installedPackageNameList;
	}
	
	/**
	 * Only packages with a launcher activity count, so an installed app without one returns false
	 * here, while isPackageExist returns true for it.
	 */
	public static boolean appInstalled(Context context,String packagename){
	    PackageManager pm = context.getPackageManager();
	    Intent appStartIntent;
	    appStartIntent = new Intent(Intent.ACTION_MAIN,null);
	    appStartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    java.util.List<ResolveInfo> list = pm.queryIntentActivities(appStartIntent,0);
	    if (list != null){
	        for (ResolveInfo info : list){
	            if (info.activityInfo.packageName.equals(packagename)){
	                return true;
	            }
	         }
	    }
	    return false;
	}
	
	/**
	 * lineFilePath is appended to the app-specific URI without encoding. When nothing handles the
	 * scheme, the exception is caught and false is returned.
	 */
	public static boolean sendImageToLine(final Context context, String lineFilePath) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("line://msg/image/" + lineFilePath));
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * id and subject are string resource IDs; a null Integer fails when unboxed. The MIME type is
	 * always image/jpeg, whatever the file's real type.
	 */
	public static void shareImage(Activity activity, Integer id, Integer subject, String path) {
		Uri uri = getContentUri(activity, new File(path));

		String strTitle = activity.getResources().getString(id);
		String strSubject = activity.getResources().getString(subject);
		ShareCompat.IntentBuilder shareCompat
				= ShareCompat.IntentBuilder.from(activity);
		shareCompat.setChooserTitle(strTitle);
		shareCompat.setSubject(strSubject);
		shareCompat.setStream(uri);
		shareCompat.setType("image/jpeg");
		shareCompat.startChooser();
	}

	/**
	 * ノーティフィケーションのチャンネルを生成する.
	 * @param context
	 */
	public static void createChannel(Context context) {
		// Does nothing below Android O, where channels do not exist. Creating a channel that
		// already exists does not reset the importance the user chose, so setNotification can
		// safely call this on every post.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = context.getString(R.string.notify_channel_name);
			// From Android O on, the channel's importance controls how intrusive the notification
			// is, which is why the older branch of setNotification sets priority instead.
			int importance = NotificationManager.IMPORTANCE_MIN;

			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.enableVibration(false);
			channel.enableLights(false);
			channel.setShowBadge(false);

			NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
			mNotificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Posts an ongoing notification that opens MainViewerActivity when tapped. Request code 0 with
	 * FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and the fixed NOTIFICATION_ID
	 * makes a repeat post replace the previous one.
	 */
	public static void setNotification(Context context) {
		int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, MainViewerActivity.class), pendingFlags);

		NotificationCompat.Builder builder;
		Notification notification = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel(context);

			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			builder = new NotificationCompat.Builder(context, CHANNEL_ID);
			builder.setContentTitle(context.getString(R.string.notify_summary))
					.setContentText(context.getString(R.string.notify_sub))
					.setSmallIcon(R.drawable.notification_icon)
					.setContentIntent(pi)
					.setSmallIcon(R.drawable.notification_icon);
			notification = builder.build();
			// FLAG_ONGOING_EVENT keeps the notification from being swiped away.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notificationManager.notify(NOTIFICATION_ID, notification);
		}else {
			builder = new NotificationCompat.Builder(context);
			builder.setContentTitle(context.getString(R.string.notify_summary))
					.setContentText(context.getString(R.string.notify_sub))
					.setSmallIcon(R.drawable.notification_icon)
					.setContentIntent(pi)
					.setSmallIcon(R.drawable.notification_icon);
			notification = builder.build();
			notification.flags = Notification.FLAG_ONGOING_EVENT;     // 常駐し続ける
			// Below Android O there is no channel, so the minimum priority is set on the
			// notification itself.
			notification.priority = Notification.PRIORITY_MIN;
			NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Removes the notification posted by setNotification, since both use NOTIFICATION_ID.
	 */
	public static void cancelNotification(Context context) {
		NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
	}
	
	/**
	 * True for null, empty and whitespace-only strings.
	 */
	public static boolean isBlank(String data) {
		return data == null || data.isEmpty() || data.trim().isEmpty();
	}
	
	/**
	 * Takes the last '/'-separated segment, optionally URL-decodes it, then cuts at the last ';'
	 * and the last '?'. For "dir/a%20b.png?x=1" with decoding, this gives "a b.png". Input without
	 * any '/' returns "". split drops trailing empty strings, so "a/b/" gives "b". Decoding
	 * happens first, so an encoded "%3F" also becomes a cut point.
	 */
	public static String getFileName(String url, boolean decodeUrl) {
		if(isBlank(url)) {
			return "";
		}
	    String fileName = "";
	    if (url.contains("/")) {
            String[] arr = url.split("/");
            fileName = arr[arr.length -1];
	    }
	    if(decodeUrl) {
	    	try {
				fileName = URLDecoder.decode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    }
        int p = fileName.lastIndexOf(";");
        if(p != -1) {
        	fileName = fileName.substring(0, p);
        }
        int p2 = fileName.lastIndexOf("?");
        if(p2 != -1) {
        	fileName = fileName.substring(0, p2);
        }
	    return fileName;
	}
	
	/**
	 * The string's bytes come from the platform default charset, and the digest is returned as 32
	 * lowercase hex characters. "" is returned if MD5 is unavailable.
	 */
	public String getMD5(String str) {
		String strMD5 = "";
		MessageDigest hashMD5;
		try {
			//MD5
			hashMD5 = MessageDigest.getInstance("MD5");
			hashMD5.reset();
			hashMD5.update(str.getBytes());
			
			byte [] b = hashMD5.digest();
			//byte→16進変換
			strMD5 = toHexString(b);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return strMD5;
	}
	
	/**
	 * Each byte is masked to 0-255 and padded to two hex digits, so 0x0a becomes "0a"; without the
	 * padding, the digits of neighbouring bytes would run together.
	 */
	private String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xff;
			String s = Integer.toHexString(v);
			if (s.length() == 1) {
				sb.append('0');
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
 	/**
 	 * True only when there is an active network and it reports itself connected; no active network
 	 * gives false.
 	 */
 	public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
