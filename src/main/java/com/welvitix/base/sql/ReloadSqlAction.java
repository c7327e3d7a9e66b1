/*
 * Handles a request to reload every SQL definition: it finds the Spring root context through the
 * session's servlet context, fetches the sqlDefineStore bean, calls reloadAll on it, and answers
 * with a fixed XML reply.
 */
package com.welvitix.base.sql;

import com.welvitix.base.mvc.control.Action;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ReloadSqlAction extends Action {
    @Override
    public String execute(HttpServletRequest request) {
    	// getSession() creates a session if the request has none, so this works for a first
    	// request too.
    	ServletContext servletContext = request.getSession().getServletContext();
		
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		LoadSqlDefineTask task = (LoadSqlDefineTask)context.getBean("sqlDefineStore");
		task.reloadAll();
		
		// Only the empty msg element is filled in; all other elements stay empty.
		return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<msg/>", "<msg>操作成功</msg>");
    }
}
