/*
 * Passes the request's parsed document to a Print built from the same request and returns the view
 * XML it produces.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.util.Print;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

public class PrintAction extends Action {

	@Override
	public String execute(HttpServletRequest request) {
		 BaseVO vo = new BaseVO(request);
		 Document printDoc = vo.getDocument();
		 Print prn = new Print(request);
		 return prn.getViewXml(printDoc);
	}

}
