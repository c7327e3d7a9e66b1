/*
 * Extracts zip archives into a directory and packs files or folders into zip archives, all through
 * java.util.zip streams. Three extractors differ only in how they report: decompress throws,
 * unZipFile returns one of the status constants, and unzipFileTo returns the names of the entries
 * it wrote. Each of them passes the file entries it writes through checkInsideDir first, so an
 * entry that resolves outside the destination stops the run. On the packing side, zipNewFile
 * stores one file under its base name, zip recurses through a folder tree, and compress packs the
 * top-level files of a folder by way of fileToZip. Every method opens and closes its own streams
 * and shares no mutable state.
 */
package com.welvitix.uploadreport.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 
 * 
 * 文件解压(UnZip)及压缩(Zip)类
 */

public class VhZipFile 
{
    /**
     * Status codes used by unZipFile and zipNewFile: zero is success and each negative value names
     * the stage that failed.
     */
    public static final int UN_ZIP_FILE_OK = 0;
    public static final int UM_ZIP_FILE_ERROR_FILENOTEXIST = -1;
    public static final int UM_ZIP_FILE_ERROR_FILECREATE = -2;
    /**
     * Returned for any caught IOException, including failures while zipping and entries refused by
     * checkInsideDir.
     */
    public static final int UM_ZIP_FILE_ERROR_BADZIPPEDFILE = -3;
	
    
    
    /**
     * Chunk size in bytes for decompress reads, its BufferedOutputStream and fileToZip reads.
     */
    static final int BUFFER = 1024;  
    /**
     * Static buffer that is not guarded and not used: compress and decompress read into their own
     * local buffers, so two threads running them at once do not share an array.
     */
    private static byte[] odata = new byte[BUFFER];

