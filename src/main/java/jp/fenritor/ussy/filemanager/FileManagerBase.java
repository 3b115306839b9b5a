/*
 * Holds the state and default behaviour shared by managers that expose an ordered list of image
 * files from some source. Each subclass constructor sets _fileType and _managerType, and each
 * subclass setFile sets _context and _fileName and decides _isValid. Most getters check _isValid
 * first and return an empty or zero result while it is false. The index methods default to a
 * single-file view. getFilePaths and getFileNameAt are written on top of overridable methods, so
 * subclass overrides flow through them. A subclass may set _outDir as a temporary directory;
 * deleteOutDir removes it, and finalize also calls deleteOutDir.
 */
package jp.fenritor.ussy.filemanager;

import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import jp.fenritor.ussy.common.MyLog;

public class FileManagerBase{
  public enum ItemType {
    ITEM_TYPE_FILE,
    ITEM_TYPE_FOLDER,
    ITEM_TYPE_INVALID
  }
  
  public enum ManagerType {
    ZIP,
    RAR,
    PDF,
    IMAGE,
    TAGS
  }

  public enum FileType {
    ZIP,
    RAR,
    PDF,
    IMAGE,
    ASSETS
  }

  protected ManagerType _managerType;
  protected FileType _fileType;
  /**
   * Temporary directory for extracted copies. It stays null in managers that never extract, and
   * then deleteOutDir does nothing.
   */
  protected File _outDir = null;
  protected String _fileName = "";
  /**
   * Set only by subclass setFile implementations and reset by clearFilePath. It gates nearly every
   * getter.
   */
  protected boolean _isValid = false;
  protected Context _context;

  @Override
  protected void finalize() throws Throwable {
    // super.finalize runs first, so if it throws, the temporary directory is not removed here.
    super.finalize();
    deleteOutDir();
  }
  
  // ファイルパスをクリアします
  public void clearFilePath() {
    // Only the flag and the name are reset; subclass lists are left as they are but become
    // unreachable through the guarded getters.
    _isValid = false;
    _fileName = "";
  }
  
