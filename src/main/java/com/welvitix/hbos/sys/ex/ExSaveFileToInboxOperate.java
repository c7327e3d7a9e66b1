/*
 * An upload operation that always reports company code "self" and a fixed browser-upload name,
 * whatever the service or parameters are.
 */
package com.welvitix.hbos.sys.ex;

import com.welvitix.core.web.ABCService;
import com.welvitix.core.web.OperateParameter;
import com.welvitix.core.web.operate.ExUploadFileOperate;

public class ExSaveFileToInboxOperate extends ExUploadFileOperate {
	
	protected String[] getCompCodeAndName(ABCService service,
			OperateParameter parameter) {
		return new String[]{"self","浏览器上传"};
	}

}
