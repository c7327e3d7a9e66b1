/*
 * Reads the whole request body and prints it re-decoded from ISO-8859-1 bytes as UTF-8, then
 * answers with the contents of sys/select.xml under the web application root; any exception gives
 * an empty reply.
 */
package com.welvitix.hbos.sys.dict;

import com.welvitix.base.mvc.control.Action;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;

import javax.servlet.http.HttpServletRequest;

public class DictManaAction extends Action{

	public String execute(HttpServletRequest request) {
		
		try {
			BufferedReader in = request.getReader();
			String strXml = "";
			String line = "";
			while ((line = in.readLine()) != null) {   
				strXml += line;  
			}
			
			System.out.println(new String(strXml.getBytes("ISO8859_1"),"UTF-8"));
			File file = new File(request.getRealPath("") + "/sys/select.xml");
			FileInputStream stream = new FileInputStream(file);
			try {
				// The buffer is sized from the file length so the text is built from a single read
				// call.
				byte[] b = new byte[(int) file.length()];
				stream.read(b);
				strXml =  new String(b);
				return strXml;
			} finally {
				stream.close();
			}
		} catch (Exception ex) {
			
		}
		// Reached only when an exception was caught above.
		return "";

	}

}
