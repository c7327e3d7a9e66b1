/*
 * Encrypts and decrypts byte streams with a DES key built from a pass phrase, and applies this to
 * single files or whole directory trees. The constructor prepares an encrypting and a decrypting
 * Cipher with the same key, and each stream method copies data through one of them. Each File
 * method handles one file or walks a directory, recreating its subdirectories under the output
 * path. The suffix variants add an extension when encrypting and require and strip it when
 * decrypting, so they pair up when given the same suffix and pass phrase.
 */
package com.welvitix.hbos.budg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {

	Cipher ecipher;
	Cipher dcipher;

	public DesUtil(String PASS_PHRASE) {
		try {
			SecretKeyFactory secFac = SecretKeyFactory.getInstance("DES");
			byte[] bytes = new byte[56];
			// The pass phrase bytes, in the platform default charset, go to the start of a
			// zero-filled array, and DESKeySpec reads only the first 8 bytes. So a 3-byte phrase
			// becomes those 3 bytes plus 5 zero bytes, and bytes past the 8th have no effect.
			System.arraycopy(PASS_PHRASE.getBytes(), 0, bytes, 0, PASS_PHRASE.getBytes().length);
			DESKeySpec ks = new DESKeySpec(bytes);

			SecretKey key = secFac.generateSecret(ks);
			// Plain "DES" takes the provider's default mode and padding, which is ECB with PKCS5
			// padding in the standard JDK provider, so 10 bytes of input encrypt to 16.
			ecipher = Cipher.getInstance("DES");
			dcipher = Cipher.getInstance("DES");
			ecipher.init(Cipher.ENCRYPT_MODE, key);
			dcipher.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception e) {
		}
	}

	/**
	 * Every encrypt and decrypt call on this instance shares this buffer and the two ciphers, so
	 * calls on one instance must not overlap.
	 */
	byte[] buf = new byte[1024];

	public void encrypt(InputStream in, OutputStream out) throws IOException {
		out = new CipherOutputStream(out, ecipher);
		int numRead = 0;
		while ((numRead = in.read(buf)) >= 0) {
			out.write(buf, 0, numRead);
		}
		// Closing the CipherOutputStream writes the final padded block, and both streams end up
		// closed.
		out.close();
		in.close();
	}
	/*
	 * infile 是明文文件,或者 明文目录,该目录不包含已加密的文件 outfile 是加密后输出的文件,或者是目录
	 */
	public void encrypt(File infile, File outfile) throws IOException {
		String outFilePath = outfile.getPath();
		// outfile is always treated as a directory: it is created if needed, and the result keeps
		// the input file's name inside it.
		if(infile.isFile()) {
			new File(outFilePath).mkdirs();
			File outF = new File(outFilePath + File.separator + infile.getName());
			this.encrypt(new FileInputStream(infile), new FileOutputStream(outF));
		}else {
			// Files go straight into outfile, and each subdirectory gets a directory of the same
			// name under it, so in/a.txt and in/sub/b.txt land at out/a.txt and out/sub/b.txt.
			File[] infList = infile.listFiles();
			for(int i = 0; i < infList.length; i++) {
				File outDir = new File(outFilePath); 
				if(infList[i].isDirectory()) {
					outDir = new File(outFilePath + File.separator + infList[i].getName());
					if(!outDir.exists())						
						outDir.mkdirs();
				}
				this.encrypt(infList[i], outDir);								
			}	
		}
	}
	/*
	 * infile 明文文件或者目录(不包含文件后缀) outfile 加密后文件或者目录(自动加上文件后缀)
	 * fix 文件后缀,对目录没有影响
	 * **/
	public void encrypt(File infile, File outfile,String fix) throws IOException {
		String outFilePath = outfile.getPath();
		if(infile.isFile()) {
			// Files that already end with the suffix are skipped. With ".des", a.txt becomes
			// a.txt.des and a.des is left alone.
			if(!infile.getName().endsWith(fix)) {
				new File(outFilePath).mkdirs();
				File outF = new File(outFilePath + File.separator + infile.getName() + fix);
				this.encrypt(new FileInputStream(infile), new FileOutputStream(outF));
			}
		}else {
			File[] infList = infile.listFiles();
			for(int i = 0; i < infList.length; i++) {
				File outDir = new File(outFilePath); 
				if(infList[i].isDirectory()) {
					outDir = new File(outFilePath + File.separator + infList[i].getName());
					if(!outDir.exists())						
						outDir.mkdirs();
				}
				this.encrypt(infList[i], outDir,fix);								
			}			
		}
	}
	/**
	 * Padding is removed when the ciphertext reaches its end, and both streams are closed
	 * afterwards.
	 */
	public void decrypt(InputStream in, OutputStream out) throws IOException {
		in = new CipherInputStream(in, dcipher);
		int numRead = 0;
		while ((numRead = in.read(buf)) >= 0) {
			out.write(buf, 0, numRead);
		}
		out.close();
		in.close();
	}
	/*
	 * infile 加密文件或者加密目录(不包含初始明文文件) outfile 解密后文件或者目录
	 * **/
	public void decrypt(File infile, File outfile) throws IOException {
		String outFilePath = outfile.getPath();
		if(infile.isFile()) {
			new File(outFilePath).mkdirs();
			File outF = new File(outFilePath + File.separator + infile.getName());
			this.decrypt(new FileInputStream(infile), new FileOutputStream(outF));
		}else {
			File[] infList = infile.listFiles();
			for(int i = 0; i < infList.length; i++) {
				File outDir = new File(outFilePath); 
				if(infList[i].isDirectory()) {
					outDir = new File(outFilePath + File.separator + infList[i].getName());
					if(!outDir.exists())						
						outDir.mkdirs();
				}
				this.decrypt(infList[i], outDir);								
			}		
		}
	}
	/*
	 * infile 加密文件或者加密目录(需要包含文件后缀) outfile 解密后文件或者目录
	 * **/
	public void decrypt(File infile, File outfile,String fix) throws IOException {
		String outFilePath = outfile.getPath();
		if(infile.isFile()) {
			// Only files ending with the suffix are decrypted, and the name is cut at the suffix's
			// last occurrence, so a.txt.des becomes a.txt.
			if(infile.getName().endsWith(fix)) {
				new File(outFilePath).mkdirs();
				File outF = new File(outFilePath + File.separator 
						+ infile.getName().substring(0,infile.getName().lastIndexOf(fix)));
				this.decrypt(new FileInputStream(infile), new FileOutputStream(outF));
			}
		}else {
			File[] infList = infile.listFiles();
			for(int i = 0; i < infList.length; i++) {
				File outDir = new File(outFilePath); 
				if(infList[i].isDirectory()) {
					outDir = new File(outFilePath + File.separator + infList[i].getName());
					if(!outDir.exists())						
						outDir.mkdirs();
				}
				this.decrypt(infList[i], outDir,fix);								
			}		
		}
	}	
	
	public static void main(String[] args) {
		// Sample run that decrypts a directory tree of ".des" files into another directory.
		DesUtil du = new DesUtil("123");
		try {
			du.decrypt(new File("D:/ttttt/00006_200712_2"), new File("D:/ttttt/test1"),".des");
		} catch (IOException e) {
		}
	}
}
