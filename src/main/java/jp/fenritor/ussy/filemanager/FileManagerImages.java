/*
 * Builds a browsable list of the image files that sit in the same folder as a chosen file. setFile
 * lists the parent folder, sorts it with CommonUtil.FileComparator, and keeps non-directory
 * entries whose whole name matches an extension pattern, ignoring case. It records the list
 * position of the chosen file as the start index. The manager becomes valid only when at least one
 * image was kept. getFile then returns paths by index with a bounds check, and deleteFile removes
 * a file from disk and from the list.
 */
package jp.fenritor.ussy.filemanager;

import android.content.Context;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;

public class FileManagerImages extends FileManagerBase {
  private final String TAG = "MyImageFileManager";
  private List<File> _fileList;
  /**
   * These are used with matches(), so the whole name must fit, ignoring case; for example,
   * "Photo.JPG" matches the first pattern.
   */
  private final List<String> _FILE_FILTERS = Arrays.asList(new String[]{".*.jpg", ".*.jpeg", ".*.png", ".*.bmp", ".*.gif", ".*.drill"});
  private int _startIndex = 0;

  public FileManagerImages() {
    _fileType = FileType.IMAGE;
    _managerType = ManagerType.IMAGE;
  }

  @Override
  public boolean setFile(Context context, String fileName) {
    // 初期化
    _context = context;
    _fileName = fileName;
    boolean succeess = false;

    // An empty path returns before the list is touched, so the previous list and _isValid remain,
    // even though _fileName is already "".
    if(fileName.equals("")) return false;
    if(_fileList == null) {
      _fileList = new ArrayList<File>();
    }else{
      _fileList.clear();
    }

    File f = new File(fileName);

    if(!f.exists()) {
      MyLog.e(new Throwable(), "File is invalid. path = " + fileName);
      return false;
    }

    try {
      // A path with no parent gives null here, and File(String) then throws NullPointerException.
      // The generic catch reports it, and setFile returns false.
      File fdir = new File(f.getParent());

      File[] files = fdir.listFiles(); 
      if (files != null) {
        Arrays.sort(files, new CommonUtil.FileComparator());
        for (File chkF : files) {
          // The current list size is taken before the file is added, which is the position the
          // file gets if it passes the filter. For example, with [a.jpg, notes.txt, b.png] and
          // b.png chosen, the start index is 1.
          if (chkF.getPath().equals(f.getPath())) {
            _startIndex = _fileList.size();
          }
          if (!chkF.isDirectory()) {
            boolean isValid = false;
            // An empty filter list would accept every file.
            if(_FILE_FILTERS.size() > 0) {
              for(String fileFilter : _FILE_FILTERS) {
                Pattern pattern = Pattern.compile(fileFilter, Pattern.CASE_INSENSITIVE);
                isValid = pattern.matcher(chkF.getName()).matches();
                if(isValid) break;
              }
            } else {
              isValid = true;
            }
            if(isValid) {
              _fileList.add(chkF);
              succeess = true;
            }
          }
        }
      }
    } catch (SecurityException e) {
      FirebaseCrash.report(e);
      MyLog.d("FileListDialog", e.getMessage());
    } catch (Exception e) {
      FirebaseCrash.report(e);
      MyLog.d("FileListDialog", e.getMessage());
    }
    
    // The result is true if any image was added, even if an exception stopped the loop partway
    // through.
    _isValid = succeess;
    return succeess;
  }

  @Override
  public int getFileNum() {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return 0;}
    return _fileList.size();
  }

  @Override
  public String getFilePathAt(int index) {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return "";}
    return getFile(index);
  }

  // 指定したIndexのファイルパスを返します
  @Override
  public String getFile(int index) {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return "";}
    
    MyLog.v(TAG, "getFile " + index);

    // 無効なIndexは調べても無駄
    if(!checkIndexRange(index)) return "";

    String fileName = _fileList.get(index).getPath();
    MyLog.d(TAG, "success fileName = " + fileName);
    
    return fileName;
  }

  @Override
  public int getStartIndex() {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return 0;}
    
    MyLog.d(TAG, "Start index = " + _startIndex);
    return _startIndex; 
  }
  
  // 指定したIndexが有効範囲内かどうかを返します
  private boolean checkIndexRange(int index) {
    if(index < 0 || index >= _fileList.size()) {
      MyLog.w(TAG, "Index range is invalid " + index);
      return false;
    }
    return true;
  }

  @Override
  public boolean deleteFile(String filePath) {
    // The list entry is dropped only after the disk delete succeeds, so getFileNum shrinks by one.
    // The loop breaks right after remove, which avoids a ConcurrentModificationException from
    // continuing the iteration.
    if(super.deleteFile(filePath)){
      for(File file : _fileList) {
        if(file.getPath().equals(filePath)) {
          _fileList.remove(file);
          break;
        }
      }
      MyLog.i(new Throwable(), filePath + " has deleted");
      return true;
    }
    return false;
  }
}