  // ファイルパスを取得します
  public String getFilePath() {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return "";}
    return _fileName;
  }

  // ファイル名を取得します
  public String getFileName() {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return "";}
    // For example, "/sdcard/a/b.jpg" gives "b.jpg". With no slash, lastIndexOf returns -1, so the
    // substring starts at 0 and the whole name is returned.
    return _fileName.substring(_fileName.lastIndexOf("/") + 1);
  }

  // ファイル名を取得します
  public String getFileNameAt(int index) {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return "";}
    String fileName = getFilePathAt(index);
    // This goes through the overridable getFilePathAt, so a subclass's per-index paths are trimmed
    // to their last segment in the same way.
    return fileName.substring(fileName.lastIndexOf("/") + 1);
  }

  // 指定したindexのファイル名を取得します。単一のファイルの場合はgetFilePath()と同じです
  public String getFilePathAt(int index) {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return "";}
    return _fileName;
  }
  
  // ファイルリスト等の内容物のパス一覧を取得します
  public Set<String> getFilePaths() {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return new HashSet<String>();}
    Set<String> paths = new HashSet<String>();
    // getFileNum is evaluated again on each pass. With the base default of 0, the set stays empty.
    // Equal paths collapse into one element.
    for(int i = 0; i < getFileNum(); i++) {
      paths.add(getFilePathAt(i));
    }
    return paths;
  }
  
  // 直上の親ディレクトリを取得します
  // 親ディレクトリがない場合は空文字を返します
  public String getParentDir() {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return "";}
    int lastSlashIndex = _fileName.lastIndexOf("/");
    // The check is "> 0" rather than ">= 0", so a slash only at position 0 counts as no parent.
    // For example, "/sdcard/x.jpg" gives "/sdcard", while "/x.jpg" gives "".
    if(lastSlashIndex > 0) {
      return _fileName.substring(0, lastSlashIndex);
    }
    return "";
  }

  // このオブジェクトが有効かどうかを返します
  public boolean isValid() {
    return _isValid;
  }

  // このオブジェクトの示すファイルが実在しているかどうかを返します
  public boolean isFileExist() {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return false;}
    if(_fileName.isEmpty()) return false;
    // _fileName is treated as a filesystem path, so names that only exist as assets or archive
    // entries report false.
    return (new File(_fileName).exists());
  }
  
  // 一時ディレクトリを削除します。
  // 一時ディレクトリを利用しないManagerの場合は何もしません。
  // 内部的にはfinalize()のタイミングで呼び出されますが、即座に削除したい場合は
  // 任意のタイミングで呼び出しも可能です。
  public boolean deleteOutDir() {
    if(_outDir == null) {MyLog.v(new Throwable(), "outDir = null"); return false;}
    if(!_outDir.exists()) {
      MyLog.v(new Throwable(), "outDir isn't exist ");
      return false;
    }
    if(!_outDir.isDirectory()) {
      MyLog.v(new Throwable(), "outDir isn't directry ");
      return false;
    }
    // Only the direct children are deleted. If any child cannot be removed, such as a non-empty
    // subdirectory, the final directory delete fails and false is returned.
    File[] files = _outDir.listFiles();
    for (int i = 0; i < files.length; i++) {
      files[i].delete();
    }	    
    return _outDir.delete();
  }

  // 指定のインデックスファイルの角度を返します
  public int getRotationDegrees(int index) {
    ExifInterface exif;
    try {
      // getFile must yield a readable file path for the index. Otherwise the constructor's
      // IOException makes the result 0.
      exif = new ExifInterface(getFile(index));
    } catch (IOException e) {
      return 0;
    }

    // 回転は無さそう
    int rotateDegrees = 0; 

    // 画像の方向を取得
    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    // Only the three pure rotations map to degrees. Mirrored, transposed or unknown orientation
    // values leave 0.
    switch (orientation) {
    case ExifInterface.ORIENTATION_NORMAL:
      break;
    case ExifInterface.ORIENTATION_ROTATE_90:
      rotateDegrees = 90;
      break;
    case ExifInterface.ORIENTATION_ROTATE_180:
      rotateDegrees = 180;
      break;
    case ExifInterface.ORIENTATION_ROTATE_270:
      rotateDegrees = 270;
      break;
    }

    return rotateDegrees;
  }

  // ファイルの種類を取得します
  public FileType getFileType() {
    return _fileType;
  }

  // マネージャーの種類を取得します
  public ManagerType getManagerType() {
    return _managerType;
  }

  // ファイル種別の文字列を取得します
  public String getFileTypeStr() {
    // ASSETS has no string of its own and falls to the default, which returns an empty string.
    switch (_fileType) {
    case IMAGE: return "image";
    case ZIP: return "zip";
    case RAR: return "rar";
    case PDF: return "pdf";
    default: return "";
    }
  }

  public boolean deleteFile(String filePath) {
    File file = new File(filePath);
    // A missing path returns false without attempting deletion; otherwise the result is that of
    // File.delete.
    if(!file.exists()) {
      MyLog.w(new Throwable(), filePath + " isn't exsist");
      return false;
    }
    return file.delete();
  }

  /**
   * The hooks from here on are defaults that report "unsupported" or return empty values.
   * Subclasses override only the ones they implement.
   */
  public boolean canDecodeInputStream(int index) { return false; }
  public boolean canDecodeInputStreamAsync(int index) { return false; }
  public boolean decodeInputStreamAsync(int index, OnPreapareInputStreamListener listener) { return false; }
  /**
   * Receives the stream prepared by an asynchronous decode started through decodeInputStreamAsync.
   */
  public interface OnPreapareInputStreamListener {
    public void onPrepare(InputStream inputStream);
  }
  public boolean setFile(Context context, String filePath) {return false;}
  public boolean setTag(Context context, String tag) {return false;}
  public int getFileNum() {return 0;}
  public String getFile(int index) {return "";}
  public int getStartIndex() {return 0;}
  public InputStream getInputStream(int index) {return null;}
  public String getTag() {return "";}
  


}
