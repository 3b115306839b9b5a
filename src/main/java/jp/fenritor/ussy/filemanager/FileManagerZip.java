/*
 * Presents the image entries of a zip archive as an indexed list. setFile opens the archive,
 * collects non-directory entries whose names contain an image extension, sorts them by name
 * ignoring case, and closes the archive again. getFile extracts an entry to a temporary file in a
 * hidden folder on external storage named after the app, and reuses any copy already there.
 * getInputStream streams the entry directly instead. canDecodeInputStream lets a caller choose
 * between the two paths by entry size. getFilePaths reports only the archive itself, and the start
 * index is always 0.
 */
package jp.fenritor.ussy.filemanager;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.ResourceHelper;

public class FileManagerZip extends FileManagerBase {

  private final String TMP_FILE_EXTENTION = ".tmp";
  private final String TAG = "MyZipManager";
  /**
   * Entries with an uncompressed size up to 2,000,000 bytes count as decodable from a stream.
   * Since ZipEntry.getSize returns -1 when the size is unknown, such entries also pass.
   */
  private final long DECODEDABLE_MAX_SIZE = 2000000;
  /**
   * This placeholder is replaced in setFile by a dot followed by the app name.
   */
  private String _strTmpDir = TMP_FILE_EXTENTION;
  private final List<String> FILE_FILTERS = Arrays.asList(new String[]{".*.jpg", ".*.jpeg", ".*.png", ".*.bmp", ".*.gif"});
  /**
   * Rebuilt on each successful setFile. Every index-based method reads its entries by position
   * here.
   */
  ArrayList<ZipEntry> _list;
  
  public FileManagerZip() {
    _list = new ArrayList<ZipEntry>();
    _fileType = FileType.ZIP;
    _managerType = ManagerType.ZIP;
  }
  
  @Override
  public Set<String> getFilePaths() {
    // Unlike the base, this gives one path for the whole archive rather than per-entry paths, and
    // it does not check _isValid.
    Set<String> paths = new HashSet<String>();
    paths.add(_fileName);
    return paths;
  }

  @Override
  public boolean setFile(Context context, String filePath) {
    // 指定されたパスが空かどうか
    if(filePath.equals("")) return false;
    // フィールドを設定
    _context = context;
    _fileName = filePath;
    // The leading dot makes the folder hidden; for example, app name "Viewer" gives ".Viewer".
    _strTmpDir = "." + ResourceHelper.getAppName(_context);
    boolean succeess = false;
    
    try {
      File file = new File(filePath);
      if(!file.exists()) {
        MyLog.e(TAG, "file path is invalid");
        return false;
      }

      // A file that is not a zip archive makes this throw ZipException, an IOException, so setFile
      // returns false.
      ZipFile zip = new ZipFile(filePath);
      
      // ZIP内のエントリに画像じゃないエントリがいる前提なので
      // 表示用の ZipEntry リストを再作成
      Enumeration<? extends ZipEntry> enu = zip.entries();
      _list.clear();
      while(enu.hasMoreElements()) {
        ZipEntry ze = enu.nextElement();
        if(ze.isDirectory()) continue;

        for(String fileFilter : FILE_FILTERS) {
          Pattern pattern = Pattern.compile(fileFilter, Pattern.CASE_INSENSITIVE);
          Matcher matcher = pattern.matcher(ze.getName());
          // find() needs the pattern to occur anywhere in the name, so an entry path like
          // "pics/a.PNG" matches through the case-insensitive flag.
          if(matcher.find()) {
            _list.add(ze);
            break;
          }
        }
      }
      // The archive is closed right after listing. Later calls reopen it from _fileName and look
      // up entries using these stored ZipEntry objects.
      zip.close();

      // リスト化したZipEntryデータをソート
      Collections.sort(_list, new ZipEntryComparator());
      
      succeess = true;
    } catch (IOException e) {
      FirebaseCrash.report(e);
      e.printStackTrace();
    }
    _isValid = succeess;
    return succeess;
  }

  @Override
  public int getFileNum() {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return 0;}
    
