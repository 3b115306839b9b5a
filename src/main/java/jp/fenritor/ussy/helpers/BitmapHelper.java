/*
 * Decodes images from files, streams or resources into Bitmaps sampled down towards a requested
 * size, and rotates or scales bitmaps or writes an EXIF orientation. Decoding takes two passes: a
 * bounds-only decode fills outWidth and outHeight in a BitmapFactory.Options, and setOptions turns
 * the request and the rotation into inSampleSize and decoding flags. getBitmap then decodes with
 * those options, and for files applies the EXIF rotation through transformImage. transformImage
 * and rotateImage recycle their input whenever they return a new bitmap, so callers must use only
 * the returned one.
 */
package jp.fenritor.ussy.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.google.firebase.crash.FirebaseCrash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.fenritor.ussy.common.MyLog;

public class BitmapHelper {

	/**
	 * Upper bound, in pixels, for the longer side after sampling; setOptions raises inSampleSize
	 * once when it would be exceeded.
	 */
	private static final int _sizeLimit = 2048;

	/**
	 * Picks the scale setOptions uses: none, the width ratio, the height ratio, the larger of both
	 * (smaller bitmap) or the smaller of both (larger bitmap).
	 */
	public enum COMPRESS_TYPE{
		NO_COMPRESS,
		WIDTH,
		HEIGHT,
		HIGH_COMPRESS,
		LOW_COMPRESS
	}
	public static int getSizeLimit()
	{
		return _sizeLimit;
	}

