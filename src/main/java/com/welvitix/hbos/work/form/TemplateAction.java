/*
 * Serves requests for workflow templates: it picks a named SQL statement from the last path
 * segment of the request URI and answers each call with an XML string that declares GBK encoding.
 * execute parses the URI into the id field, then routes by the subFunc parameter to dictionary
 * loading, saving, releasing or reading. Each data method borrows a pooled connection and fills a
 * positional parameter Vector whose tail depends on per-statement flags from SQLComplex. It then
 * runs the statement through SQLFetcher and releases the connection in a finally block. Releasing
 * parses the flow diagram with ProcessNode and writes the template, its nodes, node participants
 * and branch conditions in one transaction, committed at the end or rolled back on any
 * SQLException.
 */
package com.welvitix.hbos.work.form;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.work.model.ProcessNode;
import com.welvitix.hbos.work.model.WorkTemplateNodeBean;
import com.welvitix.hbos.work.model.WorkTemplateNodeWhereBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

public class TemplateAction extends Action {
    private static Logger LOG = Logger.getLogger(BaseVO.class);
    /**
     * Statement key taken from the URI by execute. update, select and releas read it later, so
     * execute must set it first, and the value stays on the instance between calls.
     */
    private String id = "";
    /**
     * Reply under construction. Each handler overwrites it with a fresh skeleton before filling
     * the msg, error or record slots by string replacement.
     */
    private String xml = "";


    /**
     * Cuts the URI down to the text between the last slash and the last .viewhigh, e.g.
     * /app/work_flow_template.viewhigh gives work_flow_template. The dictionary key routes to
     * loadDict with subFunc as the statement key. Otherwise a trimmed subFunc of update or releas
     * picks that handler, and anything else, including a missing subFunc, falls back to select.
     */
    @Override
    public String execute(HttpServletRequest request) {
        id = request.getRequestURI();
        LOG.debug("RequestURI:" + id);

        int i = id.lastIndexOf("/");
        int j = id.lastIndexOf(".viewhigh");

        // Requiring j > i rejects, with a SysException, URIs that lack .viewhigh and those whose
        // only .viewhigh sits before the last slash.
        if ((j >= 0) && (j > i)) {
            id = id.substring(i + 1, j);
            if (id.equals("work_flow_loadDict")) {
                return loadDict(request.getParameter("subFunc"), request); // 词典
            } else {
                //新建
                if ((request.getParameter("subFunc") != null) && request.getParameter("subFunc").trim().equals("update")) {
                    return update(request);
                } else if ((request.getParameter("subFunc") != null) && request.getParameter("subFunc").trim().equals("releas")) { //定版
                    return releas(request);
                } else {
                    return select(request);
                }


            }

        } else {
            throw new SysException("非法请求：" + id);
        }
    }

    /**
     * Saves one template row through the statement keyed by id and commits at once. The seven
     * request fields must be added in the order the statement expects. Employee code, unit and
     * copy codes, and accounting year are appended only when SQLComplex flags them, so the Vector
     * length varies with the statement's configuration.
     */
    private String update(HttpServletRequest request) {
        // Skeleton reply with empty msg, error and record slots, each occurring once, filled below
        // by replacement.
        xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

        String template_id = request.getParameter("work_template_id");
        String template_name = request.getParameter("work_template_name");
        String template_type = request.getParameter("work_template_type");
        String template_mod_code = request.getParameter("work_template_mod_code");
        String template_description = request.getParameter("work_template_description");
        String table_id = request.getParameter("work_table_id");
        String work_template_text = request.getParameter("work_template_text");
        Vector vt = new Vector();


        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);

