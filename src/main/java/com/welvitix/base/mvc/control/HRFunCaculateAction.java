/*
 * Runs an HR table formula calculation on values taken from the request and reports the outcome
 * inside an XML error element. Tables hr_talent and hr_title_emp go to HRFunCalculate2, and every
 * other table goes to HRFunCaculate. A non-empty message is returned as the error text; otherwise
 * a fixed completion text is returned.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.hbos.hr.HRFunCaculate;
import com.welvitix.hbos.hr.HRFunCalculate2;

import javax.servlet.http.HttpServletRequest;

/**
 *  HR表计算
 */
public class HRFunCaculateAction extends Action{

	public String execute(HttpServletRequest request){
		String xml = "<?xml version='1.0' encoding='GBK'?>" +
		"<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		BaseVO vo = new BaseVO(request);
		String user_id = vo.get("user_id");
		// A kind_id that is not an integer throws NumberFormatException.
		int kind_id = Integer.parseInt(vo.get("kind_id"));
		String table_id = vo.get("table_id");
		String comp_code = vo.get("comp_code");
		String copy_code = vo.get("copy_code");
		String acct_year = vo.get("acct_year");
		String acct_month = vo.get("acct_month");
		String localCond = vo.get("localCond");
		String localCondList = vo.get("localCondList");
		String mess = "";
		if("hr_talent".equals(table_id) || "hr_title_emp".equals(table_id)){
			HRFunCalculate2 hrFun = new HRFunCalculate2(user_id, kind_id, table_id, comp_code, copy_code, acct_year, acct_month, localCond, localCondList);
			mess = hrFun.formulaCalculate();
		}else{
			HRFunCaculate  hrFun = new HRFunCaculate(user_id, kind_id, table_id, comp_code, copy_code, acct_year, acct_month, localCond, localCondList);
			mess = hrFun.formulaCalculate();
		}
		
		// replaceAll treats its replacement as a pattern replacement, so a "$" or "\" in mess is
		// interpreted rather than copied literally.
		if(!"".equals(mess))
			return xml.replaceAll("<error/>", "<error>"+mess+"</error>");
		else
			return xml.replaceAll("<error/>", "<error>计算完成！</error>");
	}
}
