/*
 * Packs a file or a whole directory tree into one zip archive using the Apache Ant zip streams.
 * The public method turns the source path into a File. A private overload opens the output with
 * GBK entry names and picks the starting entry path. A recursive walk then copies each file into
 * its own entry.
 */
package com.welvitix.base.mvc.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 该类用于压缩
 */
public class ZipCompresser
{
    /**
     * Only static methods are used, so no instances are made.
     */
    private ZipCompresser()
    {}

    /**
     * 使用zip进行压缩
     * @param fromFileName String
     * @param toZipFileName String
     * @throws Exception
     */
    public static void zip(String fromFileName, String toZipFileName) throws Exception
    {

        String zipFileName = toZipFileName;
     zip(new File(fromFileName), zipFileName);
    }

    private static void zip(File fromInputFile , String toZipFileName) throws Exception
    {
           ZipOutputStream out = new ZipOutputStream(new FileOutputStream(toZipFileName));
           out.setEncoding("gbk");
           // A directory starts with an empty base so entry names are relative to its contents,
           // while a single file keeps its own name, e.g. "a.txt".
           zip(fromInputFile, out, fromInputFile.isDirectory() ? "" : fromInputFile.getName());
           out.close();
    }

    /**
     * Recursive walk. base is the entry path relative to the source root, and the first call
     * passes "" for a directory or the file's own name for a single file.
     */
    private static void zip(File fromInputFile, ZipOutputStream out, String base) throws Exception{
       if (fromInputFile.isDirectory()) {
             File[] files = fromInputFile.listFiles();
             // The separator is added only after a non-empty base, so top-level children become
             // "x.txt" rather than "/x.txt".
             base = base.length()==0 ? "" : base+File.separatorChar;
             for (int i = 0; i < files.length; i++) {
                    zip(files[i], out, base+files[i].getName());
             }
       } else {
            out.putNextEntry(new ZipEntry(base));
           FileInputStream in = new FileInputStream(fromInputFile);
           BufferedInputStream bin = new BufferedInputStream(in);
           int count=0;
           final int BUFFER=1024;
           byte bufferData[] = new byte[BUFFER];
           // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
           while ((count = bin.read(bufferData, 0, BUFFER)) != -1) {
                  out.write(bufferData, 0, count);
            }
           in.close();
       }
    }

    public static void main(String[] args)
    {
        try{
            // Sample run with fixed paths, where any exception is only printed.
            ZipCompresser.zip("d:\\测试", "D:\\打包测试3.zip");
        }catch(Exception e)
        {e.printStackTrace();}
    }
}
