/*
 * Writes zip archives with the Apache Ant zip classes. zipNewFile deflates one file into a new
 * archive and reports an integer code instead of throwing. zip(String, String) walks a directory
 * tree recursively, naming entries by their relative path. compress places only the plain files
 * directly inside one directory into an archive with GBK-encoded names. It builds each entry name
 * by removing a base-path prefix in fileToZip. main runs compress on fixed local paths.
 */
package com.welvitix.base.mvc.control.link;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.tools.zip.UnixStat;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 压缩文件
 * 
 * 
 */
public class VhZipFile{
	
	//文件产生的错误代码
	public final static int UN_ZIP_FILE_OK								= 0;
	/**
	 * Negative codes mark failures: source missing, archive not creatable, or an I/O error while
	 * writing.
	 */
	public final static int UM_ZIP_FILE_ERROR_FILENOTEXIST				= -1;
	public final static int UM_ZIP_FILE_ERROR_FILECREATE				= -2;
	public final static int UM_ZIP_FILE_ERROR_BADZIPPEDFILE				= -3;
	
	static final int BUFFER = 1024;
    private static byte data[] = new byte[BUFFER];
    private static byte odata[] = new byte[BUFFER];
    
/**************************************************************************
 *函数名: zipNewFile
 *功能描述: 压缩文件
 *参数： fileFullNameUnzipped - 待压缩的文件
 *		 fileNameZipped - 压缩后的压缩文件名
 *返回：  错误代码		
 **************************************************************************/
    public static int zipNewFile(String fileFullNameUnzipped, String fileNameZipped)
    {
    	try
    	{
			//压缩产生的文件名
	    	File fZipped = new File(fileNameZipped);
	    	// createNewFile leaves an existing file alone, so the exists check only fails when the
	    	// archive could not be made at all.
	    	fZipped.createNewFile();
	        if (!fZipped.exists()) 
	        {
	        	return UM_ZIP_FILE_ERROR_FILECREATE;
	        }
	        // 生成的压缩文件
	        ZipOutputStream zipos = new ZipOutputStream(new FileOutputStream(fZipped));
	        zipos.setMethod(ZipOutputStream.DEFLATED);// 设置压缩方法
	        // 打开需要压缩的文件
	    	File fNext = new File(fileFullNameUnzipped);
	        // The archive file is created and opened before this check, so a missing source still
	        // leaves that file on disk.
	        if (!fNext.exists()) 
	        {
	        	return UM_ZIP_FILE_ERROR_FILENOTEXIST;
	        }
	        // 得到文件名 (不包括路径)
	        String fileNextName = fNext.getName();
	        // 为文件建立入口
	        zipos.putNextEntry(new ZipEntry(fileNextName));
	        // 开始压缩文件
	        DataOutputStream os = new DataOutputStream(zipos);
	        FileInputStream fIn = new FileInputStream(fNext);
	        // 每次压缩的字节数
	        byte[] buffer = new byte[512];
	        // The file is read in 512-byte chunks; 1300 bytes read as 512, 512 and 276, and the
	        // short third read ends the loop.
	        int nOffset = 0, nBytesPer = 512;
	        // 判断文件是否结束
	        while (true) 
	        {
	        	int nBytesRead = 0;
	        	try
	        	{
		            // A read returning zero or -1 ends the loop before anything is written.
		            nBytesRead = fIn.read(buffer, 0, nBytesPer);
		            if (nBytesRead > 0) 
		            {
		                os.write(buffer, 0, nBytesRead);
		            }
		            else 
		            {
		                break;
		            }
		            if (nBytesRead < nBytesPer) 
		            {
		                break;
		            }
	        	} 
	        	catch (IOException ioe) 
	        	{
	        		// Any read or write error inside the loop returns the bad-archive code at
	        		// once.
	        		return UM_ZIP_FILE_ERROR_BADZIPPEDFILE;
	            }
	        	nOffset += nBytesRead;
	        }
	        fIn.close();
	        os.close();
	        zipos.close();
    	} 
    	catch (IOException ioe) 
    	{
    		return UM_ZIP_FILE_ERROR_BADZIPPEDFILE;
        }
        return UN_ZIP_FILE_OK;
    } 
    
    
    /**
     * 压缩文件和文件夹
     * @param zipFilename
     * @param srcPath
     * @throws Exception
     */
    public static void zip(String zipFilename, String srcPath) throws Exception {
        // Zips the children of srcPath, not the folder itself, so entry names start below it;
        // srcPath must be an existing directory, or listFiles gives null.
        File zipFile = new File(zipFilename);
        if (!zipFile.exists()) {
            zipFile.createNewFile();
        }
        File srcFile = new File(srcPath);
        File[] srcFiles = srcFile.listFiles();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        zip(out, "", srcFiles);
        out.close();
    }

