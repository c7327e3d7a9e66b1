/*
 * Saves one uploaded picture under the web application's upload/equi directory. It answers with an
 * HTML page whose onload calls parent.returnHandle with '1' on success, or '0' when the upload
 * returns false or anything throws.
 */
package com.welvitix.hbos.equi.change.fittingsin;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.upload.HttpFile;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UploadPicture extends Action {
	private static Logger log = Logger.getLogger(UploadPicture.class);

	public UploadPicture() {
	}

	public String execute(HttpServletRequest request) {
		String picture_name = request.getParameter("picture_name");
		String file_path = request.getRealPath("");
		try {
			// Keeps only the part after the last slash or backslash, so "C:\pics\a.jpg" becomes
			// "a.jpg". A missing picture_name throws here and yields '0'.
			picture_name = picture_name.substring(Math.max(picture_name.lastIndexOf("\\"),
														 picture_name.lastIndexOf("/")) + 1);
			if (! HttpFile.uploadFile(request,
									  file_path + "/upload/equi/" +
									  picture_name)) {
				return
						"<html><head><script language='javascript'>function init() {parent.returnHandle('0');}</script></head><body onload='init();'></body></html>";
			}

			return
					"<html><head><script language='javascript'>function init() {parent.returnHandle('1');}</script></head><body onload='init();'></body></html>";
		}
		catch (Exception ex) {
			log.error(ex.getMessage());
			return
					"<html><head><script language='javascript'>function init() {parent.returnHandle('0');}</script></head><body onload='init();'></body></html>";
		}
	}
}
