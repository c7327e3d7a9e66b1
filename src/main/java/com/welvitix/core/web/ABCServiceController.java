package com.welvitix.core.web;

import com.welvitix.core.config.VHFileSource;
import com.welvitix.core.dao.RelationalDao;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs ServiceOperates for the servlets and ServiceJobs for the application, handing them the
 * relational DAO and the file source it is given (bean "abcService").
 */
public class ABCServiceController implements ABCService {

    private RelationalDao _relationalDao;

    private VHFileSource _vhFileSource;

    public void setRelationalDao(RelationalDao relationalDao) {
        _relationalDao = relationalDao;
    }

    public void setVhFileSource(VHFileSource vhFileSource) {
        _vhFileSource = vhFileSource;
    }

    public RelationalDao getRelationalDao() {
        return _relationalDao;
    }

    public VHFileSource getVhFileSource() {
        return _vhFileSource;
    }

    /**
     * Builds the OperateParameter, lets the login session check the login and the permission for
     * the operate, then runs the operate, which writes its own result. A request without a login
     * session runs unchecked: the servlet has already decided whether the operate needs a login.
     */
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ServiceOperate operate)
            throws OperateException {
        OperateParameter parameter = OperateParameter.parseHttpServletRequest(request, response);
        AbcSession session = parameter.getSession();
        if (session != null) {
            session.checkLogin();
            session.checkPermit(this, parameter);
        }
        operate.handleRequest(this, parameter);
    }

    public void handleJob(ServiceJob job, Object parameter) throws OperateException {
        job.doWork(this, parameter);
    }

    public void writeResultToResponse(HttpServletResponse response, String result, String contentType)
            throws OperateException {
        response.setContentType(contentType + "; charset=GBK");
        try {
            PrintWriter out = response.getWriter();
            out.print(result);
            out.flush();
        } catch (IOException e) {
            throw new OperateException(e.getLocalizedMessage(), e);
        }
    }
}
