/*
 * Presents a browsable directory listing inside a SelectorDialog and reports the user's choice of
 * a file, a save path or a directory through two listener interfaces. show(path) is the central
 * step: it resolves the path to a directory, rebuilds the list rows and _fileList side by side,
 * and is called again after each navigation, rename, delete or folder creation to refresh the
 * view. When a listing succeeds, row 0 is the parent-directory row and rows 1 to n map to
 * _fileList entries 0 to n-1; directory mode adds one more row after them for choosing the current
 * folder. Click handlers either navigate, fill the selection panel through setSelectedFile, or
 * hand the result to a listener in onClickOk according to the select mode, and then close the
 * dialog. Long presses open edit and delete menus that rename or remove entries, for files
 * together with their companion .mrkr file.
 */
package jp.fenritor.ussy.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.filemanager.FileManagerImages;
import jp.fenritor.ussy.filemanager.FileManagerZip;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.selector.SelectorData;
import jp.fenritor.ussy.selector.SelectorDialog;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * Handles both short and long item clicks itself; the toolbar buttons arrive through the onClick*
 * overrides of SelectorDialog.
 */
public class FileSelectorDialog extends SelectorDialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final String TAG = "MyFileSelectorActivity";
    /**
     * Context used for every resource lookup, toast and child AlertDialog built here.
     */
    private final Context _parent;
    /**
     * Holds only the entries that became rows, in row order, so row position p maps to index p - 1
     * because of the parent row at position 0.
     */
    private List<File> _fileList;
    /**
     * Regular expressions matched against the whole file name ignoring case; an empty list shows
     * every file. Not consulted for files in directory mode, since those are skipped first.
     */
    private List<String> _filters;
    private File _selectedFile;
    /**
     * Row position of the highlighted entry, or -1 when nothing in the current listing is
     * selected.
     */
    private int _selectedPos = -1;
    private onFileSelectorListener _fileListener = null;
    private DirSelectorListener _dirListener = null;
    /**
     * When true, tapping a directory row selects it like a file instead of opening it.
     */
    private boolean _isDirectorySelect = false;
    /**
     * Raw filesystem path of the listed directory; rename, delete, save and new-folder paths are
     * all built by appending "/" and a name to it.
     */
    private String _currentPath = "/";
    /**
     * When true, files are left out of the listing and a "select this folder" row is appended
     * after the directories.
     */
    private boolean _isDirectoryMode = false;
    private boolean _isSafeMode = false; // セーフモードで起動されたかのフラグ
    private ProgressBar _progressBar;
    private final int SHOW_PREVIEW_MAX_SIZE = 10000; // 10000個を超えるファイルが有る場合は画像プレビュー生成対象にせずアイコン表示にする。

    /**
     * ファイルパスの選択イベントのリスナー
     */
    public interface onFileSelectorListener {
        /**
         * ファイル選択時に呼び出されるメソッド
         * @param file 選択中ファイル
         */
        void onFileSelected(File file);
        /**
         * ファイル保存時に呼び出されるメソッド
         * @param filepath 保存先ファイルパス
         */
        void onSaveFileSelected(String filepath);

        /**
         * ファイル選択の取り消し時に呼び出されるメソッド
         */
        void onFileSelectCancel();

        /**
         * ファイルの編集ボタンを押したときに呼び出されるメソッド
         * @param filePath　選択中ファイルパス
         */
        void onClickEditTag(String filePath);
    }

    /**
     * ディレクトリ選択イベントのリスナー
     */
    public interface DirSelectorListener {
        /**
         * ディレクトリ選択時に呼び出されるメソッド
         * @param dir 選択中ディレクトリ
         */
        void onDirSelected(File dir);
    }

    /**
     * コンストラクタ
     * @param context
     */
    public FileSelectorDialog(Context context) {
        super(context);

        _parent = context;
    }

    /**
     * ファイル選択ダイアログのリスナーをセットする
     * @param listener
     */
    public void setOnFileSelectorDialogListener(onFileSelectorListener listener) {
        _fileListener = listener;
    }

    /**
     * ディレクトリ選択ダイアログのリスナーをセットする
     * @param listener
     */
    public void setOnDirSelectorDialogListener(DirSelectorListener listener) {
        _dirListener = listener;
    }

    /*
     * 生成時呼び出されるメソッド
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //* イベントハンドラ指定 */
        setListOnItemClickListener(this);
        // Long presses go to onItemLongClick, which consumes them, so they never also trigger
        // onItemClick.
        setListOnItemLongClickListener(this);
    }

    /**
     * 表示するファイルのフィルタを指定する。
     * setDirectoryModeでディレクトリモードが有効になっている場合はフィルタは無視される。
     * @param filters
     */
    public void setFilters(List<String> filters) {
        // Takes effect on the next show call; for example ".*.zip" accepts "Book.ZIP" because
        // matching ignores case, and that exact filter string also picks the ZIP icon.
        _filters = filters;
    }

    /**
     * ディレクトリのみ表示
     * @param isDirectoryMode
     */
    public void setDirectoryMode(boolean isDirectoryMode) {
        this._isDirectoryMode = isDirectoryMode;
    }

    /**
     * ディレクトリ選択イベント発行指定
     * @param isDirSelect trueにされた場合はディレクトリ選択イベントとして発行する
     */
    public void setDirectorySelect(boolean isDirSelect) {
        // Read in onItemClick through isDirectorySelect to choose between opening a tapped
        // directory and selecting it.
        this._isDirectorySelect = isDirSelect;
    }

    /**
     * ディレクトリ選択可能モードか
     * @return trueの場合ディレクトリを選択可能
     */
    public boolean isDirectorySelect() {
        return _isDirectorySelect;
    }

    /**
     * セーフモードかの設定
     */
    public void setSafeMode(boolean isSafeMode) {
        _isSafeMode = isSafeMode;
    }

    /**
     * 選択されたファイル名を取得する
     * @return ファイル名
     */
    public String getSelectedFileName(){
        // _selectedPos is a row position; the parent row at 0 shifts each file by one.
        return _selectedPos > 0 && _selectedPos <= _fileList.size() ? _fileList.get(_selectedPos - 1).getName() : "";
    }

    /**
     * ファイルブラウザの開始。この関数を使用すれば保存されたトップディレクトリから表示を開始する。
     * @param path 表示を開始する初期パス
     */
    public void show(String path) {

        // Resolves the requested path to a directory to list: a missing path falls back to the
        // home directory, an existing file lists its parent, and a directory is used as is.
        String defaultPath = CommonUtil.getHomeDirectoryPath();

        // 存在しないパスの場合はホームディレクトリ、それもなければ外部ストレージのルート。
        File file = new File(path);
        // If the home directory is missing too, the external storage root is used without checking
        // that it exists.
        if (!file.exists()) {
            file = new File(defaultPath);
            if (!file.exists()) {
                defaultPath = Environment.getExternalStorageDirectory().toString();
            }
            MyLog.d(TAG, "Path = " + defaultPath);
        } else if (file.isFile()) {
            // For a file such as "<dir>/a.zip" the listing opens "<dir>", and the loop below
            // highlights "a.zip" because its absolute path equals the original argument.
            File parent = file.getParentFile();
            if (parent == null) {
                defaultPath = Environment.getExternalStorageDirectory().toString();
            } else {
                defaultPath = parent.getAbsolutePath();
            }
        } else { // isDir
            // The caller's string is kept unchanged, so it should be in the same absolute form
            // getAbsolutePath returns, or the highlight match below will not find it.
            defaultPath = path;
        }

        // The root is shown literally; any other path goes through CommonUtil.getPathString to
        // produce the title text.
        if (defaultPath.equals("/")) {
            setCurrentPath("/");
        } else {
            setCurrentPath(CommonUtil.getPathString(_parent, defaultPath));
        }
        // Stored after the fallbacks above, so later parent, rename and save operations work on
        // the directory actually listed.
        _currentPath = defaultPath;

        if (_fileList == null) {
            _fileList = new ArrayList<File>();
        }

        // The list is emptied before rebuilding so that old entries cannot shift the
        // position-to-index mapping, and a row selected in the old listing is forgotten.
        _fileList.clear();
        _selectedPos = -1;

        try {
            // ディレクトリのファイル一覧作成
            File[] tmpSelectFileList = new File(defaultPath).listFiles();

            // listFiles returns null when the directory cannot be read; the listener then gets
            // onFileSelected(null) and the previous rows stay on screen, while _fileList is
            // already empty.
            if (tmpSelectFileList == null) {
                // アクセスにエラーが出た場合などはファイルパス無しでlistenerに処理をさせる
                if (_fileListener != null) {
                    _fileListener.onFileSelected(null);
                }
            } else {
                // ひとつ上に戻るアイコン設置
                SelectorData data = new SelectorData();

                // The parent row is added first so it always occupies position 0, which every
                // handler relies on when subtracting one.
                data.setImage(_parent, R.drawable.se_folder_up);
                data.setTitle(_parent, R.string.parent_directory);
                clearListItem();
                addListItem(data);

                // アルファベット＆数値順に整列
                Arrays.sort(tmpSelectFileList, new FileComparator());

                // サムネイルでの表示をするかの設定をSharePreferenceから読み込む；
                boolean isPreview = ResourceHelper.getInstance().getBooleanFromSpForSettings(R.string.key_setup_enable_preview_in_list, true);

                // For directories with more than SHOW_PREVIEW_MAX_SIZE entries, thumbnails are
                // switched off even if the setting enables them, and a toast explains why.
                if (tmpSelectFileList.length > SHOW_PREVIEW_MAX_SIZE) {
                    Toast.makeText(_parent, R.string.toast_cannot_show_preview, Toast.LENGTH_LONG).show();
                    isPreview = false;
                }

                boolean selectedFileItemExsist = false;
                // Entries arrive sorted by FileComparator, so all directories come first in
                // case-insensitive name order, followed by files.
                for (File f: tmpSelectFileList) {

                    String name = f.getName();

                    data = new SelectorData();

                    if (f.isDirectory()) { // ディレクトリの場合
                        // The home directory resource names appear to carry a leading separator,
                        // which substring(1) drops before comparing with the bare entry name; a
                        // match is relabelled as the home entry with the real name in parentheses.
                        data.setImage(_parent, R.drawable.se_folder); // フォルダアイコンセット
                        // UtsuUndesuフォルダの場合は名前を変える。
                        if( name.equals( ResourceHelper.getInstance().getString(R.string.home_dir_name).substring(1))) {
                            name = ResourceHelper.getInstance().getString(R.string.dialog_strage_home) + "("+name+")";
                            data.setImage(_parent, R.drawable.se_folder_home); // ホームフォルダアイコンセット
                        } else if( name.equals( ResourceHelper.getInstance().getString(R.string.home_dir_name_hide).substring(1))) {
                            name = ResourceHelper.getInstance().getString(R.string.dialog_strage_home) + "("+name+")";
                            data.setImage(_parent, R.drawable.se_folder_home); // ホームフォルダアイコンセット
                        }
                        // The trailing "/" marks directories in the row title only; _fileList
                        // keeps the File itself.
                        name += "/"; // 末尾に/追加

                    } else { // ファイルの場合

                        // In directory mode files are dropped before any filter check, which is
                        // why the filters are ignored there.
                        if (_isDirectoryMode) {
                            // フォルダモードの時はフォルダ以外は出さない。
                            continue;
                        }

                        boolean isAccept = false;
                        // 指定拡張子のファイルのみ表示
                        if (_filters.size() > 0) {
                            // フィルター判定処理（大文字小文字を無視）
                            for (String filter: _filters) {
                                // matches() needs the whole name to fit, so ".*.zip" accepts
                                // "a.zip" but not "a.zip.bak".
                                isAccept = Pattern.compile(filter, Pattern.CASE_INSENSITIVE).matcher(name).matches();
                                if (isAccept) {
                                    // Backup archives are checked first so they get their own icon
                                    // even though they also end in ".zip"; the other icons depend
                                    // on which exact filter string matched, not on the name.
                                    if (name.endsWith(".backup.zip")) {
                                        data.setImage(_parent, R.drawable.se_backup);
                                    } else if (filter.compareTo(".*.zip") == 0) { // 全部のZIPファイル
                                        data.setImage(_parent, R.drawable.se_zip);
                                    } else if (filter.compareTo(".*.ttf") == 0) { // 全部のTTFファイル
                                        data.setImage(_parent, R.drawable.se_ttf);
                                    } else if (filter.compareTo(".*.otf") == 0) { // 全部のOTFファイル
                                        data.setImage(_parent, R.drawable.se_otf);
                                    } else {
                                        // Any other accepted file gets its own path as the image,
                                        // drawn as a preview only when isPreview is still true.
                                        data.setImage(_parent, f.getAbsolutePath(), isPreview);
                                    }
                                    isAccept = true;
                                    break;
                                }
                            }
                            // フィルターにマッチしなかったファイルは表示しない。
                            if (!isAccept) {
                                // A file matching no filter gets no row and no _fileList entry,
                                // keeping both lists aligned.
                                continue;
                            }
                        }

                    }

                    // The logged index is the _fileList index this entry is about to take, one
                    // less than its row position.
                    MyLog.d(TAG, "["+_fileList.size()+"]"+name);

                    // Added together with the row below so the p - 1 mapping holds. The row title
                    // then drops everything from the first "[[" to the last "]]", greedily:
                    // "a[[x]]b[[y]].jpg" shows as "a.jpg".
                    _fileList.add(f);
                    // ファイル名（[[...]]部分をカット）
                    data.setTitle(name.replaceAll("\\[\\[.*\\]\\]", ""));

                    // アクティブなアイテムの設定
                    if (path.equals(f.getAbsolutePath())) {
                        // リストポジションは0はホームのぶんずれる可能性がある。
                        _selectedPos =  getListSize();
                        // getListSize was read before this row is added, so _selectedPos is the
                        // position the row will take; the first entry, with only the parent row
                        // present, lands at 1.
                        data.setSelected(true);
                        selectedFileItemExsist = true;
                    }
                    addListItem(data);
                }

                // Appended after all directories, so its position is _fileList.size() + 1, which
                // onItemClick recognises as past the last file.
                if (_isDirectoryMode) {
                    // ディレクトリを選択アイコン設置
                    data = new SelectorData();

                    data.setTitle(_parent.getString(R.string.open_select_this_folder));
                    addListItem(data);

                }

                // Rows are built off screen and shown once the whole listing, including the
                // trailing row, is complete.
                showList(); // リストの表示

                // Scrolling runs only after showList so the target row exists.
                if (selectedFileItemExsist) {
                    // 選択行にスクロール
                    setSelection(_selectedPos, true);
                }
            }

        } catch (SecurityException e) {
            // Failures while building rows are reported to Firebase Crash and printed; rows added
            // so far are not displayed, because showList is skipped.
            FirebaseCrash.report(e);
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Chooses the manager by extension alone; for example "Comic.ZIP" gets FileManagerZip because
     * the name is lowercased with the English locale first, and every other name, images or not,
     * gets FileManagerImages.
     */
    private FileManagerBase getFileManager(String fileName) {
        FileManagerBase manager;
        // The extension counts as ZIP in any case, as the list's filters match it.
        if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
            manager = new FileManagerZip();
        } else { // その他の場合はImage
            manager = new FileManagerImages();
        }
        return manager;
    }

    /**
     * Sets the same field as setOnFileSelectorDialogListener, so whichever is called last wins.
     */
    public void setOnFileSelectorListener(onFileSelectorListener listener) {
        _fileListener = listener;
    }

    /**
     * ファイルディレクトリ名クリック処理コールバック
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Default target when the current directory has no parent.
        String path = "/";

        // The tapped position is recorded even for the parent and trailing rows, so
        // getSelectedFileName returns "" for those.
        _selectedPos = position;
        if (_fileList == null) {
            return;
        }
        // Positions run from 0 for the parent row to size + 1 for the trailing row; only positions
        // beyond that are logged. With 3 files, position 4 is not logged and reaches the
        // trailing-row branch below, since 3 <= 4 - 1.
        if (_fileList.size() < position-1) {
            MyLog.e(new Throwable(), " _fileList.size = " + _fileList.size() + " position = " + position);
        } else {

            // The parent row: moves up one level, except at "/" where nothing happens.
            if (position == 0){ // ひとつ上のフォルダに戻るアイテムの押下
                MyLog.d(TAG, "Tap Parent " + _currentPath);
                if (_currentPath.equals("/")) {
                    // 最上位ディレクトだった場合は何もしない
                    MyLog.d(TAG, "Top directory");
                    return;
                }
                File f = new File(_currentPath);
                File parentFile = f.getParentFile();
                // getParentFile is null for a single-segment relative path, in which case the
                // listing jumps to "/".
                if (parentFile == null) {
                    MyLog.e(TAG, "Can't open patent of  "+ _currentPath);
                } else {
                    path = parentFile.getAbsolutePath(); // ひとつ上のパスの/区切りの文字列取得
                }
                MyLog.d(TAG, "Tap Parent :"+ path);

                // ひとつ上のフォルダを表示
                show(path);

            } else {
                // ディレクトリ選択ボタンが押された場合
                //もし最後に付加して選択ボタンを追加の場合もう一回リストサイズを作る必要がある。
                if (_fileList.size() <= position-1) {

                    // ディレクトリモードの場合のみこの処理が実行される。
                    if (_isDirectoryMode) {
                        // ディレクトリ選択イベントを出す。
                        if (_currentPath != null) {
                            // Reached only from the trailing "select this folder" row in directory
                            // mode; in save mode the save path is built by onClickOk, otherwise
                            // the directory listener receives the current directory.
                            if ( getSelectMode() == SELECT_MODE.FILE_SAVE) {
                                onClickOk();
                            } else {
                                // _dirListener must have been set before a directory-mode dialog
                                // is shown, since it is called without a null check.
                                _dirListener.onDirSelected(new File(_currentPath));
                            }
                            cancel(); // ダイアログを閉じる。
                        }
                    }
                    return; //　何もせず脱出
                }

                // position-1を使うのはposition0がもうひとつ上のフォルダへのアイテムになっているので。
                File f = _fileList.get(position-1);

                // ディレクトリ選択モードでない場合はディレクトリの場合は選択イベントを出さない。
                if ( !(f.isDirectory()) || isDirectorySelect()) {

                    // ファイル選択ボタン
                    setHighlight(position, true);
                    // In save mode tapping a file does not select it; its name is turned into a
                    // suggested new file name via CommonUtil.getNextFileName and placed in the
                    // input field.
                    if (getSelectMode() == SELECT_MODE.FILE_SAVE) {
                        setInputText(CommonUtil.getNextFileName(f, false));
                    } else {
                        // Fills the selection panel and records _selectedFile, which onClickOk
                        // later reports.
                        setSelectedFile(f);
                    }

                } else {
                    // ディレクトリに移動
                    show(f.getAbsolutePath());
                }
           }
        }
    }

    /**
     * ファイルロングクリック処理コールバック
     * ロングクリック時はポップアップメニューを表示する。
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the parent row and the folder-select row after the files has no file
        // either. Returning true consumes the long press, so onItemClick does not also fire.
        if (position <= 0 || _fileList.size() < position) {
            // The guard keeps _fileList.get in range: with 3 files positions 1 to 3 pass, and
            // position 4 (the trailing row) is rejected because 3 < 4.
            return true;
        }
        // The same p - 1 mapping as onItemClick, past the parent row.
        File f = _fileList.get(position-1);

        // Both branches currently build the same edit and delete menu.
        if (f.isDirectory()) {
            showDirectoryLongClickDialog(f);
        } else {
            showFileLongClickDialog(f);
        }

        return true;
    }

    // ディレクトリロングクリック時のダイアログ表示
    private void showDirectoryLongClickDialog(final File selectedDir) {

        // Menu index 0 is rename and 1 is delete, matching the order of the item labels.
        AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
        builder.setItems(new CharSequence[]
                        {_parent.getString(R.string.dialog_edit), _parent.getString(R.string.dialog_delete)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            // isDirectory is checked again when the item is tapped, so the rename
                            // dialog reflects the entry's state at that moment.
                            case 0:
                                showFileRenameDialog(selectedDir, selectedDir.isDirectory());
                                break;
                            // Deleting a directory goes through File.delete, which fails for a
                            // non-empty directory, leading to the error toast.
                            case 1:
                                showFileDeleteDialog(selectedDir, selectedDir.isDirectory());
                                break;
                        }
                    }
                });
        AlertDialog alert;
        alert = builder.create();
        alert.show();

    }

    // ファイルロングクリック時のダイアログ表示
    private void showFileLongClickDialog(final File selectedFile) {

        // Same edit and delete menu as for directories, built for a file.
        AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
        builder.setItems(new CharSequence[]
                        {_parent.getString(R.string.dialog_edit), _parent.getString(R.string.dialog_delete)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                showFileRenameDialog(selectedFile, selectedFile.isDirectory());
                                break;
                            case 1:
                                showFileDeleteDialog(selectedFile, selectedFile.isDirectory());
                                break;
                        }
                    }
                });
        AlertDialog alert;
        alert = builder.create();
        alert.show();
    }

    /**
     * ファイルの名前を変更する処理
     * @param currentFile
     * @param isDir
     */
    public void showFileRenameDialog(final File currentFile, final boolean isDir) {
        // The extension is kept out of the edit box and re-added on confirm, so users rename only
        // the base name.
        final String ext;
        String name = currentFile.getName();
        // The split uses the last dot: "photo.final.jpg" gives "photo.final" and ".jpg";
        // ".nomedia" gives an empty name and ".nomedia"; a name without a dot keeps an empty
        // extension.
        int dotIndex = name.lastIndexOf(".");
        if (!isDir && dotIndex >= 0) {
            // 拡張子とれとれＫさん
            ext = name.substring(dotIndex, name.length());
            name = name.substring(0, dotIndex);
        } else {
            ext = "";
        }
        // Directories keep their dots intact because isDir skips the split above.
        int titleId = isDir ? R.string.dialog_dir_rename : R.string.dialog_file_rename;

        final EditText editView = new EditText(_parent);
        // The base name is passed as the initial text of the edit box and no hint is given.
        AlertDialog dialog = DialogHelper.getInstance(_parent).getSimpleInputDialog(editView, titleId, name, null,
                new DialogInterface.OnClickListener() {
                    // Checked in order: an existing target file, an existing target directory,
                    // then empty input; the listing is refreshed with show(_currentPath) whichever
                    // branch runs.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 選択中ファイルがリネーム対象だった場合
                        boolean isRenameSelectFile = currentFile.equals(_selectedFile);
                        String inputFileName = editView.getText().toString();
                        // The new name is placed in the listed directory, which is also where the
                        // renamed entry was shown, so this renames rather than moves.
                        String newFile = _currentPath + "/" + inputFileName;
                        if (!isDir) {
                            newFile += ext;
                        }
                        File file = new File(newFile); // フルパス

                        // For a directory with empty input the target path is "<current>/", which
                        // is the listed directory itself, so the duplicate-name toast appears
                        // before the empty-name check is reached.
                        if (!isDir && file.exists()) {
                            // リネームファイル名が既に存在した場合
                            Toast.makeText(_parent, R.string.toast_error_file_name_duplicate, Toast.LENGTH_SHORT).show();
                        } else if (isDir && file.isDirectory()) {
                            // リネームフォルダ名が既に存在した場合
                            Toast.makeText(_parent, R.string.toast_error_dir_name_duplicate, Toast.LENGTH_SHORT).show();
                        } else if (inputFileName.isEmpty()) {
                            // 何も入力されなかった場合
                            if (isDir) {
                                Toast.makeText(_parent, R.string.toast_error_dir_name_invalid, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(_parent, R.string.toast_error_file_name_invalid, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // リネーム実行
                            if (!currentFile.renameTo(file)) {
                                // renameTo returns false on failure, for example when the target
                                // cannot be created, and the entry is left unchanged.
                                Toast.makeText(_parent, R.string.toast_error_file_rename, Toast.LENGTH_SHORT).show();
                            } else {
                                // リネーム成功
                                if (!isDir) {
                                    // 付帯情報ファイルをリネーム
                                    File markerFile = new File(currentFile.getAbsolutePath() +  ".mrkr");
                                    // The .mrkr companion is renamed alongside the file so its
                                    // data stays attached; its return value is not checked, so a
                                    // missing companion is simply skipped.
                                    markerFile.renameTo(new File(file.getAbsolutePath() +  ".mrkr"));

                                    // The equality test was taken before renaming, so a selected
                                    // file that has been renamed has its selection cleared rather
                                    // than pointing at the old path.
                                    if (isRenameSelectFile) {
                                        removeSelectedFile();
                                    }

                                }
                            }
                        }
                        // 現在の階層を再表示
                        show(_currentPath);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // キャンセルは何もしない
                    }
                });
        dialog.show();
    }

    /**
     * ファイルの削除実行
     * @param currentFile
     * @param isDir
     */
    public void showFileDeleteDialog(final File currentFile, boolean isDir) {

        // Picks the confirmation text and the "directory" or "file" label shown above the full
        // path.
        int confirmMsgId = isDir ? R.string.dialog_delete_dir_confirm : R.string.dialog_delete_file_confirm;
        int fileOrDirStrId = isDir ? R.string.dialog_dir : R.string.dialog_file_name;

        final AlertDialog.Builder alert = new AlertDialog.Builder(_parent);

        // The message has three lines: the confirmation question, the label, and the absolute path
        // of the entry.
        alert.setMessage(_parent.getString(confirmMsgId) + "\n" + _parent.getString(fileOrDirStrId)+"\n" + currentFile.getAbsolutePath());
        alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // 選択中ファイルが削除対象だった場合
                boolean isDeleteSelectFile = currentFile.equals(_selectedFile);

                // The selection test above runs before deletion; afterwards the file no longer
                // exists but the comparison is between File paths, so order matters only for
                // clarity of state.
                if (currentFile.delete()) {
                    if (!isDir) {
                        // For files the cached thumbnail and the .mrkr companion are removed too,
                        // and the selection panel is cleared if the deleted file was shown there.
                        CommonUtil.removeThumb(_parent, currentFile.getAbsolutePath());
                        File markerFile = new File(currentFile.getAbsolutePath() + ".mrkr");
                        markerFile.delete();
                        if (isDeleteSelectFile) {
                            removeSelectedFile();
                        }
                    }
                    // 現在の階層を再表示
                    show(_currentPath);
                } else {
                    // On failure nothing is refreshed and a long toast is shown.
                    if (isDir) {
                        Toast.makeText(_parent, R.string.toast_error_dir_delete, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(_parent, R.string.toast_error_dir_delete, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Cancel just closes the confirmation; no file is touched.
                dialog.cancel();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * 選択ディレクトリのセット
     * @param title
     */
    public void setSelctedDir(String title) {
        // Only updates the title area of the selection panel; _selectedFile is unchanged.
        setSelectedTitle(title);
    }

    /**
     * 選択ファイルのリセット。削除後のファイル選択リセットに使用。
     */
    public void removeSelectedFile() {
        // Clears the remembered file so onClickOk in file-select mode reports nothing, and resets
        // the panel to empty text and the no_image placeholder.
        _selectedFile = null;
        setSelectedTitle("");
        setSelectedInfo1("");
        setSelectedInfo2("");
        setSelectedInfo3("");
        setSelectedImage(_parent, R.drawable.no_image);
    }

    /**
     * 選択ファイルのセット
     * @param file
     */
    public void setSelectedFile(File file) {
        // A null file leaves the previous selection in place and only logs the call site.
        if (file == null) {
            MyLog.e(new Throwable(), "file is null");
            return;
        }
        // Recorded before the size is read, so it stays set even when opening the stream fails.
        _selectedFile = file;
        boolean isImage = false;

        String name = file.getName();
        setSelectedTitle(name);
        FileInputStream is;
        try {
            is = new FileInputStream(file);
            // ファイルサイズ
            int mFileSize = is.available() ;

            String fileSizeStr = "";

            // Uses decimal units with one decimal place: 2,500,000 bytes shows "2.5MB", 1,500
            // shows "1.5KB", and exactly 1,000,000 shows "1000.0KB" because the test is strictly
            // greater.
            if (mFileSize > 1000000) {
                DecimalFormat df_m = new DecimalFormat("0.0");
                fileSizeStr = df_m.format(mFileSize/1000000.0f) + "MB";
            } else {
                DecimalFormat df_m = new DecimalFormat("0.0");
                fileSizeStr = df_m.format(mFileSize/1000.0f) + "KB";
            }

            setSelectedInfo1(_parent.getString(R.string.open_file_size)+fileSizeStr);
            // The stream is only opened to read the size and is closed right after formatting.
            is.close();

        } catch (Exception e) {
            // If the file cannot be opened, the size line keeps its previous text and the rest of
            // the panel is still filled in.
            FirebaseCrash.report(e);
            MyLog.d(new Throwable(), e.getMessage());
        }

        // getFileManager never returns null in the shown code, so the branch below is not taken.
        FileManagerBase fileManager = getFileManager(name);
        if (fileManager == null) {
            _selectedFile = null;
            return;
        }
        if (fileManager instanceof FileManagerImages) {
            isImage = true;
        }
        // The manager is handed the absolute path; for ZIP files no image is shown afterwards.
        fileManager.setFile(_parent, file.getAbsolutePath());

        // Only names routed to FileManagerImages get the file itself as the preview image; ZIP
        // files hide the image view.
        if (isImage) {
            setSelectedImage(file.getAbsolutePath());
        } else {
            hideImageView();
        }

    }

    /**
     * Okボタンを押したときの処理。
     */
    @Override
    protected void onClickOk() {
        // Every path that does not return early ends with cancel(), so the dialog closes after
        // reporting the result.
        switch(getSelectMode()) {
            case FILE_SELECT:
                // In file-select mode nothing is reported until a file has been picked, yet the
                // dialog still closes.
                if (_selectedFile != null) {
                    if (_fileListener != null) {
                        _fileListener.onFileSelected(_selectedFile);
                    }
                }
                break;
            // Save mode builds "<current>/<name>.<ext>" and keeps the dialog open on a duplicate
            // or empty name so the user can retry.
            case FILE_SAVE:
                // ファイル保存モードの場合
                String fileName = getInputText();
                // ファイル名に何も入力されなかった場合処理
                if (TextUtils.isEmpty(fileName)) {
                    // ファイル名が入力されていない場合はヒントテキストをそのまま使う。
                    fileName= getDefaultText();
                }
                // 選択されたフォーマットによって拡張子を変える
                String fmt = "jpeg";
                // The extension follows the saved image-format setting: "png" for the PNG value,
                // "drill" for the original-format value, and "jpeg" otherwise, including when the
                // setting is absent.
                String format = ResourceHelper.getInstance().getStringFromSpForSettings(R.string.key_setup_image_format, _parent.getString(R.string.val_image_format_jpeg));
                if (format.equals(_parent.getString(R.string.val_image_format_png))) {
                    fmt = "png";
                } else if(format.equals(_parent.getString(R.string.val_image_format_org))) {
                    fmt = "drill";
                }
                // For example, an empty input with default text "img001" and the PNG setting gives
                // "<current>/img001.png".
                String name = _currentPath+"/"+fileName+"."+fmt;

                // すでにファイルが存在するかチェックし同じファイル名がある場合は入力しなおし
                File tmpF = new File(name);
                // The duplicate test runs before the empty-name test, so an empty name is checked
                // as "<current>/.<ext>" first.
                if (tmpF.exists()) {
                    Toast.makeText(_parent, R.string.toast_error_file_name_duplicate, Toast.LENGTH_SHORT).show();
                    return;
                }
                // ファイル名が未入力だった場合
                if (fileName.isEmpty()) {
                    // Reached only when both the input and the default text are empty.
                    Toast.makeText(_parent, R.string.toast_error_file_name_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The listener gets the full path string; creating the file is left to it.
                if (_fileListener != null) {
                    _fileListener.onSaveFileSelected(name);
                }
                break;

            case DIR_SELECT:

                // ディレクトリ選択モードの場合　特殊な処理
                if (_currentPath != null) {
                    // Reports the directory currently listed, not a tapped row; _dirListener must
                    // be set for this mode.
                    _dirListener.onDirSelected(new File(_currentPath));
                }
                break;
        }
        // The dialog is closed after whichever branch ran.
        cancel(); // ダイアログを閉じる。
    }

    /**
     * Cancelボタンを押したときの処理。
     */
    @Override
    protected void onClickCancel() {
        // Listeners learn of the cancel before the dialog closes.
        if (_fileListener != null) {
            _fileListener.onFileSelectCancel();
        }
        cancel(); // ファイル選択せずダイアログを閉じる。

    }

    /**
     * Upボタンを押したときの処理
     */
    @Override
    protected void onClickUp() {

        // Unlike the parent row, this runs at "/" too: the root has no parent, so an error is
        // logged and "/" is listed again.
        String path = "/";
        // ひとつ上のパスを取得しリスト再生成
        File f = new File(_currentPath);
        File parent = f.getParentFile();
        if (parent == null) {
            MyLog.e(TAG, "Can't open patent of  "+ _currentPath);
        } else {
            path = parent.getAbsolutePath(); // ひとつ上のパスの/区切りの文字列取得
        }
        MyLog.d(TAG, "Tap Parent :"+ path);

        show(path);
    }

    /**
     * ドライブ切替ボタンを押したときの処理
     */
    @Override
    protected void onClickDrive() {

        // Builds the storage shortcut list; each add at index 0 pushes earlier entries back, so
        // the final order is home, photo, picture, download, then the storage paths.
        List<String> list_vol = CommonUtil.getStoragePaths(_parent);

        // ストレージアイコン処理
        list_vol.add(0, CommonUtil.getDownloadDirectoryPath());
        list_vol.add(0, CommonUtil.getPictureDirectoryPath());
        list_vol.add(0, CommonUtil.getPhotoDirectoryPath());
        String defaultPath = CommonUtil.getHomeDirectoryPath();
        File file = new File(defaultPath);
        // The home directory is offered only if it exists or can be created here with mkdir; if
        // creation fails it is left out.
        if (file.isDirectory()) {
            list_vol.add(0, defaultPath);
        } else {
            if (file.mkdir()) {
                list_vol.add(0, defaultPath);
            }
        }

        // Titles and paths are appended together so a menu index selects the matching path.
        final List<String> list_title = new ArrayList<>();
        final List<String> list_path = new ArrayList<>();

        // ついでにタイトル判定も行う
        String internalStrage = Environment.getExternalStorageDirectory().toString();
        // Tests run in order, so a path equal to the external storage root is titled as internal
        // storage even if it also equals another shortcut.
        for (String p : list_vol) {
            if( p.equals(internalStrage)){
                list_title.add(_parent.getString(R.string.dialog_strage_internal)); // 内部ストレージ
                list_path.add(p);

            } else if (p.equals(defaultPath)) {
                //storageへのパスと同じならTITLEはHome directoryにする。
                list_title.add(_parent.getString(R.string.dialog_strage_home));
                list_path.add(p);

            } else if(p.equals(CommonUtil.getDownloadDirectoryPath())) {
                //storageへのパスと同じならTITLEはDownloadにする。
                list_title.add(_parent.getString(R.string.dialog_strage_download));
                list_path.add(p);

            } else if(p.equals(CommonUtil.getPictureDirectoryPath())) {
                //storageへのパスと同じならTITLEはPictureにする。
                list_title.add(_parent.getString(R.string.dialog_strage_picture));
                list_path.add(p);

            } else if(p.equals(CommonUtil.getPhotoDirectoryPath())) {
                //storageへのパスと同じならTITLEはPhotoにする。
                list_title.add(_parent.getString(R.string.dialog_strage_photo));
                list_path.add(p);
            } else if (p.contains("usbdisk")) {
                // ignore
            } else {
                // Any remaining path is titled as external storage, except those containing
                // "usbdisk", which are dropped from both lists.
                list_title.add(_parent.getString(R.string.dialog_strage_external)); // 外部ストレージ
                list_path.add(p);

            }
        }

        // リストダイアログ表示
        AlertDialog dialog = DialogHelper.getInstance(_parent).getListDialog(R.string.dialog_strage_list , list_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes list_path in the same order as the displayed titles.
                        String path = list_path.get(which);
                        show(path);
                    }
                });

        dialog.show();

    }

    /**
     * フォルダ作成ボタンを押したときの処理
     */
    @Override
    protected void onClickAddFolder() {
        // Finds the first free default name: "New", then "New(1)" up to "New(99)"; if all are
        // taken the loop ends leaving "New(99)".
        String tmpName = "New";

        // Iteration 0 keeps the plain name, so the counter in parentheses starts at 1.
        for (int i =0; i < 100; i++) {
            if (i != 0) {
                tmpName = "New" + "("+i+")";
            }
            // 新しいフォルダ名が既に存在していないかチェック
            String dirname = _currentPath + "/" + tmpName;
            File tmpF = new File(dirname);
            if (tmpF.exists() == false) {
                // 存在チェックが通ったら抜ける。
                break;
            }
         }

        // The free name is passed as a hint, not as text, so confirming with an empty box uses it.
        final EditText editView = new EditText(_parent);
        AlertDialog dialog = DialogHelper.getInstance(_parent).getSimpleInputDialog(editView, R.string.dialog_add_folder, null, tmpName,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Empty input falls back to the hint, so the later empty-name check only
                        // fails if the hint itself is empty.
                        String inputFileName = editView.getText().toString();
                        if (TextUtils.isEmpty(inputFileName)) {
                            inputFileName=editView.getHint().toString();
                        }
                        String newDirName = _currentPath + "/" + inputFileName; // フルパス
                        File dir = new File(newDirName);
                        // An existing directory blocks creation; an existing regular file with
                        // that name passes this test and then makes mkdir fail, shown as an
                        // invalid name.
                        if( dir.isDirectory()) {
                            // 同じフォルダ名が既に存在した場合
                            Toast.makeText(_parent, R.string.toast_error_dir_name_duplicate, Toast.LENGTH_SHORT).show();

                        } else if (inputFileName.isEmpty()) {
                            // ファイル名が未入力だった場合
                            Toast.makeText(_parent, R.string.toast_error_dir_name_invalid, Toast.LENGTH_SHORT).show();

                        } else if(!dir.mkdir()) {
                            // フォルダ作成失敗
                            Toast.makeText(_parent, R.string.toast_error_dir_name_invalid, Toast.LENGTH_SHORT).show();
                        }

                        // 表示を更新する
                        show(_currentPath);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // キャンセルは何もしない
                    }
                });
        dialog.show();
    }

    /**
     * コールバック
     */
    public void onClick(View v) {

    }
    /**
     * Sorts directories before files; for example, directory "b", directory "A" and file "a.txt"
     * come out as "A", "b", "a.txt".
     */
    public class FileComparator implements Comparator<File> {
        public int compare(File file0, File file1) {
            // ディレクトリ優先
            if (file0.isDirectory()) {
                // Two directories are ordered by name ignoring case.
                if (file1.isDirectory()) {
                    // それぞれファイル名を比較
                    return (file0.getName().compareToIgnoreCase(file1.getName()));
                } else {
                    // A directory sorts before any file.
                    return -1;
                }
            } else {
                if (file1.isDirectory()) {
                    // A file sorts after any directory.
                    return 1;
                } else {
                    // Two files are ordered by the shared comparison in CommonUtil.FileComparator.
                    return CommonUtil.FileComparator.compareTo(file0, file1);
                }
            }
        }
    }
}
