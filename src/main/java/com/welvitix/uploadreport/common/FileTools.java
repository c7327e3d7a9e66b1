/*
 * Static helpers for local files: read a whole file, move, copy or delete a single file, and
 * delete or copy a directory tree. The single-file helpers log a failure and report it as null or
 * false, while the directory helpers throw IOException.
 */
package com.welvitix.uploadreport.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * 本地文件操作工具类
 */
public class FileTools {

	private static Logger log = Logger.getLogger(FileTools.class);

	/**
	 * 读取整个文件内容
	 * @return 读取失败时为null
	 */
	public static byte[] createArrByteWithFile(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			log.error("读取文件失败：" + file, e);
			return null;
		}
	}

	/**
	 * 移动文件，目标已存在时覆盖，目标目录不存在时创建
	 */
	public static boolean moveLocalFile(String strSrcPath, String strDstPath) {
		try {
			File fileDst = new File(strDstPath);
			// A bare file name has no parent, so no directory is made.
			if (fileDst.getParentFile() != null) {
				fileDst.getParentFile().mkdirs();
			}
			Files.move(new File(strSrcPath).toPath(), fileDst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			log.error("移动文件失败：" + strSrcPath + " -> " + strDstPath, e);
			return false;
		}
	}

	/**
	 * 删除文件
	 */
	public static boolean deleteLocalFile(String strFilePath) {
		File file = new File(strFilePath);
		// Only regular files are deleted; a directory or a missing path gives false.
		if (file.isFile()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * 复制文件，目标已存在时覆盖
	 */
	public static boolean copyFile(String strSrcPath, String strDstPath) {
		try {
			Files.copy(new File(strSrcPath).toPath(), new File(strDstPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			log.error("复制文件失败：" + strSrcPath + " -> " + strDstPath, e);
			return false;
		}
	}

	/**
	 * 删除文件或整个目录
	 */
	public static void delDir(String strPath) throws IOException {
		delete(new File(strPath));
	}

	private static void delete(File file) throws IOException {
		// A symbolic link is not listed, so it is deleted itself and the files it points to are
		// left alone; a plain file lists as null and is deleted directly.
		File[] arrFile = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (arrFile != null) {
			for (int i = 0; i < arrFile.length; i++) {
				delete(arrFile[i]);
			}
		}
		// A failed delete counts as an error only if the path still exists, so a path that is
		// already gone is not an error.
		if (!file.delete() && Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("不能删除：" + file);
		}
	}

	/**
	 * 递归复制目录，目标目录不存在时创建
	 */
	public static void copyDirRecur(String strSrcDir, String strDstDir) throws IOException {
		File dirSrc = new File(strSrcDir);
		File[] arrFile = dirSrc.listFiles();
		// listFiles gives null for a missing path or a plain file, and both are reported as not a
		// directory.
		if (arrFile == null) {
			throw new IOException("不是目录：" + strSrcDir);
		}
		File dirDst = new File(strDstDir);
		dirDst.mkdirs();
		for (int i = 0; i < arrFile.length; i++) {
			File fileDst = new File(dirDst, arrFile[i].getName());
			if (arrFile[i].isDirectory()) {
				copyDirRecur(arrFile[i].getPath(), fileDst.getPath());
			} else {
				Files.copy(arrFile[i].toPath(), fileDst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
