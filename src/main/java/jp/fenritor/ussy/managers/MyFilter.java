/*
 * Accepts names whose text after the last dot, or whole dotless name, is ttf or otf, any case.
 */
package jp.fenritor.ussy.managers;

import java.io.File;
import java.io.FilenameFilter;

class MyFilter implements FilenameFilter{
public boolean accept(File dir, String name) {
	
	String extName = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
	if (extName.equals("ttf")  || extName.equals("otf")){
		return true;
	}
	
	return false;
}
}
