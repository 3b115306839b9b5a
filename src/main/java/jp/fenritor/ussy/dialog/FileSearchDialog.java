/*
 * Shows a folder browser in a selector dialog. The list holds a parent-folder row at position 0,
 * followed by subfolders and matching files. show() turns the requested path into a folder, sorts
 * its entries with FileComparator (folders first, then names ignoring case) and fills both the
 * visible rows and _fileList, which sits one index behind the rows. Row taps and the Up button
 * call show() again to move between folders, while a file tap goes through setSelectedFile() to
 * fill the preview. onClickOk passes the remembered file to the listener and closes the dialog.
 * setFilters must supply a list before show(), because show() reads it for every non-folder entry.
 */
package jp.fenritor.ussy.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.filemanager.FileManagerImages;
import jp.fenritor.ussy.filemanager.FileManagerZip;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.selector.SelectorData;
import jp.fenritor.ussy.selector.SelectorDialog;
import jp.fenritor.ussy.utsuserundesu.R;

public class FileSearchDialog extends SelectorDialog implements AdapterView.OnItemClickListener{
	
	private final String					TAG = "MyFileSelectorActivity";
	/**
	 * Context used to load every drawable and string resource in the rows and the preview.
	 */
	private final Context					_parent;
	private List<File>						_fileList;
	private List<String>					_filters;
	/**
	 * Row position of the highlighted entry, where -1 means none; show() resets it and onItemClick
	 * overwrites it with the tapped row.
	 */
	private int								_selectedPos = -1;
	private onFileSelectorListener			_listener = null;
	/**
	 * When true, a tapped folder is highlighted and previewed like a file instead of being opened.
	 */
	private boolean							_is_directory_select = false;
	/**
	 * Absolute path of the listed folder; the Up button and the parent row compare it with the
	 * external storage root to decide whether they may go higher.
	 */
	private String							_currentPath = "/";
	private boolean							_isSafeMode = false;
	private TextManager						_markerMgr;
	/**
	 * Set only by setSelectedFile and handed to the listener when OK is pressed.
	 */
	private File							_selectedFile;
	
    public FileSearchDialog(Context context) {
		super(context);
		_parent = context;
		_markerMgr = TextManager.getInstance();
	}

	/**
	 * Sets the same field as setOnFileSelectorListener; the two methods are interchangeable.
	 */
	public void setOnFileSelectorDialogListener(onFileSelectorListener listener){
    	_listener = listener;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		MyLog.d(new Throwable());
    	setListOnItemClickListener(this);	//リスト選択
	}
    
    public void setFilters(List<String> filters){
    	_filters = filters;
    }
    
    public void setDirectorySelect(boolean is_directory_select){
    	_is_directory_select = is_directory_select;
    }
    
    public boolean isDirectorySelect(){
    	return _is_directory_select;
    }
    
    public void setSafeMode(boolean isSafeMode){
    	_isSafeMode = isSafeMode;
    }
    
    public String getSelectedFileName(){
    	String name = "";
    	// _selectedPos is a row position; the parent row at 0 shifts each file by one.
    	if( _selectedPos > 0 ){
			name = _fileList.get(_selectedPos - 1).getName();
    	}
    	return name;
    }
	
