/*
 * Serves the images bundled in the app's "bg" asset folder as an indexed list. setFile caches the
 * asset manager, reads the folder's names on its first call only, and then looks for the requested
 * name; a match sets the start index and makes the manager valid. While it is not valid, the
 * getters return an empty string or zero. getFile returns the bare asset name, and getInputStream
 * opens "bg/<name>" through the cached asset manager.
 */
package jp.fenritor.ussy.filemanager;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.fenritor.ussy.common.MyLog;

public class FileManagerAssets extends FileManagerBase {
  private final String TAG = "MyImageFileManager";
  private AssetManager _assetManager;
  private List<String> _fileList;
  private final String BG_DIR = "bg";
  private final List<String> _FILE_FILTERS = Arrays.asList(new String[]{".*.jpg", ".*.jpeg", ".*.png", ".*.bmp", ".*.gif", ".*.drill"});
  private int _startIndex = 0;

  public FileManagerAssets() {
    _fileType = FileType.ASSETS;
    _managerType = ManagerType.IMAGE;
    _fileList = new ArrayList<String>();
  }

  @Override
  public boolean setFile(Context context, String fileName) {
    _context = context;
    _fileName = fileName.replace("assets://" + BG_DIR + "/", "");

    // The folder is read only once per instance, because _assetManager stays set afterwards. If
    // list() throws, the list stays empty and every setFile call then returns false.
    if(_assetManager == null) {
      _assetManager = _context.getAssets();
      _fileList.clear();
      try {
        String[] files = _assetManager.list(BG_DIR);
        for(int i = 0; i < files.length; i++) {
          _fileList.add(files[i]);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // This is a linear search, so the first equal name wins. For example, the list [a.png, b.png]
    // with "b.png" gives start index 1.
    int i = 0;
    for(String f : _fileList) {
      if(f.equals(_fileName)) {
        _isValid = true;
        _startIndex = i;
        return true;
      }
      i++;
    }
    _isValid = false;
    return false;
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

  @Override
  public String getFile(int index) {
    if(!_isValid) {MyLog.v(new Throwable(), "invalid"); return "";}
    
    // An index at or past the end of the list gives an empty string rather than an exception.
    if(_fileList.size() > index) return _fileList.get(index);
    else return "";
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
  public InputStream getInputStream(int index) {
    try {
      // The path is rebuilt from the same folder the list was read from. An index at or past the
      // end returns null.
      if(index >= _fileList.size()) return null;
      return _assetManager.open(BG_DIR + "/" + _fileList.get(index));
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  @Override
  public boolean canDecodeInputStream(int index) {
    // Every asset is reported as decodable straight from its stream, which overrides the base
    // default of false.
    return true;
  }
  
  @Override
  public boolean deleteFile(String filePath) {
    // Assets belong to the installed app package and cannot be removed at runtime, so this always
    // refuses.
    return false;
  }  
}
