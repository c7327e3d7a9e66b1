/*
 * Parses a multipart request with Commons FileUpload, keeps the form fields that say what to do
 * and where, and stores, replaces or deletes one uploaded file under an upload root inside the web
 * application. The constructor fills the fields; setCa must then supply the time used for new
 * names before doInsert or doUpdate run with renaming on. Each action calls isDocExist, which
 * derives the target through getDocName and getDocPath, and getDocName rewrites serverFileName as
 * it goes. getFilePath and getDocPath pass their result through inWebRoot, which throws
 * IllegalArgumentException for anything outside the application root.
 */
package com.welvitix.base.upload;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class VHFileUpload {
    private String action;
    private String status;
    /**
     * Set to STATUS_E_UNKOWN when the request cannot be parsed, otherwise left at 0.
     */
    private int message;
    private String clientFileName;
    private String serverFileName;
    private String uploadROOT;
    private String tempTable;
    private String isInit;
    private String rename;
    private String path; //包括文件名
    private FileItem file;
    private File folder;
    private File doc;
    private HttpServletRequest request;
    private Calendar ca;
    private String fileNamePre;
   
    /**
     * Marks uploadROOT as a filesystem path instead of one resolved through the servlet context.
     */
    static String FILE_PRE="file:///";
    
    static int STATUS_E_UNKOWN=6;

    
    
    
    public VHFileUpload(HttpServletRequest request) throws ServletException,
            IOException {
        this.request = request;

        isInit = "false";
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        List items = null;
        try {
            // On a parse failure items stays null and only request, isInit and message are set.
            items = upload.parseRequest(request);
        } catch (FileUploadException e) {
            message = STATUS_E_UNKOWN;
        }
        if (items == null) {
            return;
        }
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            FileItem item = (FileItem) iter.next();
            if (item.isFormField()) {
                if (item.getFieldName().equals("todo"))
                    action = item.getString();
                if (item.getFieldName().equals("rename"))
                	rename = item.getString();
                if (item.getFieldName().equals("uploadROOT"))
                    uploadROOT = item.getString();
                if (item.getFieldName().equals("serverFileName"))
                    serverFileName = new String(item.getString().getBytes("ISO-8859-1"),"UTF8");
                if (item.getFieldName().equals("tempTable"))
                    tempTable = item.getString();

            } else {
                // With several file parts, the last one is kept.
                file = item;
                clientFileName = file.getName();
            }
        }
    }
    
    public FileItem getFile(){ 
        return file;
    }
    
    /**
     * Returns true only when the upload was written; an existing file that cannot be deleted is
     * left in place and gives false.
     */
    public boolean doUpAction(){
    	boolean isDel = false;
    	createFolder();
    	try{
 	    if (!isDocExist()){
 	    	file.write(doc);
 	    	isDel = true;
 	    }else {
 				isDel = doc.delete();
 				if(isDel){
 					 file.write(doc);
 				}
 	    	}
 	    return isDel;
    	}catch(Exception e){
    		return false;
    	}
    }
    /**
     *  插入附件
     * @return boolean
     */
    public boolean doInsert(){
    	
    	// Same steps as doUpAction, printing the stack trace on failure.
    	boolean isDel = false;
     	createFolder();
     	try{
     	    if (!isDocExist()){
     	    	file.write(doc);
     	    	isDel = true;
     	    }else {
     	    	isDel =  doc.delete();
     	    	if(isDel)
     	    	      file.write(doc);
     	    	}
     	    return isDel;
     	}catch(Exception e){
     		e.printStackTrace();
     		return false;
     	}
    }
    
    /**
     * 修改附件
     * @return boolean
     */
    public boolean doUpdate(){
    	   	
    	boolean isDel = false;
    	createFolder();
    	try{
  	    // isDocExist resolves the old name, since getDocName in update mode returns the current
  	    // serverFileName and switches it to the new one; the new path is then built from the
  	    // switched name. Example: serverFileName "old.pdf", client "report.pdf", time 42: old.pdf
  	    // is deleted if present and the upload is written as report42.pdf.
  	    if (!isDocExist()){
  	    	doc = new File(getDocPath(getServerFileName()));
  	    	if(!doc.exists()){
  	    		file.write(doc);
  	    		isDel = true;
  	    	}else{
  	    		isDel = doc.delete();
  	    		if(isDel){
 					 file.write(doc);
 				}
  	    	}
  	    	}
  	    else {
  	    	   // If the old file cannot be deleted, nothing is written and false is returned.
  	    	   isDel = doc.delete();
  	    	   if(isDel){
  	    		   doc = new File(getDocPath(getServerFileName()));
	  	    		if(!doc.exists()) 
	  	    			file.write(doc);
	  	    		else{
	  	    			isDel = doc.delete();
	  	    			if(isDel){
	  	    				file.write(doc);
	  	    			}
	  	    		 }
	  	    	}
  	    	}
  	    return isDel;
     	}catch(Exception e){
     		return false;
     	}
    }
    /**
     * 删除附件
     * @return boolean
     */
    public boolean  doDelete(){
     	try{
    	 // A file that is not there counts as deleted.
    	 if (!isDocExist())
 	    	  return true;
 	     else 
 	    	  return doc.delete();
    }catch(Exception e){
    	e.printStackTrace();
    	return false;
    }
    }
    
    protected boolean isDocExist() {
        doc = new File(getDocPath(getDocName()));
        return doc.exists();
    }
    public boolean isFolderExist() {
        folder = new File(getFilePath());
        return folder.exists();
    }

    public void createFolder() {
        // mkdir creates only the last directory level and its result is not checked.
        if (!isFolderExist())
        	folder.mkdir();
    }

    public void deleteFolder() {
        // File.delete removes only an empty directory.
        if (isFolderExist())
        	folder.delete();
    }

    public String getFilePath() {
        String path=uploadROOT;
        if(uploadROOT.startsWith(FILE_PRE))
        	{
        	 path=uploadROOT.substring(FILE_PRE.length());
        	}else{
        	path=request.getRealPath(path);
        	}
        path=path.replaceAll("\\\\","\\\\\\\\");

        return inWebRoot(path);
    }
    
    public String getDocPath(String docName) {
    	
    	String path=docName;
    	path=uploadROOT+path;
    	// Decoding runs after the root is prepended, so escapes such as %20 in either part become
    	// characters, and a plus sign a space, before the path is resolved.
    	path=URLDecoder.decode(path);
    	if(path.startsWith(FILE_PRE))
    	{
    		path=path.substring(FILE_PRE.length());
    	}else{
    		path=request.getRealPath(path);
    	}
    	// Collapses the double slash left when uploadROOT ends with / and the name starts with
    	// one.
    	path= path.replaceAll("//","/");
    	path= path.replaceAll("\\\\","\\\\\\\\");
        //上传的文件都写在应用目录下，不写服务器可执行的脚本
        if (HttpFile.isScriptName(path)) {
            throw new IllegalArgumentException("文件名称无效：" + docName);
        }
        // inWebRoot returns its argument unchanged or throws, so the stored and the returned path
        // are the same string.
        this.path = inWebRoot(path);
        return path;
    }

    //上传的文件和目录只在应用目录下
    private String inWebRoot(String path) {
        try {
            String root = new File(request.getRealPath("/")).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Both sides are canonical, so .. segments are resolved first; requiring the separator
            // after root keeps /srv/app2 from passing as inside /srv/app.
            if (target.equals(root) || target.startsWith(root + File.separator))
                return path;
        } catch (IOException e) {
        }
        // Also reached when canonicalization throws IOException, so such a path is refused too.
        throw new IllegalArgumentException("文件路径无效：" + path);
    }
    
    public String getServerDocPath() { //由uploadROOT,serverFileName构成的本地存储路径
    	// Rewrites the field itself, so later getDocName and getDocPath calls see forward slashes.
    	serverFileName = serverFileName.replaceAll("\\\\","/");
    	String path=serverFileName;
    	path=uploadROOT+path;
    	if(path.startsWith(FILE_PRE)){
    		path=path.substring(FILE_PRE.length());
    	}else{
    		path=request.getRealPath(path);
    	}
    	path= path.replaceAll("//","/");
    	path= path.replaceAll("\\\\","\\\\\\\\");

        return path;
    }
    
	public String getIsInit() {
        return isInit;
    }
    public void setIsInit(String isInit) {
        this.isInit = isInit;
    }
    public int getMessage() {
        return this.message;
    }
    public void setMessage(int message) {
        this.message = message;
    }
    public String getServerFileName() {
        return serverFileName;
    }
    public void setServerFileName(String serverFileName) {
        this.serverFileName = serverFileName;
    }
    public String getDocName() {
    	// With rename "false" the serverFileName from the form is used unchanged for every action.
    	if("false".equals(rename))
    		return serverFileName;
        String docName = "";
        String fix = "";
        String pre = "";
        if (action.equalsIgnoreCase("insert")) {
        	if (serverFileName.lastIndexOf(".") < 0) {
        		fix = "";
        		pre = serverFileName;
            } else {
            	fix = serverFileName.substring(serverFileName.lastIndexOf("."),serverFileName.length());
            	pre = serverFileName.substring(0,serverFileName.lastIndexOf("."));
            }
            // Insert keeps only the extension and names the file by the setCa timestamp:
            // "photo.jpg" with time 42 becomes "42.jpg", which also replaces serverFileName.
            docName = fileNamePre+fix;
            serverFileName = docName;
        }
        if (action.equalsIgnoreCase("update")) {
        	if (clientFileName.lastIndexOf(".") < 0) {
        		fix = "";
        		pre = clientFileName;
            } else {
            	fix = clientFileName.substring(clientFileName.lastIndexOf("."),clientFileName.length());
            	pre = clientFileName.substring(0, clientFileName.lastIndexOf("."));
            }
            docName = serverFileName;
            // Update returns the current name as the one to replace and builds the next from the
            // client file's base name, the timestamp and its extension.
            serverFileName = pre + ca.getTime().getTime() + fix;
        }
        if (action.equalsIgnoreCase("delete")) {
        	docName = serverFileName;
        }

        // Any other action leaves docName empty.
        return docName;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getUploadROOT() {
        return uploadROOT;
    }
    public void setUploadROOT(String uploadROOT) {
        this.uploadROOT = uploadROOT;
    }
    public String getTempTable() {
        return tempTable;
    }
    public void setTempTable(String tempTable) {
        this.tempTable = tempTable;
    }
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public String getClientFileName() {
        return clientFileName;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    
    public void setCa(Calendar ca) {
        this.ca = ca;
        // Milliseconds since the epoch of the calendar's time, the base of inserted names.
        fileNamePre=String.valueOf(ca.getTime().getTime());
    }
}