        try {
            vt.addElement(template_id);
            vt.addElement(template_name);
            vt.addElement(template_type);
            vt.addElement(template_mod_code);
            vt.addElement(template_description);
            vt.addElement(table_id);
            vt.addElement(work_template_text);


            // The flag checks stay in this order (operator, then unit and copy, then year) because
            // parameters bind by position.
            if ("true".equals(SQLComplex.fetchOper(id))) {
                vt.addElement(Preference.getEmpCode(request));
            }

            if ("true".equals(SQLComplex.fetchUnit(id))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }

            if ("true".equals(SQLComplex.fetchAcctYear(id))) {
                vt.addElement(Preference.getAcctYear(request));
            }
            sf.init(SQLComplex.fetch(id), vt);
            conn.commit(); //提交事务

            // With no incoming id, the first cell of the result is read as the new key. For
            // example, a result of 42 turns <record><total/></record> into
            // <record><total/><work_template_id>42</work_template_id></record>, handing the key
            // back to the client.
            if ((template_id == null) || (template_id.equals(""))) {
                String[][] result = sf.getResultAsArray();
                xml = xml.replaceAll("</record>", "<work_template_id>" + result[0][0] + "</work_template_id></record>");
            }

            xml = xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException e) {
            // replaceAll reads $ and backslashes in the replacement as group syntax, so the
            // converted message passes through those rules.
            xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));

            // Once the error slot has been filled, the replacement in the inner catch matches
            // nothing, so the reply keeps the original error text.
            try {
                conn.rollback();
            } catch (SQLException e1) {
                xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
            }
        } finally {
            ConnectionPool.release(conn); //释放数据库连接
        }

        return xml;
    }


    /**
     * 方法说明：根据模板主键查询
     */
    private String select(HttpServletRequest request) {

        // Reads a template by work_template_id. The statement's first cell already holds the whole
        // reply document, which replaces the skeleton unchanged.
        xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String template_id = request.getParameter("work_template_id");
        Vector vt = new Vector();

        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);

        try {
            vt.addElement(template_id);
            if ("true".equals(SQLComplex.fetchOper(id))) {
                vt.addElement(Preference.getEmpCode(request));
            }

            if ("true".equals(SQLComplex.fetchUnit(id))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }

            if ("true".equals(SQLComplex.fetchAcctYear(id))) {
                vt.addElement(Preference.getAcctYear(request));
            }
            sf.init(SQLComplex.fetch(id), vt);
            String[][] result = sf.getResultAsArray();
            // A null or empty result returns a template-not-found error early. The finally block
            // still releases the connection on this path.
            if ((result == null) || (result.length == 0)) {
                return xml.replaceAll("<error/>", "<error>模板不存在</error>");
            }
            xml = result[0][0];//这里的result里已经有xml形式了
        } catch (SQLException e) {
            xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
        } finally {
            ConnectionPool.release(conn); //释放数据库连接
        }

        return xml;
    }


    /**
     * 方法说明：定版
     */
    public String releas(HttpServletRequest request) {

        // Checks the diagram before any connection is taken. A DocumentException, a non-empty
        // ProcessNode message or an empty flow node list each returns an error reply at once.
        xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String viewSelect = "";
        String viewWhere = "";
        String flowUpID = "";
        String template_id = request.getParameter("work_template_id");
        String template_name = request.getParameter("work_template_name");
        String template_type = request.getParameter("work_template_type");
        String template_mod_code = request.getParameter("work_template_mod_code");
        String template_description = request.getParameter("work_template_description");
        String table_id = request.getParameter("work_table_id");
        String work_template_text = request.getParameter("work_template_text");
        List<WorkTemplateNodeBean> flowNodeList = new ArrayList<WorkTemplateNodeBean>();
        List<WorkTemplateNodeBean> nodeList = new ArrayList<WorkTemplateNodeBean>();
        List<WorkTemplateNodeWhereBean> nodeWhereList = new ArrayList<WorkTemplateNodeWhereBean>();


        ProcessNode pt = new ProcessNode();

        //开始解析XML流程图
        try {
            // ProcessNode walks the diagram from the start element and fills three lists: flow
            // nodes to number and store, nodes whose participants are stored, and branch condition
            // rows.
            pt.xmlProcessTask("start", work_template_text);
            flowNodeList = pt.getFlowNodeList();
            nodeList = pt.getNodeList();
            nodeWhereList = pt.getNodeWhereList();
        } catch (DocumentException e2) {
            return xml = xml.replaceAll("<error/>", "<error>流程图解析错误</error>");
        }


        if (!pt.getMssage().equals("")) {
            return xml = xml.replaceAll("<error/>", "<error>" + pt.getMssage() + "</error>");
        }
        if ((null == flowNodeList) || (flowNodeList.size() == 0)) {
            return xml = xml.replaceAll("<error/>", "<error>流程图没有任务节点</error>");
        }


        // Everything below shares one connection and one transaction. Nothing is committed until
        // every insert and check has succeeded.
        Vector vt = null;
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);

        try {

            // 模板表
            vt = new Vector();
            vt.addElement(template_id);
            vt.addElement(template_name);
            vt.addElement(template_type);
            vt.addElement(template_mod_code);
            vt.addElement(template_description);
            vt.addElement(table_id);
            vt.addElement(work_template_text);


            // The template row always uses the work_flow_template_update statement, whatever URI
            // brought the request. The node, participant and condition statements below are keyed
            // off id.
            if ("true".equals(SQLComplex.fetchOper("work_flow_template_update"))) {
                vt.addElement(Preference.getEmpCode(request));
            }

            if ("true".equals(SQLComplex.fetchUnit("work_flow_template_update"))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }

            if ("true".equals(SQLComplex.fetchAcctYear("work_flow_template_update"))) {
                vt.addElement(Preference.getAcctYear(request));
            }
            sf.init(SQLComplex.fetch("work_flow_template_update"), vt);

            // A new template's key comes back from this save and is reused by every child row, so
            // this lookup must come before the node inserts.
            if ((template_id == null) || (template_id.equals(""))) {
                String[][] result = sf.getResultAsArray();
                template_id = result[0][0];
                xml = xml.replaceAll("</record>", "<work_template_id>" + result[0][0] + "</work_template_id></record>");
            }

            // 节点表
            int insertCount = 0;
            // insertCount numbers flow nodes 1, 2, 3 and so on in list order and is sent as the
            // first parameter of each node row. A null description is sent as an empty string.
            for (WorkTemplateNodeBean wt : flowNodeList) {
                insertCount = insertCount + 1;
                vt = new Vector();
                vt.addElement(insertCount);
                vt.addElement(template_id);
                vt.addElement(wt.getNodeId());
                vt.addElement(wt.getFlowId());
                vt.addElement(wt.getNodeName());
                vt.addElement((null == wt.getNodeDescription() ? "" : wt.getNodeDescription()));
                vt.addElement(wt.getNodeParentId());
                vt.addElement(wt.getNodeAction());
                vt.addElement(wt.getNodeConvert());


                if ("true".equals(SQLComplex.fetchOper(id))) {
                    vt.addElement(Preference.getEmpCode(request));
                }

                if ("true".equals(SQLComplex.fetchUnit(id))) {
                    vt.addElement(Preference.getUnitCode(request));
                    vt.addElement(Preference.getCopyCode(request));
                }

                if ("true".equals(SQLComplex.fetchAcctYear(id))) {
                    vt.addElement(Preference.getAcctYear(request));
                }
                sf.init(SQLComplex.fetch(id), vt);
            }

            // Each node may add up to three participant rows through the _incept statement: one
            // each for a non-empty users, relative or roles value, tagged with the type codes 1, 6
            // and 3 in that order.
            for (WorkTemplateNodeBean wt : nodeList) {
                if ((null != wt.getUsers()) && (!(wt.getUsers()).equals(""))) {
                    vt = new Vector();
                    vt.addElement(template_id);
                    vt.addElement(wt.getNodeId());
                    vt.addElement(1);
                    vt.addElement(wt.getUsers());


                    if ("true".equals(SQLComplex.fetchOper(id + "_incept"))) {
                        vt.addElement(Preference.getEmpCode(request));
                    }

                    if ("true".equals(SQLComplex.fetchUnit(id + "_incept"))) {
                        vt.addElement(Preference.getUnitCode(request));
                        vt.addElement(Preference.getCopyCode(request));
                    }

                    if ("true".equals(SQLComplex.fetchAcctYear(id + "_incept"))) {
                        vt.addElement(Preference.getAcctYear(request));
                    }
                    sf.init(SQLComplex.fetch(id + "_incept"), vt);
                }
                if ((null != wt.getRelative()) && (!(wt.getRelative()).equals(""))) {
                    vt = new Vector();
                    vt.addElement(template_id);
                    vt.addElement(wt.getNodeId());
                    vt.addElement(6);
                    vt.addElement(wt.getRelative());

                    if ("true".equals(SQLComplex.fetchOper(id + "_incept"))) {
                        vt.addElement(Preference.getEmpCode(request));
                    }

                    if ("true".equals(SQLComplex.fetchUnit(id + "_incept"))) {
                        vt.addElement(Preference.getUnitCode(request));
                        vt.addElement(Preference.getCopyCode(request));
                    }

                    if ("true".equals(SQLComplex.fetchAcctYear(id + "_incept"))) {
                        vt.addElement(Preference.getAcctYear(request));
                    }
                    sf.init(SQLComplex.fetch(id + "_incept"), vt);
                }
                if ((null != wt.getRoles()) && (!(wt.getRoles()).equals(""))) {
                    vt = new Vector();
                    vt.addElement(template_id);
                    vt.addElement(wt.getNodeId());
                    vt.addElement(3);
                    vt.addElement(wt.getRoles());


                    if ("true".equals(SQLComplex.fetchOper(id + "_incept"))) {
                        vt.addElement(Preference.getEmpCode(request));
                    }

                    if ("true".equals(SQLComplex.fetchUnit(id + "_incept"))) {
                        vt.addElement(Preference.getUnitCode(request));
                        vt.addElement(Preference.getCopyCode(request));
                    }

                    if ("true".equals(SQLComplex.fetchAcctYear(id + "_incept"))) {
                        vt.addElement(Preference.getAcctYear(request));
                    }
                    sf.init(SQLComplex.fetch(id + "_incept"), vt);
                }
            }


            //分支条件表
            if ((null != nodeWhereList) && (nodeWhereList.size() > 0)) {
                // Condition rows are handled in groups of consecutive rows sharing a flow id.
                // viewSelect and viewWhere build one check query per group, flowUpID and
                // viewUpCode remember the previous row, and flowCount spots the last row.
                int flowCount = 0;
                String viewUpCode = "";
                for (WorkTemplateNodeWhereBean wt : nodeWhereList) {
                    // A change of flow id (ignoring case), on any row but the first, sends the
                    // finished group's check query before this row starts a new group. Both
                    // buffers are cleared even when the group produced no select.
                    if (!flowUpID.equalsIgnoreCase(wt.getFlowId()) && (!flowUpID.equals(""))) {
                        if (!viewSelect.equals("")) {
                            vt = new Vector();
                            vt.addElement(template_id);
                            // The check query text goes to the _where_check statement as a
                            // parameter, next to the template id.
                            vt.addElement(viewSelect + " where " + viewWhere);


                            if ("true".equals(SQLComplex.fetchOper(id + "_where_check"))) {
                                vt.addElement(Preference.getEmpCode(request));
                            }

                            if ("true".equals(SQLComplex.fetchUnit(id + "_where_check"))) {
                                vt.addElement(Preference.getUnitCode(request));
                                vt.addElement(Preference.getCopyCode(request));
                            }

                            if ("true".equals(SQLComplex.fetchAcctYear(id + "_where_check"))) {
                                vt.addElement(Preference.getAcctYear(request));
                            }
                            sf.init(SQLComplex.fetch(id + "_where_check"), vt);
                        }
                        viewSelect = "";
                        viewWhere = "";

                    }

                    // Each condition row is stored as given through the _where statement before it
                    // is folded into the check query.
                    vt = new Vector();
                    vt.addElement(template_id);
                    vt.addElement(wt.getFlowId());
                    vt.addElement(wt.getViewCode());
                    vt.addElement(wt.getLparenthes());
                    vt.addElement(wt.getColumnCode());
                    vt.addElement(wt.getColumnName());
                    vt.addElement(wt.getExpression());
                    vt.addElement(wt.getRightValue());
                    vt.addElement(wt.getRparenthes());
                    vt.addElement(wt.getRelation());
                    vt.addElement(wt.getExpressionName());

                    if ("true".equals(SQLComplex.fetchOper(id + "_where"))) {
                        vt.addElement(Preference.getEmpCode(request));
                    }

                    if ("true".equals(SQLComplex.fetchUnit(id + "_where"))) {
                        vt.addElement(Preference.getUnitCode(request));
                        vt.addElement(Preference.getCopyCode(request));
                    }

                    if ("true".equals(SQLComplex.fetchAcctYear(id + "_where"))) {
                        vt.addElement(Preference.getAcctYear(request));
                    }
                    sf.init(SQLComplex.fetch(id + "_where"), vt);
                    //影射SQL
                    if (wt.getViewCode().equalsIgnoreCase("relative")) {
                        viewWhere = viewWhere + wt.getLparenthes() + " 1=1 " + wt.getRparenthes() + ' ' + wt.getRelation();
                    } else {
                        // Expression codes 7, 8 and 9 become LIKE patterns with the wildcard
                        // before, after or around the value. Any other code is written as the
                        // operator itself, e.g. lparen (, view v1, column amt, expression >, value
                        // 5, rparen ) and relation and give ( v1.amt > '5' ) and.
                        if (wt.getExpression().equals("7")) {//LIKE
                            viewWhere = viewWhere + wt.getLparenthes() + " " + wt.getViewCode() + "." + wt.getColumnCode() + " like '%" + wt.getRightValue() + "' " + wt.getRparenthes() + ' ' + wt.getRelation();
                        } else if (wt.getExpression().equals("8")) {
                            viewWhere = viewWhere + wt.getLparenthes() + " " + wt.getViewCode() + "." + wt.getColumnCode() + " like '" + wt.getRightValue() + "%' " + wt.getRparenthes() + ' ' + wt.getRelation();
                        } else if (wt.getExpression().equals("9")) {
                            viewWhere = viewWhere + wt.getLparenthes() + " " + wt.getViewCode() + "." + wt.getColumnCode() + " like '%" + wt.getRightValue() + "%' " + wt.getRparenthes() + ' ' + wt.getRelation();
                        } else {
                            viewWhere = viewWhere + wt.getLparenthes() + " " + wt.getViewCode() + "." + wt.getColumnCode() + " " + wt.getExpression() + " '" + wt.getRightValue() + "' " + wt.getRparenthes() + ' ' + wt.getRelation();
                        }
                        // The first real view opens the select. A later view is inner joined on id
                        // to the previous row's view unless its name already appears in the select
                        // text, e.g. v1 then v2 give select top 1 1 from v1 inner join v2 on
                        // v2.id=v1.id.
                        if (viewSelect.equals("")) {
                            viewSelect = " select top 1 1 from " + wt.getViewCode();
                        } else {
                            if (viewSelect.indexOf(wt.getViewCode()) == -1) {
                                viewSelect = viewSelect + " inner join " + wt.getViewCode() + " on " + wt.getViewCode() + ".id=" + viewUpCode + ".id ";
                            }
                        }

                    }


                    flowUpID = wt.getFlowId();
                    viewUpCode = wt.getViewCode();
                    flowCount = flowCount + 1;
                    // The last row has no following change of flow id to trigger a send, so the
                    // final group's check is sent here.
                    if (flowCount == nodeWhereList.size()) {
                        if (!viewSelect.equals("")) {
                            vt = new Vector();
                            vt.addElement(template_id);
                            vt.addElement(viewSelect + " where " + viewWhere);


                            if ("true".equals(SQLComplex.fetchOper(id + "_where_check"))) {
                                vt.addElement(Preference.getEmpCode(request));
                            }

                            if ("true".equals(SQLComplex.fetchUnit(id + "_where_check"))) {
                                vt.addElement(Preference.getUnitCode(request));
                                vt.addElement(Preference.getCopyCode(request));
                            }

                            if ("true".equals(SQLComplex.fetchAcctYear(id + "_where_check"))) {
                                vt.addElement(Preference.getAcctYear(request));
                            }
                            sf.init(SQLComplex.fetch(id + "_where_check"), vt);
                        }
                        viewSelect = "";
                        viewWhere = "";
                    }

                }
            }

            conn.commit(); // 提交事务

            xml = xml.replaceAll("<msg/>", "<msg>操作成功</msg>");

        } catch (SQLException e) {
            // A non-empty viewSelect means a condition group was being built or checked when the
            // failure came. In that case the reply names flowUpID and shows the built query
            // instead of the database message.
            if (viewSelect.equals("")) {
                xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
            } else {
                xml = xml.replaceAll("<error/>", "<error>【流程分支条件：" + flowUpID + " 设置错误！】 \r\n" + viewSelect + " where " + viewWhere + "</error>");
            }
            try {
                conn.rollback();
            } catch (SQLException e1) {
                xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
            }
        } finally {
            ConnectionPool.release(conn); // 释放
        }

        return xml;
    }

    /**
     * 方法说明：加载词典
     */
    private String loadDict(String dict, HttpServletRequest request) {
        // Runs the dictionary statement named by dict and renders each row as a para element. The
        // code and view parameters are added only when present, so the statement must accept that
        // number of parameters. A null result yields an empty root element.
        xml = "<?xml version='1.0' encoding='GBK'?><root><error/></root>";
        Vector vt = new Vector();
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {

            if (request.getParameter("code") != null)
                vt.addElement(request.getParameter("code"));
            if (request.getParameter("view") != null)
                vt.addElement(request.getParameter("view"));
            if ("true".equals(SQLComplex.fetchOper(dict))) {
                vt.addElement(Preference.getEmpCode(request));
            }

            if ("true".equals(SQLComplex.fetchUnit(dict))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }

            if ("true".equals(SQLComplex.fetchAcctYear(dict))) {
                vt.addElement(Preference.getAcctYear(request));
            }
            sf.init(SQLComplex.fetch(dict), vt);
            String[][] result = sf.getResultAsArray(); //结果值
            String[] names = sf.getAllColumnName();   //字段名

            if (result == null)
                return "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>";
            StringBuffer sb = new StringBuffer();

            sb.append("<?xml version=\"1.0\" encoding=\"GBK\"?><root>");

            // The first two columns are emitted as code and value, and any further column keeps
            // its database name. For example, the row 01, Cash, x under columns ID, NAME, KIND
            // becomes <para code="01" value="Cash" KIND="x"  />.
            for (int i = 0; i < result.length; i++) {
                sb.append("<para ");
                for (int j = 0; j < result[i].length; j++) {
                    if (j == 0)
                        names[j] = "code";
                    if (j == 1)
                        names[j] = "value";
                    sb.append(names[j] + "=\"").append(encodeXmlChar(result[i][j])).append("\" ");
                }
                sb.append(" />");
            }
            sb.append("</root>");

            return sb.toString();
        } catch (SQLException e) {
            xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
        } finally {
            ConnectionPool.release(conn);
        }
        return xml;

    }

    /**
     * encode XML
     */
    private String encodeXmlChar(String str) {
        // Ampersands are escaped first so that the entities added afterwards are not escaped
        // again, e.g. a<b&"c becomes a&lt;b&amp;&quot;c.
        return str.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }


}
