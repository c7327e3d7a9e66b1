/*
 * Answers a batch of JSON lookups. execute parses the "data" request parameter as an array and
 * dispatches each entry by its "type" to getDict (value/label lists) or getSql (general queries,
 * optionally paged). It collects one result object per handled entry into the array it returns.
 * Both query methods resolve a named SQL definition from ActionServlet's store, build positional
 * parameters (client values first, then session values the definition asks for), run them through
 * SQLFetcher on the one pooled connection and commit. Any exception ends the batch, and the whole
 * reply becomes a single error object.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.sql.SqlDefineBean;
import com.welvitix.base.util.Preference;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * JSON 数据请求控制节点
 */
public class HbosJsonAction extends Action {

	private static Logger LOG = Logger.getLogger(HbosJsonAction.class);

	public String execute(HttpServletRequest request) {
		ServletContext context = (ServletContext) request.getAttribute("__servletContext");
		HttpServletResponse response = (HttpServletResponse) request.getAttribute("__response");
		Connection conn = ConnectionPool.get();
		// readRequestData returns null when parsing fails, so the first jarray.length() call
		// throws inside the try and the reply becomes the error object with an empty id.
		JSONArray jarray = readRequestData(request);
		JSONArray jresult = new JSONArray();
		// Holds the id of the entry being processed, so the catch block can report which entry
		// failed.
		String id = "";
		String s = "";
		try {
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jobj = jarray.getJSONObject(i);
				id = jobj.getString("id");
				// Entries whose type matches none of the four branches add nothing, so the result
				// array can be shorter than the request. The "cbcs" variants prefix the definition
				// name with "cbcs" and skip the unit and copy parameters.
				if ("dict".equals(jobj.getString("type"))) {
					jresult.put(getDict(conn, request, "", jobj));
				} else if ("dictcbcs".equals(jobj.getString("type"))) {
					jresult.put(getDict(conn, request, "cbcs", jobj));
				} else if ("sql".equals(jobj.getString("type"))) {
					jresult.put(getSql(conn, request, "", jobj));
				} else if ("sqlcbcs".equals(jobj.getString("type"))) {
					jresult.put(getSql(conn, request, "cbcs", jobj));
				}
			}
			s = jresult.toString();
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error(e);
			// The error reply is built by hand with unquoted keys. Only double quotes in the
			// message are escaped, and a null message becomes the text "null".
			s = "{id:\"" + id + "\",error:\"" + String.valueOf(e.getMessage()).replace("\"", "\\\"") + "\"}";
		} finally {
			ConnectionPool.release(conn);
		}
		return s;
	}

	/**
	 * 读取请求参数
	 * 
	 * @param request
	 * @return
	 */
	private JSONArray readRequestData(HttpServletRequest request) {
		// A missing or malformed parameter is logged and yields null rather than an exception.
		String data = request.getParameter("data");
		LOG.debug("RequstJSON:" + data);
		try {
			return new JSONArray(data);

		} catch (Exception ex) {
			LOG.error("Read data from " + request.getRemoteAddr());
			LOG.error("Create JSONObject instance failed：", ex);
			return null;
		}
	}

	/**
	 * 取下拉列表数据
	 * 
	 * @param conn
	 * @param sysSuffix
	 * @param params
	 * @return
	 * @throws JSONException
	 * @throws SQLException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	private JSONObject getDict(Connection conn, HttpServletRequest request, String sysSuffix, JSONObject params) throws JSONException, IllegalArgumentException, IllegalStateException, SQLException {
		JSONObject result = new JSONObject();
		result.put("id", params.get("id"));
		SQLFetcher sf = new SQLFetcher(conn);
		String names[] = params.getString("name").split(",");
		// Only the text before the first comma of "name" is used. Two names are tried in turn: for
		// name "dept" with suffix "cbcs", "cbcsdictdatadept" is tried first, then "cbcsdictdept".
		SqlDefineBean bean = ActionServlet.getSqlDefineStore().getSqlByName(sysSuffix + "dictdata" + names[0]);
		if (bean == null) {
			bean = ActionServlet.getSqlDefineStore().getSqlByName(sysSuffix + "dict" + names[0]);
			if (bean == null) {
				result.put("error", "程序错！没有此下拉列表对应的数据配置:" + names[0]);
				return result;
			}
		}
		// These attributes only act as flags; any non-null value counts. Parameters are appended
		// in this order: client data, employee code, user code, unit plus copy, accounting year.
		// The placeholders in the definition's SQL must follow that order.
		Object oper = bean.getAttribute("oper");
		Object unit = bean.getAttribute("unit");
		Object acct_year = bean.getAttribute("acct_year");
		Object user_code = bean.getAttribute("user_code");
		Vector vt = new Vector();
		JSONArray data = params.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			vt.addElement(data.getString(i));
		}
		if (oper != null) {
			vt.addElement(Preference.getEmpCode(request));
		}
		if (user_code != null) {
			vt.addElement(Preference.getUserCode(request));
		}
		if (unit != null && (!"cbcs".equals(sysSuffix))) {
			vt.addElement(Preference.getUnitCode(request));
			vt.addElement(Preference.getCopyCode(request));
		}
		if (acct_year != null) {
			vt.addElement(Preference.getAcctYear(request));
		}
		sf.init(bean.getSql(), vt);
		conn.commit();
		boolean code = false;
		// Only the JSON string "true" enables codes. A JSON boolean true is a Boolean object and
		// does not equal the string.
		if ("true".equals(params.get("code"))) {
			code = true;
		}
		String res[][] = sf.getResultAsArray();
		JSONArray resData = new JSONArray();
		// The array is attached before it is filled. When the query returns nothing (res is null),
		// "data" is an empty array.
		result.put("data", resData);
		if (res != null) {
			for (int i = 0; i < res.length; i++) {
				JSONArray row = new JSONArray();
				row.put(res[i][0]);
				if (code) {
					row.put(res[i][0] + "　" + res[i][1]);
				} else {
					row.put(res[i][1]);
				}
				resData.put(row);
			}
		}
		return result;
	}

	/**
	 * 通用查询数据
	 * 
	 * @param conn
	 * @param sysSuffix
	 * @param params
	 * @return
	 * @throws JSONException
	 * @throws SQLException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	private JSONObject getSql(Connection conn, HttpServletRequest request, String sysSuffix, JSONObject params) throws JSONException, IllegalArgumentException, IllegalStateException,
			SQLException {
		// A missing or non-object pageInfo gives null, which selects the unpaged query below.
		JSONObject pageInfoJson = getJsonObject(params, "pageInfo");
		JSONObject result = new JSONObject();
		result.put("id", params.get("id"));
		SQLFetcher sf = new SQLFetcher(conn);
		String names[] = params.getString("name").split(",");
		// Unlike getDict, only the "sql" prefix is looked up, with no fallback name.
		SqlDefineBean bean = ActionServlet.getSqlDefineStore().getSqlByName(sysSuffix + "sql" + names[0]);

		if (bean == null) {
			result.put("error", "程序错！没有找到SQL:" + names[0]);
			return result;
		}
		Object oper = bean.getAttribute("oper");
		Object unit = bean.getAttribute("unit");
		Object acct_year = bean.getAttribute("acct_year");
		Object user_code = bean.getAttribute("user_code");
		Vector vt = new Vector();
		JSONArray data = params.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			vt.addElement(data.getString(i));
		}
		if (oper != null) {
			vt.addElement(Preference.getEmpCode(request));
		}
		if (user_code != null) {
			vt.addElement(Preference.getUserCode(request));
		}
		if (unit != null && (!"cbcs".equals(sysSuffix))) {
			vt.addElement(Preference.getUnitCode(request));
			vt.addElement(Preference.getCopyCode(request));
		}
		if (acct_year != null) {
			vt.addElement(Preference.getAcctYear(request));
		}
		if (pageInfoJson != null) {
			// Missing or "null" paging values come back as null, and parseInt(null) throws,
			// failing the whole batch. Rows are 1-based and inclusive: pageIndex 3 with
			// rowsPerPage 20 gives rows 41 to 60.
			int rowsPerPage = Integer.parseInt(getJsonStringValue(pageInfoJson, "rowsPerPage"));
			int fromindex = (Integer.parseInt(getJsonStringValue(pageInfoJson, "pageIndex")) - 1) * rowsPerPage + 1;
			// The formula gives 0 only for pageIndex 0 with rowsPerPage 1, and that case is moved
			// to row 1.
			if (fromindex == 0) {
				fromindex = 1;
			}
			int toindex = fromindex + rowsPerPage - 1;

			sf.init(bean.getSql(), vt, fromindex, toindex);
			// The paging block is stored as a JSON string, not a nested object, so the client must
			// parse it again.
			JSONStringer stringer = new JSONStringer();
			stringer.object();
			stringer.key("pageIndex");
			stringer.value(Integer.parseInt(getJsonStringValue(pageInfoJson, "pageIndex")));
			stringer.key("rowsPerPage");
			stringer.value(Integer.parseInt(getJsonStringValue(pageInfoJson, "rowsPerPage")));
			stringer.key("totalRowNum");
			stringer.value(sf.getTotalResultSet());
			// 返回当前容器查询条件
			stringer.key("queryParams");
			// Echoes the raw "data" parameter of the whole request, with every entry, not just
			// this one.
			stringer.value(request.getParameter("data"));
			stringer.endObject();
			result.put("pageInfo", stringer.toString());
		} else {
			sf.init(bean.getSql(), vt);
		} 
		conn.commit();
		boolean code = false;
		if ("true".equals(params.get("code"))) {
			code = true;
		}
		String res[][] = sf.getResultAsArray();
		JSONArray resData = new JSONArray();
		result.put("data", resData);
		if (res != null) {
			for (int i = 0; i < res.length; i++) {
				JSONArray row = new JSONArray();
				// Every column is copied in query order, unlike getDict's fixed two.
				for (int j = 0; j < res[i].length; j++) {
					row.put(res[i][j]);
				}
				resData.put(row);
			}
		}
		return result;

	}

	/**
	 * Any lookup failure, such as a missing key, yields null. The text "null" in any case, with
	 * surrounding spaces, is treated as null too.
	 */
	private static String getJsonStringValue(JSONObject jsonObject, String name) {
		String result = null;
		try {
			result = jsonObject.getString(name);
			if (result != null && result.trim().equalsIgnoreCase("null")) {
				result = null;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Yields null instead of throwing when the key is missing or its value is not an object.
	 */
	private static JSONObject getJsonObject(JSONObject jsonObject, String name) {
		JSONObject result = null;
		try {
			result = jsonObject.getJSONObject(name);
		} catch (Exception e) {
		}
		return result;
	}

	private static JSONArray getJsonArray(JSONObject jsonObject, String name) {
		JSONArray result = null;
		try {
			result = jsonObject.getJSONArray(name);
		} catch (Exception e) {
		}
		return result;
	}

}
