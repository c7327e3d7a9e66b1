/*
 * Entry point for system-log requests: the logical ID sysLog_export is delegated to
 * LogBO.assemble, and any other ID gets the reply envelope with its error element filled in.
 */
package com.welvitix.hbos.sys.log.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.hbos.sys.log.model.LogBO;

import javax.servlet.http.HttpServletRequest;

/**
 * @description	日志管理逻辑入口
 */

public class LogAction extends Action
{


	public String execute(HttpServletRequest request)
	{
 		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";
		BaseVO vo = new BaseVO(request);
		String id = vo.getID(); //取逻辑ID
		LogBO logBO = new LogBO();
		// Trimming lets an ID with surrounding spaces still match.
		if(id.trim().equals("sysLog_export"))
		{
			return logBO.assemble(vo);
		}else
		   return xml.replaceAll("<error/>","<error>无此功能</error>");

	}

}
