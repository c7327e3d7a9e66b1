/*
 * Routes a permission-setting request by its subfunction parameter to a new UserGroupBO and
 * returns that call's XML string. "module" lists modules, "tree" returns one group's permission
 * tree for a module and company/copy scope, and "update" saves submitted permissions. Any other
 * value gets an error envelope.
 */
package com.welvitix.hbos.sys.privs.usergroup.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.hbos.sys.privs.usergroup.model.UserGroupBO;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>Description: 权限设定</p>
 */
public class UserGroupAction extends Action {

    private static Logger log = Logger.getLogger(UserGroupAction.class);
    
    @Override
    public String execute(HttpServletRequest request) {
        // Envelope used only for an unknown subfunction; its empty error element is filled in by
        // plain text replacement.
        String xml = "<?xml version='1.0' encoding='GBK'?>" +
        		"<root>" +
        		"<msg/>" +
        		"<error/>" +
        		"<record><total>-1</total><begin>1</begin><end>2</end></record>" +
        		"<body/>" +
    			 "</root>";
        BaseVO vo = new BaseVO(request);
        UserGroupBO BO = new UserGroupBO();
        
        // Trimmed and lowercased first, so " Tree " still reaches the tree branch.
        String subf = vo.get("subfunction").trim().toLowerCase();
        if(subf.equals("module")) {
            return BO.getModule();
        }
        else if(subf.equals("tree")) {
            log.debug(subf+"--------");
            // Unlike the parameters below, group_code is lowercased but not trimmed.
            String group_code = vo.get("group_code").toLowerCase();
            String comp_code = vo.get("comp_code").trim().toLowerCase();
            String copy_code = vo.get("copy_code").trim().toLowerCase();
            String user_id   = vo.get("user_id").trim().toLowerCase();
            String module    = vo.get("module").trim().toLowerCase();
            
            return BO.getModule(group_code,comp_code,copy_code,user_id,module);
        }
        else if(subf.equals("update")) {
            return BO.update(vo);
        }
        else
            return xml.replaceAll("<error/>","<error>无此功能</error>");
    }
}
