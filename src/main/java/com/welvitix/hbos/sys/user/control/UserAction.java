/*
 * Dispatches user-permission requests by the subfunction parameter to UserBO, which returns the
 * module list, one user's permission tree for a module, or the result of saving submitted
 * permissions.
 */
package com.welvitix.hbos.sys.user.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.hbos.sys.user.model.UserBO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserAction extends Action {
  public String execute(HttpServletRequest request) {
    // This template reply is used only for an unknown subfunction, with its error element filled
    // in.
    String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";
    BaseVO vo = new BaseVO(request);
    HttpSession session = request.getSession(false);
    String compCode = (String)session.getAttribute("CompCode");
    String copyCode = (String)session.getAttribute("CopyCode");
    // Missing company or copy codes become empty strings before UserBO is built.
    compCode = compCode==null?"":compCode;
    copyCode = copyCode==null?"":copyCode;
    UserBO userBO = new UserBO(compCode,copyCode);
    // Matching trims spaces and ignores case, so " Tree " selects the tree branch.
    String subf = vo.get("subfunction").trim().toLowerCase();
    if (subf.equals("module")) return userBO.getModule();
    else if (subf.equals("tree")){
      String user_code = vo.get("code").trim().toLowerCase();
      String module = vo.get("module").trim().toLowerCase();
      return userBO.getModule(user_code,module);
    } else if (subf.equals("update")){
      return userBO.update(vo);
    } else return xml.replaceAll("<error/>","<error>无此功能</error>");
  }
}