	/**
	 * A stream can't be read twice, so it is buffered into memory: first a bounds-only decode,
	 * then the real decode from the same bytes. No EXIF is available here, so rotation is 0. Fills
	 * option for getBitmap(bos, option) and returns null on a null stream, a read failure or a close
	 * failure.
	 */
	public static ByteArrayOutputStream getByteArrayOutputStream(InputStream is, BitmapFactory.Options option, int requestX, int requestY, COMPRESS_TYPE type){
		if( is == null )
		{
			MyLog.e(new Throwable(), "is = null");
			return null;
		}

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while (true) {
				try {
					if (!((length = is.read(buffer)) > 0)) break;
					bos.write(buffer, 0, length);
				} catch (IOException e) {
					FirebaseCrash.report(e);
					e.printStackTrace();
					return null;
				} catch (Exception e){
					FirebaseCrash.report(e);
					return null;
				}

			}

			// The bounds-only pass fills outWidth and outHeight without allocating pixels;
			// setOptions sets inJustDecodeBounds back to false for the real decode.
			option.inJustDecodeBounds=true;
			BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size(), option );
			setOptions(option, requestX, requestY, type, 0);
			try {
				is.close();
				return bos;
			} catch (IOException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
				return null;
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Reads the rotation from the same file so that a 90 or 270 degree image is sampled against
	 * the swapped request.
	 */
	public static void setOptionsForFile( BitmapFactory.Options option,String path, int requestX, int requestY, COMPRESS_TYPE type ){
		option.inJustDecodeBounds=true;
		BitmapFactory.decodeFile( path, option);
		int rotate = getRotationDegrees( path );
		setOptions( option, requestX, requestY, type, rotate);
	}

	private static void setOptions(BitmapFactory.Options option, int requestX, int requestY, COMPRESS_TYPE type, int rotate){
		int xScale = 0;
		int yScale = 0;
		// Each scale is the integer ratio plus one, e.g. outWidth 4000 with requestX 1000 gives 5;
		// a zero request leaves that scale at 0.
		if( requestX != 0){
			xScale=option.outWidth /requestX+1;
		}
		if( requestY != 0 ) {
			yScale=option.outHeight / requestY+1;
		}

		// Decoded pixels are still unrotated, so for quarter turns each request is matched with
		// the other side: width 4000 against requestX 1000 sets yScale 5, and height 3000 against
		// requestY 1000 sets xScale 4.
		if( rotate ==90 || rotate ==270 ){
			if( requestX != 0){
				yScale=option.outWidth /requestX+1;
			}
			if( requestY != 0 ) {
				xScale=option.outHeight / requestY+1;
			}
		}

		switch (type) {

			case NO_COMPRESS:
				option.inSampleSize = 1;
				break;
			case WIDTH:
				option.inSampleSize = xScale;
				break;
			case HEIGHT:
				option.inSampleSize = yScale;
				break;
			case HIGH_COMPRESS:
				option.inSampleSize = Math.max(xScale, yScale);
				break;
			case LOW_COMPRESS:
				option.inSampleSize = Math.min(xScale, yScale);
				break;
		}

		// Undoes the +1 for samples of 2 or more, so 5 becomes 4 and a 4000x3000 image decodes
		// near 1000x750; a 0 from an unset request becomes 1 just below.
		if( option.inSampleSize >= 2 ) {
			option.inSampleSize--;
		}
		if( option.inSampleSize <= 0 ) {
			option.inSampleSize = 1;
		}
		// Raised by one step only: with NO_COMPRESS a 3000-pixel side gives 3000/1 > 2048, so the
		// sample becomes 2 and that side about 1500.
		if( Math.max(option.outWidth,option.outHeight)/option.inSampleSize > _sizeLimit )
		{
			option.inSampleSize++;
		}

		option.inPurgeable=true;
		// RGB_565 stores 2 bytes per pixel and has no alpha channel.
		option.inPreferredConfig=Bitmap.Config.RGB_565;
		// The display density is used only when ResourceHelper has an instance; otherwise the
		// option's density is left as it is.
		if( ResourceHelper.getInstance() != null){
			option.inDensity = ResourceHelper.getInstance().getResource().getDisplayMetrics().densityDpi;
		}
		option.inJustDecodeBounds=false;

	}

	public static Bitmap getBitmap(String path){
		BitmapFactory.Options option= new BitmapFactory.Options();
		return getBitmap(path, option);
	}


	/**
	 * The decode is tried twice, the second time after a GC request, and a second OutOfMemoryError
	 * returns null. The result is then rotated by the file's EXIF angle; with scale 1 and angle 0,
	 * transformImage returns the same bitmap.
	 */
	public static Bitmap getBitmap(String name, BitmapFactory.Options option) {
		try {
			System.gc();
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeFile(name, option);
			}
			catch(OutOfMemoryError e){
				FirebaseCrash.report(e);
				System.gc();
				e.printStackTrace();
				try {
					bitmap = BitmapFactory.decodeFile(name, option);
				}
				catch(OutOfMemoryError e2){
					FirebaseCrash.report(e);
					e2.printStackTrace();
					return null;
				}
			}
			int rotate = getRotationDegrees( name );
			bitmap = transformImage( bitmap,1,rotate);
			return bitmap;
		}
		catch(Exception e){
			FirebaseCrash.report(e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fills option from the file's bounds and EXIF rotation before decoding, so x and y describe
	 * the upright image.
	 */
	public static Bitmap getBitmap(String filename, int x, int y, COMPRESS_TYPE type){
		BitmapFactory.Options option= new BitmapFactory.Options();
		setOptionsForFile(option, filename, x, y, type);

		return getBitmap(filename, option);
	}

	public static Bitmap getBitmap(Context context, int id){
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/**
	 * Decodes the buffered bytes with the options filled by getByteArrayOutputStream; no EXIF
	 * rotation is applied on this path.
	 */
	public static Bitmap getBitmap( ByteArrayOutputStream bos, BitmapFactory.Options option){
		if( bos==null || option == null ){
			MyLog.e(new Throwable(), "bos or option is null");
			return null;
		}
		System.gc();
		Bitmap bitmap = BitmapFactory.decodeByteArray(
			bos.toByteArray(), 0, bos.size(), option);
		try {
			bos.close();
			return bitmap;
		} catch (IOException e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap getBitmap(InputStream is, int x, int y, COMPRESS_TYPE type){
		BitmapFactory.Options option= new BitmapFactory.Options();

		// Must run before getBitmap, because it both buffers the stream and fills option; a null
		// stream yields a null bos, which getBitmap turns into null.
		ByteArrayOutputStream bos = getByteArrayOutputStream(is, option, x, y, type);
		return getBitmap(bos, option);
	}

	/**
	 * Returns 0 when the EXIF data cannot be read and for orientations other than the four listed,
	 * such as mirrored ones.
	 */
	public static int getRotationDegrees(String filename){
		int rotate = 0;
		ExifInterface exifInterface;

		try {
			exifInterface = new ExifInterface(filename);
		} catch (Exception e) {
			return 0;
		}
		int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
		switch( orientation){
			case ExifInterface.ORIENTATION_NORMAL:
				rotate = 0;
				break;

			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
		}
		return rotate;

	}
	/**
	 * Scales to exactly x by y without keeping the aspect ratio: 200x100 to 100x100 uses factors
	 * 0.5 and 1.0. A zero target or a zero-sized bitmap returns the input unchanged.
	 */
	public static Bitmap resizeImage( Bitmap bitmap, int x, int y )
	{
		if( bitmap == null || x == 0 || y == 0)
		{
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if( w == 0 || h == 0 )
		{
			return bitmap;
		}

		float scaleWidth = (float)x / (float)w;
		float scaleHeight = (float)y / (float)h;
		return transformImage(bitmap, scaleWidth, scaleHeight, 0);
	}


	public static Bitmap transformImage( Bitmap bitmap, float scaleWidth, float scaleHeight, int angle ){
		if( bitmap == null )
		{
			return null;
		}
		// The identity case returns the same object, so nothing is recycled.
		if(  angle == 0 && scaleWidth == 1 && scaleHeight == 1 )
		{
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.postRotate(angle);

		try {
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap,0,0,
					bitmap.getWidth(),bitmap.getHeight(),matrix,false);
			// createBitmap can return the source itself, which must stay alive; otherwise the
			// source is recycled, and the caller's old reference becomes unusable.
			if( resizedBitmap != bitmap ){
				bitmap.recycle();

			}
			return resizedBitmap;
		}catch(OutOfMemoryError e){
			FirebaseCrash.report(e);

			System.gc();
			e.printStackTrace();
			try {
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap,0,0,
						bitmap.getWidth(),bitmap.getHeight(),matrix,false);
				if( resizedBitmap != bitmap ){
					bitmap.recycle();
				}
				return resizedBitmap;
			}catch(OutOfMemoryError e2){
				FirebaseCrash.report(e2);
				e2.printStackTrace();
				// After a second OutOfMemoryError the input is returned unchanged, so callers
				// cannot tell from the result whether the transform happened.
				return bitmap;
			}
		}catch(Exception e){
			FirebaseCrash.report(e);

			return bitmap;
		}
	}


	public static Bitmap transformImage( Bitmap bitmap, float scale, int angle ){
		return transformImage( bitmap, scale, scale, angle );
	}

	/**
	 * Same two-attempt pattern and recycling rule as transformImage, but with rotation only; an
	 * angle of 0 returns the input.
	 */
	public static Bitmap rotateImage( Bitmap bitmap, int angle ){
		if( bitmap == null || angle == 0)
		{
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(angle);

		try {
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap,0,0,
					bitmap.getWidth(),bitmap.getHeight(),matrix,false);
			if( resizedBitmap != bitmap ){
				bitmap.recycle();

			}
			return resizedBitmap;
		}catch(OutOfMemoryError e){
			FirebaseCrash.report(e);
			System.gc();
			e.printStackTrace();
			try {
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap,0,0,
						bitmap.getWidth(),bitmap.getHeight(),matrix,false);
				if( resizedBitmap != bitmap ){
					bitmap.recycle();
				}
				return resizedBitmap;
			}catch(OutOfMemoryError e2){
				FirebaseCrash.report(e2);
				e2.printStackTrace();
				return bitmap;
			}
		}catch(Exception e){
			FirebaseCrash.report(e);
			return bitmap;
		}
	}

	public static void setRotationDegree( String filename, int rotationDegree ){
		ExifInterface exif = null;

		try{
			exif = new ExifInterface(filename);

			// Wraps only once, so -90 becomes 270; angles that are not then 90, 180 or 270, such
			// as 450, are written as "1".
			if( rotationDegree < 0 ){
				rotationDegree += 360;
			}
			// EXIF orientation codes matching getRotationDegrees: "1" normal, "6" 90, "3" 180, "8"
			// 270.
			String degreeString = "1";
			switch ( rotationDegree ){
				case 90:
					degreeString = "6";
					break;
				case 180:
					degreeString = "3";
					break;
				case 270:
					degreeString = "8";
					break;
			}

			exif.setAttribute(ExifInterface.TAG_ORIENTATION, degreeString);

			// Rewrites the file's EXIF data; any failure is printed and otherwise ignored.
			exif.saveAttributes();
		}catch(Exception e){
			e.printStackTrace();

		}
	}

}
