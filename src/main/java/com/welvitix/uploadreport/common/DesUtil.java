/*
 * Encrypts and decrypts whole files with DES, using one key built from a password in the
 * constructor for both directions. The public File methods open the streams and hand them to
 * private loops. These copy 1024-byte chunks through a CipherOutputStream or CipherInputStream and
 * close both streams at the end. Errors are logged and reported as a false result instead of being
 * thrown. Because buf is an instance field, one instance must not run two copies at the same time.
 */
package com.welvitix.uploadreport.common;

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

import org.apache.log4j.Logger;

/**
 * 文件加密解密工具类
 * 
 * 
 */
public class DesUtil {

	Logger log = Logger.getLogger(getClass());

	Cipher ecipher;

	Cipher dcipher;

	public DesUtil(String password) {

		try {
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance("DES");
			byte[] b = new byte[56];
			// The password bytes fill the start of a zero-initialised 56-byte array. DESKeySpec
			// reads only the first 8 bytes, so bytes after the eighth do not change the key. A
			// password longer than 56 bytes makes arraycopy throw, which is caught and logged.
			System.arraycopy(password.getBytes(), 0, b, 0, password.getBytes().length);
			SecretKey key = keyFac.generateSecret(new DESKeySpec(b));

			ecipher = Cipher.getInstance("DES");
			dcipher = Cipher.getInstance("DES");
			ecipher.init(Cipher.ENCRYPT_MODE, key);
			dcipher.init(Cipher.DECRYPT_MODE, key);

		} catch (Exception e) {
			log.error("DesUtil", e);
		}

	}

	/**
	 * Shared read buffer for both directions; each loop writes only the numRead bytes actually
	 * read.
	 */
	byte[] buf = new byte[1024];

	private boolean encrypt(InputStream in, OutputStream out) {

		boolean ret = false;
		try {

			// Wrapping the stream makes every write pass through the encrypting cipher.
			out = new CipherOutputStream(out, ecipher);

			int numRead = 0;

			// read returns -1 at end of input, which ends the copy.
			while ((numRead = in.read(buf)) >= 0) {

				out.write(buf, 0, numRead);

			}

			// Closing the cipher stream is what writes the final padded block; without it the
			// output is cut short.
			out.close();

			in.close();
			ret = true;
		} catch (IOException e) {

			log.error("DesUtil.encrypt", e);

		}
		return ret;

	}

	public boolean encrypt(File infile, File outfile) {
		boolean ret = false;
		try {
			ret = encrypt(new FileInputStream(infile),
					new FileOutputStream(outfile));

		} catch (IOException e) {
			log.error("DesUtil.encrypt", e);
		}
		return ret;

	}
	

	private boolean decrypt(InputStream in, OutputStream out) {

		boolean ret = false;
		try {
			in = new CipherInputStream(in, dcipher);

			int numRead = 0;

			while ((numRead = in.read(buf)) >= 0) {

				out.write(buf, 0, numRead);

			}

			// The decrypted tail is produced while reading, so out only has to be closed here.
			out.close();

			in.close();
			ret = true;

		} catch (IOException e) {
			log.error("DesUtil.decrypt", e);

		}

		return ret;

	}

	public boolean decrypt(File infile, File outfile) {
		boolean ret = false;
		try {
			ret = decrypt(new FileInputStream(infile),
					new FileOutputStream(outfile));

		} catch (IOException e) {
			log.error("DesUtil.decrypt", e);
		}
		return ret;

	}

}
