/*
 * Builds and serves the list of fonts the user can pick from. The list holds four zipped fonts
 * plus a default entry with an empty path, followed by any ttf or otf files in the app's font
 * directory, in that order, so list positions stay stable between calls. Each FontData loads its
 * Typeface when it is built, extracting zipped fonts first, so building the list can do file work.
 * Lookups go by path, returning a default entry when nothing matches, or by position. One shared
 * instance comes from getInstance.
 */
package jp.fenritor.ussy.managers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;

public class FontManager {
	/**
	 * Order matters: getFontPos returns indexes into this list that getFontData(int) reads back.
	 */
	List<FontData> _fontList = new ArrayList<FontData>();
	ResourceHelper _resHelper;
	Context _parent;
	static FontManager instance;

	/**
	 * The list and every Typeface are built here, so ResourceHelper must already be usable.
	 */
	public FontManager(Context context) {
		_resHelper = ResourceHelper.getInstance();
		_parent = context;
		setFonts();
	}

	public static FontManager getInstance(Context context) {
		if (instance == null) {
			instance = new FontManager(context);
		}
		return instance;
	}
	
	/**
	 * A path that does not exist is ignored; the entry's name is the bare file name.
	 */
	public void addFontFile(String fontName){
		File file = new File(fontName);
		if (!file.exists()){
			return;
		}
		_fontList.add(new FontData(file.getName(), file.getAbsolutePath()));
	}
	
	public void setFonts(){
		// An empty path makes FontData fall back to the default typeface.
		final String defaultFont ="";
    	_fontList.add(new FontData(R.string.font_mincho, "fonts/ipam.zip"));
    	_fontList.add(new FontData(R.string.font_kawaii, "fonts/KTEGAKI.zip"));
    	_fontList.add(new FontData(R.string.font_ac, "fonts/acgyosyo.zip"));
    	_fontList.add(new FontData(R.string.font_default, defaultFont));
    	
    	// 英字で使う用のフォント
    	_fontList.add(new FontData("Nickainley-Normal(English only)", "fonts/Nickainley-Normal.zip"));
    	
    	// If this is not a directory, the list keeps only the five built-in entries.
    	File file = new File(CommonUtil.getFontDirectoryPath());
    	if (file.isDirectory()){
        	// MyFilter keeps only ttf and otf names; a null result from the listing stops the
        	// scan.
        	String[] list = file.list(new MyFilter());
        	if (list == null){
        		return;
        	}
    		for (int i =0;i<list.length;i++){
    			String fontPath = CommonUtil.getFontDirectoryPath() + "/" + list[i];
    			// A font that fails to load is printed and skipped, and the rest still load.
    			try{
   			  	 	FontData data = new FontData(list[i], fontPath);
			    	_fontList.add(data);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
		    }
    	}
	}
	
	public void reloadFonts(){
		// Clearing first avoids duplicate entries, since setFonts only appends.
		_fontList.clear();
		setFonts();
	}
	
	public String getFontPathFromZipFile(Context context, String zipFilePath){
		File zipFile = new File(zipFilePath);
		
		//  フォントを解凍して取得
		String fontPath = CommonUtil.decodeZipFile(zipFilePath, zipFile.getParent(), "ttf", true);
		return fontPath;
	}

    /**
     * Searches depth-first and returns the first file whose path ends in ttf in any case, e.g.
     * a.TTF; null if none.
     */
    private File getTTFFile(File file){
    	if (file.isDirectory()){
    		File[] list = file.listFiles();
    		for (int i=0;i<list.length;i++){
    			File item = getTTFFile(list[i]);
    		    if (item != null){
    		    	return item;
    		    }
    		}
    	}else{
    		if (file.getAbsolutePath().toLowerCase(Locale.ENGLISH).endsWith("ttf")){
    			return file;
    		}
    	}
    	return null;
    }

    public List<FontData> getFontList(){
    	return _fontList;
    }

    /**
     * A path that matches nothing also yields 0, the same as the first entry.
     */
    public int getFontPos(String path){
    	 int count = 0;
    	 for (FontData item : _fontList){
    		 if (item.path.equals(path)){
    			 return count;
    		 }
    		 count = count + 1;
    	 }
         return 0;
    }

    public FontData getFontData(int pos){
    	// A pos at or past the size gives null instead of an exception.
    	if (_fontList.size() <= pos){
    		return null;
    	}
        return  _fontList.get(pos);
    }
    
    public FontData getFontData(String path){
    	// Built anew on each call, creating its own default Typeface; an empty or unmatched path
    	// returns it.
    	FontData defaultFontData = new FontData(R.string.font_default, "");
    	if (TextUtils.isEmpty(path)){
    		return defaultFontData;
    	}
   	
    	FontData ret = defaultFontData;
    	for (FontData item : _fontList){
    		if (item.path == null){
                continue;
    		}
    		if (path.equals(item.path)){
    			ret = item;
    			break;
    		}
    	}
    	return ret;
    }

    public Typeface getTypeface(String fontPath){
    	FontData data = getFontData(fontPath);
    	return data.getTypeface();
    }

    /**
     * An inner class, so zip extraction can use the outer _parent context.
     */
    public class FontData {
    	String name;
    	String path;
    	Typeface typeface;
    	
    	public FontData(String name, String path){
    		setData(name, path);
    	}
    	
    	public FontData(int keyId, String path){
    		setData(ResourceHelper.getInstance().getString(keyId), path);
    	}
    	
    	private void setData(String name, String path){
    		this.name = name;
    		this.path = path;
    		setTypeface(path);
    	}
    	
    	public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public Typeface getTypeface() {
			return typeface;
		}
		private void setTypeface(String path) {
			// Checked in this order: empty path, zip by extension in any case, other font file,
			// anything else gets the default. Example: fonts/ipam.zip takes the zip branch.
			if (TextUtils.isEmpty(path)){
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			}else if (path.toLowerCase(Locale.ENGLISH).endsWith("zip")){
				typeface = getFontFromZipFile(_parent, path);
			}else if (CommonUtil.isFontFile(path)){
	        
				typeface = Typeface.createFromFile(path);
			}else{
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);				
			}
		}
		
	    public Typeface getFontFromZipFile(Context appContext, String fontPath){
	    	
	    	// zipを解凍して取り出す時は少し特殊
	    	String outputPath = CommonUtil.unzipFile(appContext, fontPath, false);
	    	// The result of unzipFile is used first when it is a font file.
	    	if ((!TextUtils.isEmpty(outputPath)) &&
	    		CommonUtil.isFontFile(outputPath)){
				Typeface typeface = Typeface.createFromFile(outputPath);
				return typeface;
			}
	    	
	    	File zipFile = new File(fontPath);
	    	// Otherwise the font is decoded into the zip's own folder, trying ttf and then otf; if
	    	// both give nothing, the default typeface is returned.
	    	String parentDir = zipFile.getParent();

	    	//  フォントを解凍して取得
	    	String outputFontPath = CommonUtil.decodeZipFile(fontPath, parentDir, "ttf", true);
	    	if (TextUtils.isEmpty(outputFontPath)){
	    		// otfの場合
	    		outputFontPath = CommonUtil.decodeZipFile(fontPath, parentDir, "otf", true);
	    	}
	    	if (TextUtils.isEmpty(outputFontPath)){
	    		return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	    	}
	    	Typeface typeface = Typeface.createFromFile(outputFontPath);
			return typeface;
	    }
    }
}