    /**
     * Each directory adds its name and File.separator to the prefix for its children: a directory
     * "a" holding "b.txt" gives entry "a\b.txt" on Windows. Empty directories produce no entry.
     */
    public static void zip(ZipOutputStream out, String path, File[] files) throws Exception {
        ZipEntry entry = null;
        for (int i = 0; i < files.length; i++) {
            String filename = path + files[i].getName();
            if (files[i].exists()) {
                if (files[i].isDirectory()) {
                    File[] tempFiles = files[i].listFiles();
                    zip(out, filename + File.separator, tempFiles);
                } else {
                    entry = new ZipEntry(filename);
                    out.putNextEntry(entry);
                    InputStream in = new BufferedInputStream(new FileInputStream(files[i]));
                    // Each file's bytes are copied into the current entry; the input stream is
                    // closed here, while the zip stream stays open for the next entry.
                    copyStream(in, out);
                    in.close();
                    out.flush();
                }
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and flushes after each chunk; neither
     * stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buff = new byte[4096];
        int bytesRead;
        while (-1 != (bytesRead = in.read(buff, 0, buff.length))) {
            out.write(buff, 0, bytesRead);
            out.flush();
        }
    }

    
    

    /**
     * 压缩目录
     *
     * @param file      待压缩目录
     * @param zos       压缩输出流
     * @param basePath  条目名中去掉的路径前缀
     * @throws IOException 异常
     */
    private static void dirToZip(File file, ZipOutputStream zos, String basePath) throws IOException {
        // The entry name drops the base path and the separator after it, then adds a backslash:
        // base "D:\r" and directory "D:\r\sub" give "sub\". An empty directory still gets this
        // entry before the early return.
        ZipEntry ze = new ZipEntry(file.getPath().substring(basePath.length() + 1) + "\\");
        zos.putNextEntry(ze);
        File[] fileList = file.listFiles();
        if (fileList.length == 0) {
            return;
        }
        for (int i = 0; i < fileList.length; i++) {
            File f = fileList[i];
            if (f.isFile()) {
                fileToZip(f, zos, basePath);
            } else if (f.isDirectory()) {
                dirToZip(f, zos, basePath);
            }
        }
    }

    /**
     * @param file
     * @param zos
     * @param basePath
     * @throws IOException
     */
    private static void fileToZip(File file, ZipOutputStream zos, String basePath) throws IOException {
        String zipFileName = file.getPath();
        String strBasePath = basePath;
        basePath.length();
        // Only the base-path prefix is removed, so base "D:\g\" and file "D:\g\a.txt" give entry
        // "a.txt"; a base without the trailing separator leaves a leading one.
        String strSubString = file.getPath().substring(basePath.length());
        ZipEntry ze = new ZipEntry(strSubString);

        // Entries get the default Unix file permission so the archive records a mode for each
        // file.
        ze.setUnixMode(UnixStat.DEFAULT_FILE_PERM);
        zos.putNextEntry(ze);
        FileInputStream ofis = new FileInputStream(file);
        BufferedInputStream obis = new BufferedInputStream(ofis);
        int count = 0;
        final int BUFFER = 1024;
        byte odata[] = new byte[BUFFER];
        // The entry data is written in 1024-byte chunks; only the file input is closed, and the
        // zip stream stays open for the caller's next entry.
        while ((count = obis.read(odata, 0, BUFFER)) != -1) {
            zos.write(odata, 0, count);
        }
        obis.close();
    }


    public static void compress(String fromFile,
                                String toPathDir,
                                String zipName,
                                String basePath) throws IOException {
        File f = new File(fromFile);
        compress(f, toPathDir, zipName, basePath);
    }

    private static void compress(File fromFile, String toPathDir, String zipName, String basePath) throws IOException {
        // The archive path is the target directory, a separator and the zip name.
        String tPath = toPathDir + File.separator + zipName;
        File of = fromFile;
        File[] fList = of.listFiles();
        FileOutputStream ofos = new FileOutputStream(tPath);
        ZipOutputStream ozos = new ZipOutputStream(new BufferedOutputStream(ofos));
        // GBK sets the encoding of entry names, so non-ASCII file names are written in that code
        // page.
        ozos.setEncoding("GBK");
        for (int i = 0; i < fList.length; i++) {
            // Only plain files at the top level are added; subdirectories are skipped.
            if (fList[i].isFile()) {
                fileToZip(fList[i], ozos, basePath);
            }
        }
        ozos.close();
    }

    public static void main(String args[]) {
        String path = "D:\\reportgenpath\\";
        String path2 = "D:\\reporterrorbak\\test.zip";
        try {
            // The base path equals the source directory, so each entry is just the bare file name.
            compress(path, "D:\\reporterrorbak\\", "test.zip", path);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
