/*
 * Runs the stored procedure named by PROC_NAME, with the single argument "-1", through the
 * service's relational DAO. The call is skipped when the configured recreate-procedure property is
 * "none". The method returns null either way, so no view is produced.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.core.dao.RelationalParameter;
import com.welvitix.core.dao.impl.proc.AbstractProcProcessor;
import com.welvitix.core.web.ABCService;
import com.welvitix.core.web.AbstractOperate;
import com.welvitix.core.web.OperateException;
import com.welvitix.core.web.OperateParameter;

import org.springframework.web.servlet.ModelAndView;

public class RecreateProcedureOperate extends AbstractOperate {

	String PROC_NAME = "sysAutoProcedureCreateStart";
	/* (non-Javadoc)
	 * @see com.welvitix.core.web.AbstractOperate#handleRequest(com.welvitix.core.web.ABCService, com.welvitix.core.web.OperateParameter)
	 */
	public ModelAndView handleRequest(ABCService service, OperateParameter parameter)
			throws OperateException {
		
		// Any other value, including a missing property, leads to the procedure call.
		String value = service.getVhFileSource().getProperties().getProperty(AbstractProcProcessor.CONF_RECREATE_PROC_KEY);
		if("none".equals(value))
			return null;
		
		RelationalParameter param = new RelationalParameter(PROC_NAME,null,new String[]{"-1"});
		service.getRelationalDao().execute(param);
		return null;
	}

}
