/*
 * Provides two static file helpers: a breadth-first search for files with a given suffix, and a
 * recursive directory delete that reports success as a boolean.
 */
package com.welvitix.base.util;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 只是说明文件和目录相关的方法
 */
public class FileUtils {
    private static Logger log = Logger.getLogger(FileUtils.class);
	public FileUtils() {
    }

	/**
     * 递归取目录下所有后缀名是postFix的文件
     * @param path 目录的路径
     * @param postFix 包括点号的后缀名字符串
     * @return File的list类型 所有信息：在目录树里面按层次从上到下
     */
	public static ArrayList getAllFiles(String path,String postFix){
    	// Walks level by level, queuing each subdirectory's listing, so results come ordered from
    	// shallow to deep; an unlistable start path gives an empty list.
    	ArrayList result = new ArrayList();
    	File dir = new File(path);
    	File[] dirs = dir.listFiles();
    	if(dirs==null) return result;
    	ArrayList temp=new ArrayList();
    	do{
        	for(int i=0;i<dirs.length;i++){
        		// Entries named CVS in any case are skipped, whether directory or file.
        		if("CVS".equalsIgnoreCase(dirs[i].getName())) continue;
        		if(dirs[i].isDirectory()){
        			// listFiles may return null for an unreadable directory, which is skipped.
        			File[] sub = dirs[i].listFiles();
        			if(sub!=null) temp.add(sub);
        		}else{
        			String name=dirs[i].getName();
        			// The match ignores case and the name must be longer than the suffix: with
        			// ".xml", "a.XML" matches but a file named ".xml" does not.
        			if(name.length()>postFix.length()&&name.substring(name.length()-postFix.length()).equalsIgnoreCase(postFix))
        				result.add(dirs[i]);
        		}
        	}
        	if(temp.isEmpty()){
        		dirs=null;
        	}else{
        		// Listings are taken from the front of the queue, which makes the walk
        		// breadth-first.
        		dirs=(File[])temp.remove(0);
        	}
    	}while(dirs!=null);
    	return result;
    }

	public static boolean deleteDir(File dir){
    	// A null or missing directory counts as already deleted and returns true; a plain file
    	// returns false.
    	if(dir==null) {
    		log.info("要删除的路径为空");
    		return true;
    	}
    	if(!dir.exists()){
    		log.info("不存在的目录："+dir.getAbsolutePath());
    		return true;
    	}
    	if(dir.isFile()){
    		log.info("不是路径名："+dir.getAbsolutePath());
    		return false;
    	}
    	// Subdirectories are handled by recursion, and a file that fails to delete clears the
    	// flag.
    	boolean hasDelete = true;
    	File[] files = dir.listFiles();
    	for(int i=0;i<files.length;i++){
    		if(files[i].isDirectory()){
    			hasDelete = deleteDir(files[i]);
    		}else{
    			try{
    	    		if(!files[i].delete()){
    	    			hasDelete = false;
    	    		}
    			}catch(RuntimeException e){
    				log.error("Delete file failed:",e);
    				hasDelete =false;
    			}
    		}
    	}
    	try{
	    	// The directory itself is deleted only when the flag is still true after its contents
	    	// are processed.
	    	if(hasDelete){
	    		hasDelete = dir.delete();
	    	}
    	}catch(RuntimeException e){
    		log.error("Delete directory failed:",e);
    		hasDelete = false;
    	}
    	return hasDelete;
    }
}