	public void show(String currentPath, String backDirTitle){
		// Keeps the caller's path unchanged so that, once currentPath has been rewritten to a
		// folder, the entry equal to it can still be preselected; asking for a file such as
		// book.zip opens its folder with book.zip highlighted.
		final String requestedPath = currentPath;
		new TextManager(_parent);
		File dir = new File(currentPath);
		if(dir.exists() == false){
			currentPath = Environment.getExternalStorageDirectory().getPath();	//最後に開いていたディレクトリが無ければルートから開く
			MyLog.d(TAG, "Path = " + currentPath);
		}else if(dir.isFile()){
			File cdir = dir.getParentFile();
			if(cdir == null){
				currentPath = Environment.getExternalStorageDirectory().getPath();	//最後に開いていたディレクトリが無ければルートから開く
			}else{
				currentPath = cdir.getAbsolutePath();
			}
		}
		if(currentPath.isEmpty())currentPath = "/";
		// The title drops the storage root prefix, so with a root of /sdcard the folder
		// /sdcard/Comics is titled /Comics; replaceAll reads that prefix as a regular expression.
		setCurrentPath(currentPath.replaceAll(Environment.getExternalStorageDirectory().toString(), ""));
		_currentPath = currentPath;		
		if(_fileList == null) _fileList = new ArrayList<File>();
		// _fileList is cleared before the directory is read, so it stays empty if listing fails;
		// a row selected in the old listing is forgotten.
		_fileList.clear();
		_selectedPos = -1;
		try{
			File currentDirectory = new File(currentPath);
			File[] files = currentDirectory.listFiles();
			// listFiles gives null for an unreadable folder or a non-folder path; the listener is
			// then told with null and no new rows are added.
			if(files == null){
				if(_listener != null){
					_listener.onClickFileList(null);
				}
				return;
			}
			
			//親ディレクトリ
			SelectorData parentData = new SelectorData();
			parentData.setImage(_parent, R.drawable.se_folder_up);
			parentData.setTitle(_parent, R.string.parent_directory);
			// The parent row is always added first, which is why every row index is the _fileList
			// index plus one.
			clearListItem();
			addListItem(parentData);
			
			boolean bSelected = false;
			Arrays.sort(files, new FileComparator());

			for(File f: files){
		        String title = f.getName();
		        // Dot-prefixed names are hidden, folders as well as files.
		        if(title.startsWith("."))continue;
				SelectorData item = new SelectorData();
				if(f.isDirectory()){
					item.setImage(_parent, R.drawable.se_folder);
					title+="/";
				}else{
					// With an empty filter list every file is listed without an icon. Otherwise
					// each pattern must match the whole name ignoring case, the first match wins,
					// and the icon depends on the exact pattern text, so any other pattern text
					// gets the generic icon.
					if(_filters.size() > 0){
						boolean bFound = false;
						for(String filter: _filters){
							Pattern p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
							Matcher m = p.matcher(title);
							bFound = m.matches();
							if(bFound){
								if(filter.compareTo(".*.zip") == 0){
									item.setImage(_parent, R.drawable.se_zip);
								}else if(filter.compareTo(".*.jpg") == 0){
									item.setImage(_parent, R.drawable.se_jpeg);
								}else if(filter.compareTo(".*.jpeg") == 0){
									item.setImage(_parent, R.drawable.se_jpeg);
								}else if(filter.compareTo(".*.png") == 0){
									item.setImage(_parent, R.drawable.se_png);
								}else if(filter.compareTo(".*.bmp") == 0){
									item.setImage(_parent, R.drawable.se_bmp);
								}else if(filter.compareTo(".*.gif") == 0){
									item.setImage(_parent, R.drawable.se_gif);
								}else{
									item.setImage(_parent, R.drawable.se_other);
								}
								break;
							}
						}
						if(bFound == false){
							continue;
						}
					}
				}
				MyLog.d(TAG, "[" + _fileList.size() + "]" + title);
				_fileList.add(f);
				item.setTitle(title);
				if(requestedPath.equals(f.getAbsolutePath())){
					// Read before addListItem, so it equals this entry's future row; with the
					// parent row and two entries already added, the value is 3.
					_selectedPos = getListSize();
					bSelected = true;
					item.setSelected(true);
				}
				addListItem(item);
			}
			
			MyLog.d(new Throwable());
			showList();
			
			//指定されたパスの項目があれば自動的に選択
			if(bSelected == true){
				// Done after showList so that the selection is applied to rows that are already
				// displayed.
				setSelection(_selectedPos, true);
			}
			MyLog.d(new Throwable());
			
		}catch(SecurityException e){
	        com.google.firebase.crash.FirebaseCrash.report(e);
			MyLog.d("FileSelector", e.getMessage());
		}catch(Exception e){
	        com.google.firebase.crash.FirebaseCrash.report(e);
			MyLog.d("FileSelector", e.getMessage());
		}
	}


    
    public interface onFileSelectorListener
	{
		public void onClickFileList(File f);
	}

    public void setOnFileSelectorListener(onFileSelectorListener listener){
    	_listener = listener;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MyLog.d(new Throwable(), "onClick position = " + position);
		_selectedPos = position;
		String path = "/";
		String title = "/";
		// Taps are ignored, apart from a log line, until a listener has been set and a listing has
		// been built.
		if(_fileList != null && _listener != null){
			if(_fileList.size() < position -1){
				MyLog.e(new Throwable(), " _fileList.size = " + _fileList.size() + " position = " + position);
			}else{
				if(position > 0){
					File f = _fileList.get(position -1);
					// Opening a folder rebuilds the list, so _selectedPos is reset by show() right
					// after being set here.
					if(f.isDirectory() && !isDirectorySelect()){
						path = f.getAbsolutePath();
						title = f.getPath();
						show(path, title);
					}else{
						setHighlight(position, true);
						setSelectedFile(f);
					}
				}else{
                    //最上位選択時の処理
					MyLog.d(TAG, "Tap Parent " + _currentPath);
					String root = Environment.getExternalStorageDirectory().toString();
					// At the external storage root, the parent row does nothing.
					if(_currentPath.equals(root)){
						MyLog.d(TAG, "Top directory");
					}else{
					       File dir= new File(_currentPath);
					       File parentDir = dir.getParentFile(); //親のディレクトリ
				            // With no parent folder, path keeps its "/" default, so show("/")
				            // lists the filesystem root.
				            if(parentDir == null){
				            	//親ディレクトリが無い場合は、もはやルートディレクトリより上に行けない
								MyLog.e(TAG, "Can't open patent of  " + _currentPath);
				            }else{
				            	path = parentDir.getAbsolutePath();
				            	title = parentDir.getPath();
				            }
							MyLog.d(TAG, "Tap Parent :" + path);
							show(path, title);
					}
				}
			}
		}else{
			MyLog.e(new Throwable(), "_fileList or _listener is null ");
		}
	}
	
