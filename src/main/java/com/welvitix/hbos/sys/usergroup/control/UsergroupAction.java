/*
 * Dispatches user-group permission requests by the subfunction parameter to UsergroupBO, which
 * returns the module list, one group's permission tree for a module, or the result of saving
 * submitted permissions.
 */
package com.welvitix.hbos.sys.usergroup.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.hbos.sys.usergroup.model.UsergroupBO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UsergroupAction extends Action {
  public String execute(HttpServletRequest request) {
    // This template reply is used only when no subfunction matches, with its error element filled
    // in.
    String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";
    BaseVO vo = new BaseVO(request);
    HttpSession session = request.getSession(false);
    String compCode = (String)session.getAttribute("CompCode");
    String copyCode = (String)session.getAttribute("CopyCode");
    // Missing company or copy codes from the session become empty strings before UsergroupBO is
    // built.
    compCode = compCode==null?"":compCode;
    copyCode = copyCode==null?"":copyCode;
    UsergroupBO usergroupBO = new UsergroupBO(compCode,copyCode);
    // The subfunction is trimmed and lower-cased, so "MODULE" and " module " both select the
    // module list.
    String subf = vo.get("subfunction").trim().toLowerCase();
    if (subf.equals("module")) return usergroupBO.getModule();
    else if (subf.equals("tree")){
      // The group code and module are trimmed and lower-cased in the same way before the tree
      // lookup.
      String group_code = vo.get("code").trim().toLowerCase();
      String module = vo.get("module").trim().toLowerCase();
      return usergroupBO.getModule(group_code,module);
    } else if (subf.equals("update")){
      return usergroupBO.update(vo);
    } else return xml.replaceAll("<error/>","<error>无此功能</error>");
  }
}