    /**
     * Compares canonical paths, which resolve ".." and links, and requires target to start with
     * base plus a separator; e.g. base /out with entry "../etc/x" gives /etc/x, which lacks the
     * prefix "/out/", so an IOException is thrown.
     */
    private static void checkInsideDir(File baseDir, File target) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        // The appended separator stops a sibling such as /out2/x from matching base /out; a root
        // such as "/" already ends with one.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // A target equal to the base itself also fails, because its canonical path lacks the
        // trailing separator.
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + target.getPath());
        }
    }

    // 将zip文件解压到指定目录   
    @SuppressWarnings("resource")
	public static void decompress(File zipFile,String toDirPath) throws IOException  
    {  
            // No separator is added between toDirPath and the entry name, so toDirPath must end
            // with one; "/tmp/out/" plus "a/b.txt" gives "/tmp/out/a/b.txt".
            FileInputStream fis = new FileInputStream(zipFile);  
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis)); 
            
            ZipEntry ze = null;
            byte[] data = new byte[BUFFER];
            while((ze = zis.getNextEntry()) != null)
            {
        		if (ze.isDirectory())
        		{
        			new File(toDirPath + ze.getName());
        		}else{
        			
        			File f = new File(toDirPath + ze.getName());  
        			// Runs before any folder is made or file opened, so a refused entry aborts
        			// extraction with an IOException while earlier files stay on disk.
        			checkInsideDir(new File(toDirPath), f);
        			File parent = f.getParentFile();  
        			// mkdirs creates every missing ancestor, which is needed when the archive
        			// lists files without separate folder entries.
        			if (parent != null && (!parent.exists())) {  
        				parent.mkdirs();
        			} 
        			
        			FileOutputStream fos = new FileOutputStream(toDirPath + ze.getName());  
        			BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);  
        			int count = 0;  
        			// read returns -1 at the end of the current entry, not the archive, so this
        			// loop copies exactly one entry.
        			while ((count = zis.read(data, 0, BUFFER)) != -1) {  
        				bos.write(data, 0, count);  
        			}  
        			bos.flush();  
        			bos.close(); 
        		}
        		
            }
            zis.close(); 
    } 

    /*
     * 解压文件到指定目录
     * 
     * @parameter fileFullNameZipped 压缩文件名（全路径）
     * @parameter dirUnzipped 解压到的目录
     * @return 操作符，参照类中常数
     */
    public static int unZipFile(String fileFullNameZipped, String dirUnzipped )
    {
	    // Any IOException, the one from checkInsideDir included, is reported as BADZIPPEDFILE.
	    try 
	    {
	    	File fZipped =new File(fileFullNameZipped);
	        if(!fZipped.exists())
	        {
	            return UM_ZIP_FILE_ERROR_FILENOTEXIST;
	        }
	        
	        ZipInputStream zipis = new ZipInputStream(new  FileInputStream(fZipped));
	        ZipEntry zipEntry = null ;
	        byte[] buffer = new byte[512];
	        while((zipEntry = zipis.getNextEntry())!=null)
	        {
	            int nBytesRead = 0;
	            String fileUnzipped = "";
	            
	            // An empty dirUnzipped writes entries relative to the working directory, which is
	            // also what new File("") canonicalises to in checkInsideDir.
	            if("".equals(dirUnzipped))
	            {
	                fileUnzipped = zipEntry.getName();
	            }
	            else
	            {
	                fileUnzipped = dirUnzipped + File.separator + zipEntry.getName();
	            }
	            
	            File fUnzipped = new File(fileUnzipped);
	            checkInsideDir(new File(dirUnzipped), fUnzipped);
	            if(zipEntry.isDirectory())
	            {
	                fUnzipped.mkdirs();
	                continue;
	            }
	            // createNewFile does not create parent folders, so they are made first.
	            if(fUnzipped.getParentFile() != null)
	            {
	                fUnzipped.getParentFile().mkdirs();
	            }
	            // createNewFile returns false for an existing file; the existence check still
	            // passes and FileOutputStream truncates it, so existing files are overwritten.
	            fUnzipped.createNewFile();
	            if(!fUnzipped.exists())
	            {
	                return UM_ZIP_FILE_ERROR_FILECREATE;
	            }
	            
	            FileOutputStream fOut = new FileOutputStream(fUnzipped);
	            int nOffset = 0;
	            int nBytesPer = 512;
	            
	            while((nBytesRead = zipis.read(buffer, 0, nBytesPer))>0)
	            {
	                fOut.write(buffer, 0, nBytesRead);
	                nOffset+=nBytesRead;
	            }
	            
	            fOut.close();
	        }
	        
	        zipis.close();
	        
	        return UN_ZIP_FILE_OK;
	        
	    } 
	    catch (IOException ioe) 
	    {
	        return UM_ZIP_FILE_ERROR_BADZIPPEDFILE;
	    } 
    }

    
    
    
	/*
	 * 解压文件到指定目录
	 * 
	 * @parameter fileFullNameZipped 压缩文件名（全路径）
	 * @parameter dirUnzipped 解压到的目录
	 * @return 已解压出的条目名列表
	 */
	public static VhList unzipFileTo(String fileFullNameZipped, String dirUnzipped )
	{
		// A missing archive gives an empty list, and an error midway gives the names collected up
		// to that point.
		VhList listEntryName = new VhList();
		
		try 
		{
			File fZipped =new File(fileFullNameZipped);
			if(!fZipped.exists())
			{
				return listEntryName;
			}
			
			ZipInputStream zipis = new ZipInputStream(new  FileInputStream(fZipped));
			ZipEntry zipEntry = null ;
			byte[] buffer = new byte[512];
			while((zipEntry = zipis.getNextEntry())!=null)
			{
				int nBytesRead = 0;
				String fileUnzipped = "";
		            
				String strEntryName = zipEntry.getName();	
				if("".equals(dirUnzipped))
				{
					fileUnzipped = strEntryName;
				}
				else
				{
					fileUnzipped = dirUnzipped + File.separator + strEntryName;
				}
		            
				File fUnzipped = new File(fileUnzipped);
				checkInsideDir(new File(dirUnzipped), fUnzipped);
				// No parent folders are created here, so each entry's folder must already exist or
				// createNewFile throws and the partial list is returned.
				fUnzipped.createNewFile();
				if(!fUnzipped.exists())
				{
					return listEntryName;
				}
		            
				FileOutputStream fOut = new FileOutputStream(fUnzipped);
				int nOffset = 0;
				int nBytesPer = 512;
		            
				while((nBytesRead = zipis.read(buffer, 0, nBytesPer))>0)
				{
					fOut.write(buffer, 0, nBytesRead);
					nOffset+=nBytesRead;
				}
		            
				fOut.close();
		            
				// Added only after the entry's bytes are written and the file closed.
				listEntryName.addItem(strEntryName);
			}
		        
			zipis.close();
		        
			return listEntryName;
		        
		} 
		catch (IOException ioe) 
		{
			return listEntryName;
		} 
    }


    
    /*
     * 压缩文件
     * 
     * @parameter fileFullNameUnzipped   需要压缩的文件（全路径）
     * @parameter fileNameZipped  结果zip完整文件路径名
     * @return 操作符，参照类中常数
     */
    public static int zipNewFile(String fileFullNameUnzipped, String fileNameZipped)
    {
	    try
	    {
	        File fZipped = new File(fileNameZipped);
	        // The archive file is created before the source is checked, so a missing source still
	        // leaves an archive file behind.
	        fZipped.createNewFile();
	        if(!fZipped.exists())
	        {
	            return UM_ZIP_FILE_ERROR_FILECREATE;
	        }
	            
	        ZipOutputStream zipos = new ZipOutputStream(new FileOutputStream(fZipped));
	        // DEFLATED lets size and CRC be computed while writing, so none are set on the
	        // ZipEntry.
	        zipos.setMethod(ZipOutputStream.DEFLATED);
	        
	        File fNext = new File(fileFullNameUnzipped);
	        if(!fNext.exists())
	        {
	            return UM_ZIP_FILE_ERROR_FILENOTEXIST;
	        }
	            
	        String fileNextName = fNext.getName();
	            
	        // Only the base name is stored: "/data/r/a.txt" becomes entry "a.txt".
	        zipos.putNextEntry(new ZipEntry(fileNextName));
	            
	        DataOutputStream os = new DataOutputStream(zipos);
	        FileInputStream fIn = new FileInputStream(fNext);
	        int nBytesRead = 0;
	        byte[] buffer = new byte[512];
	        int nOffset = 0;
	        int nBytesPer = 512;
	            
	        while((nBytesRead = fIn.read(buffer, 0, nBytesPer))>0)
	        {
	            os.write(buffer, 0, nBytesRead);
	            // The first read shorter than 512 bytes is taken as the end of the file and ends
	            // the loop.
	            if(nBytesRead<nBytesPer)
	            {
	                break;
	            }
	            nOffset+=nBytesRead;
	        }
	            
	        fIn.close();
	        os.close();
	        zipos.close();
	        
	        return UN_ZIP_FILE_OK; 
	    }
	    catch (IOException ioe)
	    {
	        return UM_ZIP_FILE_ERROR_BADZIPPEDFILE;
	    }
    }


