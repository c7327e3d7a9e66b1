package com.welvitix.core.web;

import com.welvitix.core.utils.WebUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request as an operate sees it: the request and response, the operate name (the last
 * segment of the servlet path, without its extension), the login session and the request XML.
 * No caller shows where paging comes from, so offset and limit are 0 and callers use their
 * defaults.
 */
public class OperateParameter {

    private HttpServletRequest _request;

    private HttpServletResponse _response;

    private String _operate;

    private AbcSession _session;

    private String _requestXml;

    private long _offset = 0;

    private long _limit = 0;

    public static OperateParameter parseHttpServletRequest(HttpServletRequest request, HttpServletResponse response) {
        OperateParameter p = new OperateParameter();
        p._request = request;
        p._response = response;
        String path = request.getServletPath();
        path = path.substring(path.lastIndexOf('/') + 1);
        int period = path.lastIndexOf('.');
        p._operate = period < 0 ? path : path.substring(0, period);
        p._session = DefaultSessionManager.getSession(request);
        return p;
    }

    public HttpServletRequest getHttpRequest() {
        return _request;
    }

    public HttpServletResponse getHttpResponse() {
        return _response;
    }

    public String getOperate() {
        return _operate;
    }

    /** null when the request has no login */
    public AbcSession getSession() {
        return _session;
    }

    /**
     * The request body, read on first use, so a request forwarded before that still has its body.
     */
    public String getRequestXml() throws OperateException {
        if (_requestXml == null) {
            try {
                _requestXml = WebUtils.getContentFromRequest(_request);
            } catch (IOException e) {
                throw new OperateException(e.getLocalizedMessage(), e);
            }
        }
        return _requestXml;
    }

    public long getOffset() {
        return _offset;
    }

    public long getLimit() {
        return _limit;
    }
}
