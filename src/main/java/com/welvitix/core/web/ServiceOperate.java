package com.welvitix.core.web;

import org.springframework.web.servlet.ModelAndView;

/**
 * A request handler run by ABCServiceController; it writes its result through
 * ABCService.writeResultToResponse.
 */
public interface ServiceOperate {
    public ModelAndView handleRequest(ABCService service, OperateParameter parameter) throws OperateException;
}