/**
     * 将srcPath目录下的文件打包成zipFilename指定的zip文件
     * @param zipFilename :压缩后的zip文件路径
     * @param srcPath :待压缩的目录路径
     */
	public static void zip(String zipFilename,String srcPath) throws Exception {  
		 File zipFile=new File(zipFilename);  
		 if(!zipFile.exists()) zipFile.createNewFile();  
		 File srcFile=new File(srcPath);  
		 // listFiles returns null when srcPath is not a readable folder, and the recursive zip
		 // then throws NullPointerException on files.length.
		 File[] srcFiles=srcFile.listFiles();  
		 ZipOutputStream out=new ZipOutputStream(new FileOutputStream(zipFile));  
		 // The empty prefix makes names relative to srcPath, so its children are stored but not
		 // srcPath itself; /r/sub/a.txt becomes "sub/a.txt" with the platform separator.
		 zip(out,"",srcFiles);  
		 out.close();  
	}  

	/** 
	 * 
	*压缩 
	*@param out ZipOutputStream 
	*@param path 相对根目录的路径 
	 * @throws Exception 
	*/  
	public static void zip(ZipOutputStream out,String path,File[] files) throws Exception {  
	   ZipEntry entry=null;
	   
	   for(int i=0;i<files.length;i++){  
		   String filename=path+files[i].getName();  
		   if(files[i].exists()){  
		    // Folders get no entry of their own, so an empty folder leaves nothing in the archive.
		    if(files[i].isDirectory()){
		    	File[] tempFiles=files[i].listFiles(); 
		    	zip(out,filename+File.separator,tempFiles);  
		    }else{  
		     entry=new ZipEntry(filename);  
		     // putNextEntry closes the previous entry, and the caller's close finishes the last
		     // one.
		     out.putNextEntry(entry);  
		     InputStream in=new BufferedInputStream(new FileInputStream(files[i]));  
		     copyStream(in,out);  
		     in.close();  
		     out.flush();  
		    }  
		   }  
	  }  
	}  
	  
	/** 
	*从流中读取数据写入文件 
	 * @throws IOException 
	*/  
	public static void copyStream(InputStream in,OutputStream out) throws IOException {  

	   byte[] buff=new byte[4096];  
	   int bytesRead;  
	   // Copies until end of stream, flushing after every chunk.
	   while (-1 != (bytesRead = in.read(buff, 0, buff.length))) {  
	    out.write(buff, 0, bytesRead);  
	    out.flush();  
	   }  
	}




	/**
	 * Drops basePath plus one character, the separator after it, and appends a backslash; with
	 * basePath C:\r, folder C:\r\sub becomes entry "sub\". The folder entry is written before its
	 * children, so empty folders are kept.
	 */
	private static void dirToZip(File file, ZipOutputStream zos, String basePath) throws IOException { /* * 如果是文件夹，那么就获取下面的所有文件夹和文件，并且进行递归 */
	 ZipEntry ze = new ZipEntry(file.getPath().substring(basePath.length() +
	1) + "\\"); //关键是加上"\\"，父子目录之间的层级关系由"\\"来决定
	 zos.putNextEntry(ze);
	 File[] fileList = file.listFiles();
	 if (fileList.length == 0) { //如果是空目录，那么，不需要执行下面的，直接返回
	 return;
	 }
	 for (int i = 0; i < fileList.length; i++) {
	//递归
	 File f = fileList[i];
	 if (f.isFile()) {
	 // Every file shares the same basePath, so names stay relative to one root.
	 fileToZip(f, zos, basePath);
	 } else if (f.isDirectory()) {
	 dirToZip(f, zos, basePath);
	 }
	 }
	 }

			//压缩文件
		private static void fileToZip(File file, ZipOutputStream zos, String basePath) throws IOException {

			String strFilePath = file.getPath();
			String strBasePath = basePath;

			int iBaseLen = basePath.length();
			// No extra character is dropped here, so basePath must end with a separator;
			// "D:\reportgenpath\" and "D:\reportgenpath\a.txt" give entry "a.txt".
			String strSubString = file.getPath().substring(basePath.length());

			/*
			 * ZipEntry构造函数传递的参数为压缩文件中的文件名，类似于window下的诸如"sub\\123.txt"这样的文件名
			 * 也呈树状结构
			 */

			ZipEntry ze = new ZipEntry(strSubString);
			zos.putNextEntry(ze);

			FileInputStream ofis = new FileInputStream(file);
			BufferedInputStream obis = new BufferedInputStream(ofis);

			 int count = 0;
			 
			   byte[] odata = new byte[BUFFER];
			 while ((count = obis.read(odata, 0, BUFFER)) != -1) {  
				 zos.write(odata, 0, count);  
			 	}  

			 // The entry is left open; the next putNextEntry or closing the stream ends it.
			 obis.close();

			 }

		public static void compress(String fromFile,String toPathDir,String zipName,String basePath) throws IOException{
			File f = new File(fromFile);
			compress(f,toPathDir,zipName,basePath);
			
		}
			 
		/**
		 * Writes to toPathDir, a separator, then zipName, and packs only the regular files
		 * directly inside fromFile, skipping subfolders.
		 */
		private static void compress(File fromFile,String toPathDir,String zipName,String basePath) throws IOException{

		 String tPath = toPathDir+File.separator+zipName ;
		 File of = fromFile;
		 // A fromFile that is not a folder yields null here, and the loop throws after the archive
		 // file has been created.
		 File[] fList = of.listFiles();
		 FileOutputStream ofos= new FileOutputStream(tPath);
		 ZipOutputStream ozos = new ZipOutputStream(new BufferedOutputStream(ofos));
		{
			for(int i=0;i<fList.length;i++){
				if(fList[i].isFile()){
					fileToZip(fList[i], ozos, basePath);
				}
			}

		}
		// Closing flushes the buffer and writes the zip central directory; without it the archive
		// is incomplete.
		ozos.close();

		}
		 
		
		/**
		 * Packs the top-level files of a fixed folder, with basePath equal to that folder, so the
		 * entry names are bare file names.
		 */
		public static void main(String[] args) {
			String path = "D:\\reportgenpath\\";
			String path2 = "D:\\reporterrorbak\\test.zip";
			try {
				VhZipFile.compress(path, "D:\\reporterrorbak\\", "test.zip", path);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
