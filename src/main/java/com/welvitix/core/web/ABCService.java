package com.welvitix.core.web;

import com.welvitix.core.config.VHFileSource;
import com.welvitix.core.dao.RelationalDao;

import javax.servlet.http.HttpServletResponse;

/**
 * What operates and jobs get from the framework: its beans, the job runner and the response
 * writer.
 */
public interface ABCService {
    public RelationalDao getRelationalDao();

    public VHFileSource getVhFileSource();

    public void handleJob(ServiceJob job, Object parameter) throws OperateException;

    /**
     * Writes result as the response body with the given content type (charset GBK).
     */
    public void writeResultToResponse(HttpServletResponse response, String result, String contentType) throws OperateException;
}
