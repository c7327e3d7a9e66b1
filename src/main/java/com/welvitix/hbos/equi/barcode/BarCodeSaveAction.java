/*
 * Passes the request, wrapped as a BaseVO, together with the web application's real root path to
 * BaseRO.execBarCode and returns its result.
 */
package com.welvitix.hbos.equi.barcode;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;

import javax.servlet.http.HttpServletRequest;

public class BarCodeSaveAction extends Action {


	public String execute(HttpServletRequest request) {
		return BaseRO.execBarCode(new BaseVO(request),
										request.getRealPath("/"));
	}

}
