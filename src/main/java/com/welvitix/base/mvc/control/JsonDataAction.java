/*
 * Answers a JSON batch request: execute reads the "json" parameter, takes the array held under its
 * "data" key, and runs each entry on one shared pooled connection according to its type.
 * Dictionary entries become [code, label] rows from a configured dictionary query, and SQL entries
 * become full result rows, optionally for one page. Results are collected into a JSON array in
 * request order. The first failing entry stops the batch and replaces the whole reply with a
 * single error object.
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

/**
 * @describe 综合一表格获取数据的类 
 */
public class JsonDataAction extends Action {

	private static Logger LOG = Logger.getLogger(HbosJsonAction.class);

	public JsonDataAction(){
		
	}

	@Override
	public String execute(HttpServletRequest request) {
		JSONArray jarray = null;
		JSONArray jresult = new JSONArray();
		String id = "";
		String s = "";
		ServletContext context = (ServletContext) request.getAttribute("__servletContext");
		HttpServletResponse response = (HttpServletResponse) request.getAttribute("__response");
		String jsonStr = request.getParameter("json");
		LOG.debug("RequstJSON:" + jsonStr);
		try {
			// An absent or empty parameter, or an empty data value, yields an empty string rather
			// than a JSON reply.
			if (jsonStr == null || "".equals(jsonStr))
				return s;
			JSONObject json = new JSONObject(jsonStr);
			String data = json.getString("data");
			if (data == null || "".equals(data))
				return s;
			jarray = new JSONArray(data);
			Connection conn = ConnectionPool.get();
			JSONObject jobj;
			int i = 0;
			try {
				// The index is kept outside the loop, and id is updated before each entry runs, so
				// the error object names the entry that failed; unknown types add nothing.
				for (; i < jarray.length(); i++) {
					jobj = jarray.getJSONObject(i);
					id = getJsonStringValue(jobj, "id");
					if ("dict".equals(jobj.getString("type")))
						jresult.put(getDict(conn, request, "", jobj));
					else if ("dictcbcs".equals(jobj.getString("type")))
						jresult.put(getDict(conn, request, "cbcs", jobj));
					else if ("sql".equals(jobj.getString("type")))
						jresult.put(getSql(conn, request,"", jobj));
					else if ("sqlcbcs".equals(jobj.getString("type"))) {
						jresult.put(getSql(conn, request, "cbcs", jobj));
					}

				}
				s = jresult.toString();
			} catch (Exception e) {
				e.printStackTrace();
				LOG.error(e);
				// Quotes in the message are backslash-escaped so that the hand-built error object
				// stays parseable.
				s = "{id:\"" + id + "\",error:\"" + e.getMessage().replaceAll("\"", "\\\\\"") + "\"}";
			} finally {
				ConnectionPool.release(conn);
			}
		} catch (Exception ex) {
			// Failures to parse the request land here and leave the reply as the empty string.
			LOG.error("Read data from " + request.getRemoteAddr());
			LOG.error("Create JSONObject instance failed：", ex);
		}
		return s;
	}

	private JSONArray readRequestData(HttpServletRequest request) {
		String jsonStr = request.getParameter("json");
		LOG.debug("RequstJSON:" + jsonStr);
		try {
			if (jsonStr == null || "".equals(jsonStr))
				return null;

			JSONObject json = new JSONObject(jsonStr);
			String data = json.getString("data");
			return new JSONArray(data);
		} catch (Exception ex) {
			LOG.error("Read data from " + request.getRemoteAddr());
			LOG.error("Create JSONObject instance failed：", ex);
			return null;
		}
	}

	/**
	 * The dictionary query is looked up first as "<suffix>dictdata<name>" and then as
	 * "<suffix>dict<name>", e.g. suffix "cbcs" and name "dept" try "cbcsdictdatadept" and then
	 * "cbcsdictdept". A missing definition is reported in the result instead of being thrown.
	 */
	private JSONObject getDict(Connection conn, HttpServletRequest request, String sysSuffix, JSONObject params) throws JSONException, IllegalArgumentException, IllegalStateException, SQLException {
		JSONObject result = new JSONObject();
		result.put("id", params.get("id"));
		SQLFetcher sf = new SQLFetcher(conn);
		String[] names = params.getString("name").split(",");
		SqlDefineBean bean = ActionServlet.getSqlDefineStore().getSqlByName(sysSuffix + "dictdata" + names[0]);
		if (bean == null) {
			bean = ActionServlet.getSqlDefineStore().getSqlByName(sysSuffix + "dict" + names[0]);
			if (bean == null) {
				result.put("error", "程序错！没有此下拉列表对应的数据配置:" + names[0]);
				return result;
			}
		}
		// Only whether each attribute is present matters; its value is not read.
		Object oper = bean.getAttribute("oper");
		Object unit = bean.getAttribute("unit");
		Object acct_year = bean.getAttribute("acct_year");
		Object user_code = bean.getAttribute("user_code");
		Vector vt = new Vector();
		JSONArray data = params.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) 
			vt.addElement(data.getString(i));

