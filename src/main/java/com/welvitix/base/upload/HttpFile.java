/*
 * Saves the first file part of a raw multipart/form-data body to a given path, after refusing
 * server-script names and bodies over 10 MiB. The body is read whole into memory, the boundary is
 * taken from its first line, and each part's header and data are found by scanning for CR bytes
 * and for the boundary. VHFileUpload reuses isScriptName to vet its paths.
 */
package com.welvitix.base.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class HttpFile {
	private static Logger log = Logger.getLogger(HttpFile.class);
	//服务器可执行的脚本扩展名
	private static final String[] SCRIPT_EXTS = {"jsp", "jspx", "jspf", "jsw", "jsv", "jhtml", "php", "asp", "aspx", "cgi", "war"};

	//判断文件名是否为服务器可执行的脚本
	static boolean isScriptName(String name)
	{
		// Trailing dots and spaces are stripped so that "a.JSP. " still reduces to "a.jsp" and
		// matches.
		String n = name.toLowerCase(Locale.ENGLISH);
		while(n.endsWith(".") || n.endsWith(" ")){
			n = n.substring(0, n.length() - 1);
		}
		for(int i = 0; i < SCRIPT_EXTS.length; i++){
			if(n.endsWith("." + SCRIPT_EXTS[i])){
				return true;
			}
		}
		return false;
	}

	public static boolean uploadFile(HttpServletRequest request,String filepath)
	{
		//上传的文件都写在应用目录下，不写服务器可执行的脚本
		if(isScriptName(filepath)){
			return false;
		}
		// 10,485,760 bytes; an unknown length (-1) is refused too.
		int MAX_SIZE = 1024*1024*10;
		int totalBytes = request.getContentLength();
		if(totalBytes<0 || totalBytes>MAX_SIZE){
			return false ;
		}
		byte[] binArray = new byte[totalBytes];
		int totalRead = 0;
		int readBytes = 0;
		while(totalRead<totalBytes){
			try{
				readBytes = request.getInputStream().read(binArray,totalRead,totalBytes-totalRead);
				if(readBytes < 0){
					return false;
				}
				totalRead += readBytes;
			}catch(Exception e){
                return false;
			}
		}
		boolean found = false;
		int currentIndex = 0;
		String boundary = new String();
		// The boundary is every byte before the first CR; a CR as the very first byte means an
		// empty boundary, which is refused.
		while(!found && currentIndex<totalBytes){
			if(binArray[currentIndex] == 13){
				found = true;
			}else{
				boundary +=(char)binArray[currentIndex];
			}
			currentIndex ++;
		}
		if(currentIndex == 1){
			return false;
		}
		currentIndex ++;
		int startData = 0;
		int endData = 0;
		while(currentIndex <totalBytes){
			String dataHeader = null;
			int start = currentIndex;
			int end = 0;			
			found = false;
			while(!found){
				// The header ends at CR LF CR LF, seen as CR here and again two bytes on; end is
				// the last header byte.
				if(binArray[currentIndex] == 13 && binArray[currentIndex+2] == 13){
					found = true;
					end = currentIndex - 1;
					currentIndex = currentIndex +2;
				}else{
					currentIndex ++;
				}
			}
			dataHeader = new String(binArray,start,end - start +1);
			currentIndex = currentIndex + 2;
			
			boolean isFile = (dataHeader.indexOf("filename")>0);
			found = false;
			int searchPos = currentIndex;
			int keyPos = 0;
			int boundaryLen = boundary.length();
			startData = currentIndex;
			endData = 0;
			while(searchPos <totalBytes)
			{
				if(binArray[searchPos] != (byte)boundary.charAt(keyPos))
				{
					searchPos ++;
					keyPos = 0;
				}
				else
				{
					if(keyPos == boundaryLen-1)
					{
						// The boundary start minus the CR LF before it, minus one, so endData is
						// the inclusive index of the last data byte.
						endData = searchPos - boundaryLen +1 - 3;
						break;
					}
					else
					{
						searchPos ++;
						keyPos ++;
					}
				}
			}
			// Moves to the byte just after the matched boundary.
			currentIndex = endData + boundaryLen +3;
			if(isFile)
			{
				String contentType = new String();
				String token = new String();
				int start1 = 0;
				int end1 = 0;
				token = "Content-Type:";
				start1 = dataHeader.indexOf(token) + token.length();
				if(start1 != -1)
				{
					end1 = dataHeader.length();
					contentType = dataHeader.substring(start1,end1);
				
				}
				if(contentType.indexOf("application/x-macbinary")> 0)
				{
					// MacBinary uploads carry a 128-byte header before the data, which is skipped.
					startData = startData +128;
				}
			try{
				File real_file = new File(filepath);
				File real_dic = new File(real_file.getParent());
				if(!real_dic.exists()){
					// mkdir creates only the last directory level.
					real_dic.mkdir();
				}
				FileOutputStream fileStream = new FileOutputStream(filepath);
				fileStream.write(binArray, startData, endData - startData +1);
				fileStream.close();
				// Only the first file part is written; later parts are not read.
				return true;
			}catch(Exception ex)
			{
				return false;
			}
			}else
			{
				// Two dashes after a boundary mark the end of the body, so reaching it without a
				// file part fails.
				if(((char)binArray[currentIndex+1]) =='-')
				{ 	
					return false;
				}
			}
			
		}
		return false;
	}
	
	public static boolean deleteFile(String filepath){
		File file = new File(filepath);
		return file.delete();
	}
	

	
}
