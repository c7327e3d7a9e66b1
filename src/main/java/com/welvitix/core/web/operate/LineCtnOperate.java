package com.welvitix.core.web.operate;

import com.welvitix.core.dao.RelationalParameter;
import com.welvitix.core.dao.RelationalResult;
import com.welvitix.core.utils.XmlUtils;
import com.welvitix.core.web.ABCService;
import com.welvitix.core.web.AbcSession;
import com.welvitix.core.web.AbstractOperate;
import com.welvitix.core.web.KeyValueList;
import com.welvitix.core.web.OperateException;
import com.welvitix.core.web.OperateParameter;

import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.springframework.web.servlet.ModelAndView;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Line-data operate: runs the SQL definition or stored procedure named by the operate (plus
 * "_" + subFunc) with the values of the request XML, and writes the rows in the line-data form
 * VHLineCtnDataAction writes: root/data/r/c, columns whose name starts with '_' left out.
 */
public class LineCtnOperate extends AbstractOperate {

    /**
     * The values of a line-data request: each element under the root gives its tag name and its
     * trimmed text, in order. An empty request gives no values. The session id is taken as given;
     * no caller shows a use for it.
     */
    public static KeyValueList getLineCtnValues(long sessionId, String requestXml) throws OperateException {
        KeyValueList list = new KeyValueList();
        if (requestXml == null || requestXml.trim().length() == 0) return list;
        try {
            DOMParser parser = new DOMParser();
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(new InputSource(new StringReader(requestXml)));
            Node child = parser.getDocument().getDocumentElement().getFirstChild();
            for (; child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    list.add(child.getNodeName(), child.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            throw new OperateException("请求数据格式不正确: " + e.getLocalizedMessage(), e);
        }
        return list;
    }

    public ModelAndView handleRequest(ABCService service, OperateParameter parameter) throws OperateException {
        RelationalResult result = query(service, parameter);
        String[] names = result.getColumnNames();
        String[][] rows = result.getRows();
        StringBuffer sb = new StringBuffer("<?xml version='1.0' encoding='GBK'?><root><error/><data>");
        for (int i = 0; i < rows.length; i++) {
            sb.append("<r>");
            for (int j = 0; j < names.length; j++) {
                if (!names[j].startsWith("_")) sb.append("<c>").append(XmlUtils.xmlEscape(rows[i][j])).append("</c>");
            }
            sb.append("</r>");
        }
        sb.append("</data></root>");
        service.writeResultToResponse(parameter.getHttpResponse(), sb.toString(), "text/xml");
        return null;
    }

    /**
     * Runs the operate's definition; the relational DAO picks the SQL definition of that name,
     * else the stored procedure.
     */
    protected RelationalResult query(ABCService service, OperateParameter parameter) throws OperateException {
        String name = parameter.getOperate();
        String subFunc = parameter.getHttpRequest().getParameter("subFunc");
        if (subFunc != null && subFunc.trim().length() > 0) name = name + "_" + subFunc.trim();
        AbcSession session = parameter.getSession();
        KeyValueList values = getLineCtnValues(session == null ? -1 : session.getSessionId(), parameter.getRequestXml());
        return service.getRelationalDao().execute(new RelationalParameter(name, name, values.getValueArray()));
    }
}