	/**
	 * Orders folders before files and compares names ignoring case within each group; for example,
	 * b, A.zip and a (where a and b are folders) sort to a, b, A.zip.
	 */
	public class FileComparator implements Comparator<File>{
		@Override
		public int compare(File leftFile, File rightFile) {
			int result = 0;
			if(leftFile.isDirectory()){
				if(rightFile.isDirectory()){
					result = leftFile.getName().compareToIgnoreCase(rightFile.getName());
				}else{
					result = -1;
				}
			}
			else{
				if(rightFile.isDirectory()){
					result = 1;
				}else{
					result = leftFile.getName().compareToIgnoreCase(rightFile.getName());
				}
			}
			return result;
		}
	}
	
	@Override
	protected void onClickOk() {
		MyLog.i(new Throwable(), "OK");
		// When no file has been tapped, OK closes the dialog without notifying the listener.
		if(_selectedFile != null){
			_listener.onClickFileList(_selectedFile);
		}
		cancel();
	}

	@Override
	protected void onClickUp() {
		MyLog.i(new Throwable(), "Up");
		String path = "/";
		String title = "/";
        //最上位選択時の処理
		String root = Environment.getExternalStorageDirectory().toString();
		if(_currentPath.equals(root)){
			MyLog.d(TAG, "Top directory");
		}else{
		       File dir= new File(_currentPath);
		       File parent = dir.getParentFile(); //親のディレクトリ
	            if(parent == null){
	            	//親ディレクトリが無い場合は、もはやルートディレクトリより上に行けない
					MyLog.e(TAG, "Can't open patent of  " + _currentPath);
	            }else{
	            	path = parent.getAbsolutePath();
	            	title = parent.getPath();
	            }
				MyLog.d(TAG, "Tap Parent :" + path);
				show(path, title);
		}
	}
	
	public void setSelectedFile(File f){
		_selectedFile = f;
		String fileName = f.getName();
		setSelectedTitle(fileName);
		
		boolean isImageFile = true;
		try{
			FileInputStream is;
			is = new FileInputStream(f);
			// The size comes from available() on a freshly opened stream and is divided by 1000 in
			// whole numbers, so 999 bytes shows 0KB and 2,500,000 bytes shows 2,500KB with
			// grouping.
			int size = is.available();
			NumberFormat fmt = NumberFormat.getInstance();
	        fmt.setGroupingUsed(true);
	        String file_size="file size:" + fmt.format(size/1000) + "KB";
	        setSelectedInfo1(file_size);
			is.close();
		}catch(Exception e){
	        com.google.firebase.crash.FirebaseCrash.report(e);
			MyLog.d(new Throwable(), e.getMessage());
		}
		FileManagerBase fm = null;
		// .zip in any case goes to the zip manager; every other name is treated as an image.
		if(fileName.toLowerCase(Locale.ENGLISH).endsWith(".zip")){
			fm = new FileManagerZip();
			isImageFile = false;
		}else{
			fm = new FileManagerImages();
		}
		fm.setFile(_parent, f.getAbsolutePath());
		// Images load straight from their path. For a zip, entry 0 is the preview, and a null
		// stream or a refused check in safe mode shows the no_image drawable.
		if(isImageFile){
			setSelectedImage(f.getAbsolutePath());
		}else{
			try{
				boolean bDecode = true;
				if(_isSafeMode){
					bDecode = fm.canDecodeInputStream(0);
				}
				if(bDecode){
					InputStream is = fm.getInputStream(0);
					if(is != null){
						setSelectedImage(is);
					}else{
						setSelectedImage(_parent, R.drawable.no_image);
					}
				}else{
					setSelectedImage(_parent, R.drawable.no_image);
				}
			}catch(Exception e){
		        com.google.firebase.crash.FirebaseCrash.report(e);
				MyLog.d(new Throwable(), e.getMessage());
			}
		}
		// The page count comes from the manager after setFile, for images as well as zips.
		setSelectedInfo2("number of pages:" + fm.getFileNum());
	}

	public void onClick(View v) {
	}
}
