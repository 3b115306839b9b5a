/*
 * Packs a note file, its image and its attached files into one flat zip archive, and unpacks such
 * an archive into a target directory. createBackupFile builds the list of files and hands it to
 * encode, which walks directories recursively and streams each file into one entry through a
 * shared 1 KB buffer. decodeBackupFile walks the archive's entries and skips any whose canonical
 * path leaves the base folder. It recreates directory entries, copies file entries, and returns
 * the path of the first extracted file whose name ends in neither ".mrkr" nor ".note".
 */
package jp.fenritor.ussy.helpers;

import android.annotation.SuppressLint;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BackupHelper {

	public static final String BACKUP_EXTENSION=".backup.zip";

	/**
	 * Copy buffer shared by every encode call; each read fills up to 1024 bytes, which are then
	 * written to the current entry.
	 */
	static byte[] buf = new byte[1024];
	/**
	 * Without an image file name no archive is built and the note file itself is returned.
	 * Otherwise the note, its image and the attachments are zipped into existFolder. A failure
	 * while writing, such as a missing attachment, is reported, the partly written archive is
	 * deleted and null is returned. Only opening the output file throws.
	 */
	public static File createBackupFile( final File existFolder, final String noteFileName, final String noteImageFileName, final List<String> attachedFileList ) throws FileNotFoundException {
		File backupFile;
		if( noteImageFileName.isEmpty() ){
			backupFile = new File(noteFileName);
		}
		else{
			File noteFile = new File(noteFileName);
			File noteImageFile = new File(noteImageFileName);
			ZipOutputStream out = null;
			List<File> exportFileList = new ArrayList<>();

			exportFileList.add(noteFile);
			exportFileList.add(noteImageFile);

			for (String filename : attachedFileList) {
				exportFileList.add( new File(  filename ));
			}

			// The archive is named after the note file only, so "a.note" gives
			// "a.note.backup.zip", and an earlier backup of the same note in existFolder is
			// overwritten.
			backupFile = new File(existFolder + "/" + noteFile.getName() + BACKUP_EXTENSION);

			// Once this succeeds, the finally block below closes the stream whether or not encode
			// fails.
			out = new ZipOutputStream(new FileOutputStream(backupFile));

			try {
				// Entries are stored by bare file name (keepRelativePath false), so two inputs
				// with the same name in different folders get the same entry name; ZipOutputStream
				// then throws on the second, which lands in the catch.
				encode(out, exportFileList.toArray(new File[0]), false);
			}catch (Exception e){
				FirebaseCrash.report(e);
				e.printStackTrace();
				backupFile.delete();
				backupFile = null;
			}
			finally{
				try{
					out.close();
				}
				catch(IOException e){
					FirebaseCrash.report(e);
					e.printStackTrace();
				}
			}
		}
		return backupFile;
	}

	@SuppressLint("NewApi")
	private static void encode( final ZipOutputStream out, final File[] files, boolean keepRelativePath) throws Exception {
		for (File file : files) {
			if (file.isDirectory()) {

				if( keepRelativePath ) {
					encode(out, file.listFiles(), true);
				}else{
					encode(out, file.listFiles(), false);
				}
			} else {
				if(keepRelativePath) {
					out.putNextEntry(new ZipEntry(file.getPath().replace('\\','/')));
				}else{
					out.putNextEntry(new ZipEntry(file.getName()));
				}
				// try-with-resources closes the input even when a write throws; the open entry is
				// closed by the next putNextEntry or by closing the stream.
				try( InputStream in = new BufferedInputStream(new FileInputStream(file))){
					int len = -1;
					// read returns -1 only at end of file, so the loop copies every byte of the
					// file.
					while ((len = in.read(buf)) >= 0) {
						out.write(buf, 0, len);
					}
				}
			}
		}
	}

	/**
	 * Errors are reported and swallowed, so a partial extraction can leave some files written. The
	 * return value is "" when no qualifying file was written before a failure or the end of the
	 * archive.
	 */
	public static String decodeBackupFile( final String backupFilePath, String targetDirectory, boolean createSubFolder ){

		String returnFileName = "";

		File zipFile = new File( backupFilePath );

		// Folder name is the archive name up to its last dot, so "a.note.backup.zip" gives
		// "a.note.backup"; this name is also used for the subfolder under targetDirectory.
		File targetFolder = new File(zipFile.getParent(), zipFile.getName().substring(0, zipFile.getName().lastIndexOf(".") ));

		if( createSubFolder ){
			// mkdir also returns false when the folder already exists; extraction goes on either
			// way, because the writes below create missing parents.
			boolean result = targetFolder.mkdir();
			if( result == false ) {
				System.out.println("Couldn't create directory because directory with the same name exists.: " + targetFolder);
			}
		}
		ZipFile zip = null;
		try {
			zip = new ZipFile( backupFilePath );

			Enumeration<? extends ZipEntry> zipEntries = zip.entries();

			while( zipEntries.hasMoreElements() ){

				ZipEntry entry = zipEntries.nextElement();

				File targetFolderEntry;
				File destFile;
				File entryBaseFolder;

				if( createSubFolder){
					//サブフォルダ生成するときはターゲットを変える
					entryBaseFolder = new File(new File(targetDirectory).getAbsolutePath() + "/" + targetFolder.getName());
					targetFolderEntry = new File( entryBaseFolder,entry.getName());
				}
				else{
					//サブフォルダ生成しないときはそのまま
					entryBaseFolder = new File(new File(targetDirectory).getAbsolutePath());
					targetFolderEntry = new File( entryBaseFolder,entry.getName());
				}

				// Canonical paths resolve ".." and symbolic links, so an entry such as "../x"
				// resolves outside entryBaseFolder and is skipped without being written.
				if( !isInsideFolder(entryBaseFolder, targetFolderEntry) ){
					continue;
				}

				if( entry.isDirectory()){
					//Assume directories are stored parents first then children.
					targetFolderEntry.mkdir();
					continue;
				}

				// Only the first qualifying file in archive order is kept; in a backup from
				// createBackupFile the image entry comes right after the note entry and before the
				// attachments.
				if( targetFolderEntry.getName().endsWith(".mrkr") == false &&
						targetFolderEntry.getName().endsWith(".note") == false &&
						returnFileName.isEmpty() ) {
					returnFileName = targetFolderEntry.getAbsolutePath();

				}



				BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));

				int count;
				byte[] data = new byte[1024];


				destFile = targetFolderEntry;

				// Entries can arrive without their own directory entries, so parent folders are
				// made here before the file is opened.
				if (!destFile.getParentFile().exists()) {
					destFile.getParentFile().mkdirs();
				}

				BufferedOutputStream dest = new BufferedOutputStream(
						new FileOutputStream(destFile));

				while( (count = is.read(data)) != -1 ){
					dest.write(data, 0, count);
				}

				// Closing dest flushes its buffer; a failure is only reported, and the loop goes
				// on with the next entry.
				try {
					dest.close();
				} catch (Exception e) {
					FirebaseCrash.report(e);
				}

				try {
					is.close();
				}catch (Exception e){
					FirebaseCrash.report(e);
				}
			}

		} catch (Exception ex) {
			FirebaseCrash.report(ex);
			System.out.println(ex.toString());
		}finally {
			if (zip != null) {
				try {
					zip.close();
				}catch(Exception e){
					FirebaseCrash.report(e);
				}
			}
		}

		return returnFileName;

	}

	/**
	 * Equal paths count as inside; otherwise a separator is appended before the prefix test, so
	 * "/data/notes2/x" is not treated as inside "/data/notes".
	 */
	private static boolean isInsideFolder( final File folder, final File file ) throws IOException {
		String basePath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}



}