		// Session values follow the client's values in a fixed order: operator, user, unit and
		// copy (except for "cbcs"), then accounting year.
		if (oper != null)
			vt.addElement(Preference.getEmpCode(request));
		if (user_code != null)
			vt.addElement(Preference.getUserCode(request));
		if (unit != null && !"cbcs".equals(sysSuffix)) {
			vt.addElement(Preference.getUnitCode(request));
			vt.addElement(Preference.getCopyCode(request));
		}
		if (acct_year != null)
			vt.addElement(Preference.getAcctYear(request));
		sf.init(bean.getSql(), vt);
		conn.commit();
		boolean code = false;
		// The code flag must be the JSON string "true"; a JSON boolean true does not match.
		if ("true".equals(params.get("code")))
			code = true;
		String[][] res = sf.getResultAsArray();
		JSONArray resData = new JSONArray();
		result.put("data", resData);
		if (res != null)
			for (int i = 0; i < res.length; i++) {
				JSONArray row = new JSONArray();
				// Each result row must have at least two columns: code first, then label, or code,
				// a full-width space and the label when the code flag is set.
				row.put(res[i][0]);
				if (code)
					row.put(res[i][0] + "　" + res[i][1]);
				else
					row.put(res[i][1]);
				resData.put(row);
			}

		return result;
	}

	private JSONObject getSql( Connection conn, HttpServletRequest request, String sysSuffix, JSONObject params)
			throws JSONException, IllegalArgumentException, IllegalStateException, SQLException {
		// Paging is enabled only when the entry contains a pageInfo object.
		JSONObject pageInfoJson = getJsonObject(params, "pageInfo");
		JSONObject result = new JSONObject();
		result.put("id", params.get("id"));
		SQLFetcher sf = new SQLFetcher(conn);
		String[] names = params.getString("name").split(",");
		SqlDefineBean bean = ActionServlet.getSqlDefineStore().getSqlByName(
				sysSuffix + "sql" + names[0]);
		if (bean == null) {
			result.put("error", "程序错！没有找到SQL:" + names[0]);
			return result;
		}
		Vector vt = new Vector();
		JSONArray data = params.getJSONArray("data");
		int i = 0;
		for (; i < data.length(); i++) {
			// Each inner array is one set of parameters, and the query runs once per set; the rows
			// are read once after the loop, from the fetcher's last run.
			JSONArray dt = data.getJSONArray(i);
			vt.clear();
			int length = dt.length();
			for (int j = 0; j < length; j++)
				vt.add(dt.getString(j));
			if (pageInfoJson != null) { // 在翻页查询的情况下，动态决定需要查询的页
				int rowsPerPage = Integer.parseInt(getJsonStringValue(pageInfoJson, "rowsPerPage")); // 每页的行数
				// Rows are numbered from one, e.g. pageIndex 3 with 20 rows per page gives rows 41
				// to 60; missing fields make parseInt throw.
				int from = (Integer.parseInt(getJsonStringValue(pageInfoJson, "pageIndex")) - 1) * rowsPerPage + 1; // 起始行
				if (from == 0)
					from = 1;
				int to = from + rowsPerPage - 1;// 截至行
				sf.init(bean.getSql(), vt, from, to);
				JSONObject obj = new JSONObject(); 
				obj.put("pageIndex", Integer.parseInt(getJsonStringValue(pageInfoJson, "pageIndex")));
				obj.put("rowsPerPage", Integer.parseInt(getJsonStringValue(pageInfoJson, "rowsPerPage")));
				obj.put("totalRowNum", sf.getTotalResultSet());
				obj.put("queryParams", request.getParameter("data"));
				result.put("pageInfo", obj); 
			} else {
				sf.init(bean.getSql(), vt);
			}

			conn.commit();
		}
		boolean code = false;
		if ("true".equals(params.get("code")))
			code = true;
		String[][] res = sf.getResultAsArray();
		JSONArray resData = new JSONArray();
		result.put("data", resData);
		if (res != null)
			for (i = 0; i < res.length; i++) {
				JSONArray row = new JSONArray();
				for (int j = 0; j < res[i].length; j++)
					row.put(res[i][j]);

				resData.put(row);
			}

		return result;
	}

	/**
	 * Returns null both when the key cannot be read as a string and when its value is the text
	 * "null" in any case.
	 */
	private static String getJsonStringValue(JSONObject jsonObject, String name) {
		String result = null;
		try {
			result = jsonObject.getString(name);
			if (result != null && result.trim().equalsIgnoreCase("null"))
				result = null;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns null instead of throwing when the key is missing or does not hold an object.
	 */
	private static JSONObject getJsonObject(JSONObject jsonObject, String name) {
		JSONObject result = null;
		try {
			result = jsonObject.getJSONObject(name);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns null instead of throwing when the key is missing or does not hold an array.
	 */
	private static JSONArray getJsonArray(JSONObject jsonObject, String name) {
		JSONArray result = null;
		try {
			result = jsonObject.getJSONArray(name);
		} catch (Exception e) {
		}
		return result;
	}
	
}
