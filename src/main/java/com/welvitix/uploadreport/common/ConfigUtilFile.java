/*
 * Opens file streams from path strings. getResourceAsStream reads a file path adjusted for the
 * operating system, and getResourceOutStream finds a class path resource through the context class
 * loader and opens it for writing. Both print the stack trace of a failure and return null instead
 * of throwing.
 */
package com.welvitix.uploadreport.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 文件流工具类
 * 
 */
public class ConfigUtilFile {
	
	
	/**
	 * 根据文件路径获取输入流
	 * @param resource 文件路径
	 * @return
	 */
	public static InputStream getResourceAsStream(String resource){
		
	 
		String resourceNew = null;
		String strOsName = Tools.getOsName();
		if(strOsName.equalsIgnoreCase("")||strOsName.startsWith("Windows")){
			// On Windows a leading slash and %20 escapes, as left by a URL path like
			// /C:/My%20Dir/a.xml, are removed, so C:/My Dir/a.xml opens as a file.
			resourceNew = resource.startsWith("/") ? resource.substring(1): resource;	
			resourceNew = resourceNew.replaceAll("%20", " ");
		}
		if(strOsName.startsWith("Linux")){
			resourceNew = resource;
		}
		
		InputStream stream = null;
		File file = new File(resourceNew);
		try{
			return new FileInputStream(file);
		}catch(Exception e){
			e.printStackTrace();
		}
	return stream;
}
	
	/**
	 * 根据类路径资源获取输出流
	 * @param resource
	 * @return
	 */
	public static OutputStream getResourceOutStream(String resource){
			String resourceNew = null;
			String strOsName = Tools.getOsName();
			if(strOsName.equalsIgnoreCase("")||strOsName.startsWith("Windows")){
				resourceNew = resource.startsWith("/") ? resource.substring(1): resource;	
			}
			if(strOsName.startsWith("Linux")){
				resourceNew = resource;
			}
			
		    OutputStream stream = null;
		    ClassLoader classLoader = Thread.currentThread()
		            .getContextClassLoader();
		    if (classLoader != null) {
		        URL url = classLoader.getResource(resourceNew);
		        
		        try {
					// Going through URI decodes percent escapes in the URL path; when the resource
					// is not found, the failure lands in the general catch and null is returned.
					File file = new File(new URI(url.getPath())
							.getPath());
				
					stream = new FileOutputStream(file); 
					
				} catch (URISyntaxException e) {
					e.printStackTrace();
				
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
		    }
		    return stream;
	}
	

}