    return _list.size();
  }

  @Override
  public String getFile(int index) {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return "";}
    
    MyLog.v(TAG, "getFile " + index);
    
    // 無効なIndexは調べても無駄
    if(!checkIndexRange(index)) return "";
    
    String fileName = "";
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;
    ZipFile zip = null;
    File outFile = null;
    
    // 一時ディレクトリが作られていなかったら作成する
    if(_outDir == null) _outDir = new File(Environment.getExternalStorageDirectory(), _strTmpDir);

    try {

      if(!(index >= 0 && index < _list.size())) {
        MyLog.e(TAG, "index is larger than " + _list.size());
        return "";
      }

      ZipEntry ze = _list.get(index);
      
      // 出力ファイルのオブジェクトを取得
      // ファイル名に特殊文字列が使われていると不正なファイルパスを生成してしまうので変更する
      outFile = new File(_outDir, _fileName.replaceAll("/", "_").replaceAll("\\.", "_")  + index + TMP_FILE_EXTENTION);
      MyLog.d(TAG, "File name is  " + outFile.getName());
      if(ze.isDirectory()) return "";

      // 出力先フォルダがなければ作っておく
      if(!_outDir.exists() && !_outDir.mkdir()) {
        return "";
      }

      // ziファイルのコピーが既にあれば、それを使う（使いまわし）
      if(outFile.exists()) {
        MyLog.d(TAG, "File is exists  " + outFile.getPath());
        return _outDir + "/" + outFile.getName();
      }

      zip = new ZipFile(_fileName);
      InputStream inputstream = zip.getInputStream(ze);
      bis = new BufferedInputStream(inputstream);
      MyLog.v(TAG, "InputStream success");
      
      bos = new BufferedOutputStream(new FileOutputStream(outFile));
      MyLog.v(TAG, "OutputStream success");
      
      int data;
      // The entry is copied one byte at a time; the buffered streams keep the disk and inflater
      // calls batched.
      while ((data = bis.read()) != -1) {
        bos.write(data);
      }

      MyLog.v(TAG, "Write success");
      bos.flush();
      MyLog.v(TAG, "Flush success");
      
      // The result is set only after the flush succeeds, so any exception leaves it empty. That
      // empty result is what triggers removal of the partial copy in finally.
      fileName = _outDir + "/" + outFile.getName();
      
    } catch (ZipException e) {
      FirebaseCrash.report(e);
      MyLog.e(TAG, "ZipException is occured!!!");
      e.printStackTrace();
    } catch (IOException e) {
      FirebaseCrash.report(e);
      MyLog.e(TAG, "IOException is occured!!!");
      e.printStackTrace();
    } finally {
      try {
        if(bis != null) bis.close();
        if(bos != null) bos.close();
        if(zip != null) zip.close();
      } catch (IOException e) {
        FirebaseCrash.report(e);
        MyLog.e(TAG, "Closeing is failed!!!");
        e.printStackTrace();
      }
      // A copy cut short is removed, so a later call extracts the entry again.
      if(bos != null && fileName.equals("")) outFile.delete();
    }

    MyLog.d(TAG, "success fileName = " + fileName);
    return fileName;
  }

  @Override
  public InputStream getInputStream(int index) {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return null;}
    
    if(!checkIndexRange(index)) return null;

    ZipFile zip = null;
    try {
      // The returned stream reads through this ZipFile, which stays open while the caller reads
      // and is closed when the caller closes the stream.
      zip = new ZipFile(_fileName);
      ZipEntry ze = _list.get(index);
      if(ze.isDirectory()) return null;

      final ZipFile openZip = zip;
      // The wrapper passes all reads through and adds the archive close to close().
      return new FilterInputStream(zip.getInputStream(ze)) {
        @Override
        public void close() throws IOException {
          super.close();
          openZip.close();
        }
      };
    } catch (ZipException e) {
      FirebaseCrash.report(e);
      MyLog.e(TAG, "ZipException is occured!!!");
      // Both failure paths show a toast with the index and return null.
      Toast.makeText(_context, "ZipException is occured!!! at " + index, Toast.LENGTH_LONG).show();
      e.printStackTrace();
    } catch (IOException e) {
      FirebaseCrash.report(e);
      MyLog.e(TAG, "IOException is occured!!!");
      Toast.makeText(_context, "IOException is occured!!! at " + index, Toast.LENGTH_LONG).show();
      e.printStackTrace();
    }
    
    return null;
  }
  
  @Override
  public boolean canDecodeInputStream(int index) {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return false;}
    
    if(!checkIndexRange(index)) return false;
    // The size is taken from the entry recorded during setFile, without reopening the archive.
    long size = _list.get(index).getSize();
    MyLog.d(TAG, "index = " + index + " size = " + size);
    return size <= DECODEDABLE_MAX_SIZE;
  }
  
  // 指定したIndexが有効範囲内かどうかを返します
  private boolean checkIndexRange(int index) {
    if(index < 0 || index >= _list.size()) {
      MyLog.w(TAG, "Index range is invalid " + index);
      return false;
    }
    return true;
  }
  
  @Override
  public int getStartIndex() {
    // An archive always opens at its first sorted entry.
    return 0;
  }
  
  protected class ZipEntryComparator implements Comparator<ZipEntry> {

    public int compare(ZipEntry entry1, ZipEntry entry2) {
      // For example, "B.jpg" and "a.jpg" sort as a.jpg first, because case is ignored.
      return entry1.getName().compareToIgnoreCase(entry2.getName());
    }
  }
}
