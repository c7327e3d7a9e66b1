/*
 * Dispatches a permission request on its subfunction parameter: "module" returns the full module
 * tree, "tree" returns one user's permissions for a module in a company and copy scope, and
 * "update" saves submitted permissions. Each path uses a new UserBO and returns its XML string as
 * it stands.
 */
package com.welvitix.hbos.sys.privs.user.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.hbos.sys.privs.user.model.UserBO;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户权限
 * 
 */
public class UserAction extends Action {
	public String execute(HttpServletRequest request) {
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";

		BaseVO vo = new BaseVO(request);
		UserBO BO = new UserBO();
		String subf = vo.get("subfunction").trim().toLowerCase();
		if (subf.equals("module")) {
			return BO.getModule();
		} else if (subf.equals("tree")) {
			String user_code = vo.get("user_code").toLowerCase();
			String comp_code = vo.get("comp_code").trim().toLowerCase();
			String copy_code = vo.get("copy_code").trim().toLowerCase();
			String user_id = vo.get("user_id").trim().toLowerCase();
			String module = vo.get("module").trim().toLowerCase();
			return BO.getModule(user_code, comp_code, copy_code, user_id,
					module);
		} else if (subf.equals("update")) {
			return BO.update(vo);
		} else {
			// Any other subfunction returns the response template with only its error element
			// filled.
			return xml.replaceAll("<error/>", "<error>无此功能</error>");
			
		}
	}
}
