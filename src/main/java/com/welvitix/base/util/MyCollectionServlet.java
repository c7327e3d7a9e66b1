/*
 * Serves a user's saved shortcuts stored in the mycollection table and picks an operation from the
 * action parameter. "list" queries the rows and forwards to a JSP, "delone" deletes one row and
 * redirects to that page, and "insert" adds a row unless one with the same full name exists, then
 * writes a text message back. Company, account set and user come from the session, and the other
 * fields come from request parameters. Each helper takes a pooled connection, commits after its
 * statement, closes the statement and returns the connection to the pool.
 */
package com.welvitix.base.util;

import com.welvitix.base.sql.ConnectionPool;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MyCollectionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	// 查询所有的我的收藏
	public static final String allCollection = "select id,fullname,name,url,imagename,spanid from mycollection where comp_code = ? and copy_code = ? and userid = ? and modulename = ?";
	// 根据id删除当前用户的我的收藏
	public static final String delone = "delete from mycollection where id = ? and userid = ?";
	// 添加我的收藏
	public static final String insert = "insert into mycollection (fullname,name,url,imagename,comp_code,copy_code,spanid,userid,modulename)  values (?,?,?,?,?,?,?,?,?)";
	// 按照功能名称查询 
	public static final String scByFullName = "select count(*) from mycollection where comp_code = ? and copy_code = ? and fullname = ? and userid = ? and modulename = ?";
	// 我的收藏列表页
	public static final String mcPage = "/hbos/acct/acct/mycollection/mycollection.jsp";
	
	private static Logger log = Logger.getLogger(MyCollectionServlet.class);
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		// GET requests are handled exactly like POST.
		doPost(req, res);
		
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		String fullName = req.getParameter("fullName");
		String name = req.getParameter("name");
		log.info("fullName==================" + req.getParameter("fullName"));
		String spanid = req.getParameter("spanid");
		String url = req.getParameter("url");
		// Every saved entry gets the same fixed image name.
		String imageName = "home.gif";
		// 单位、账套和用户取自登录的会话
		String comp_code = (String) req.getSession().getAttribute("CompCode");
		String copy_code = (String) req.getSession().getAttribute("CopyCode");
		String action = req.getParameter("action");
		String id = req.getParameter("id");
		String userid = (String) req.getSession().getAttribute("userId");
		String modulename = req.getParameter("modulename");
		
		try {
			// action is compared ignoring case; any other value matches no branch and writes
			// nothing.
			if(action.equalsIgnoreCase("list")){
				
				List<Map> list = getAllCollection(req,comp_code,copy_code,userid,modulename);
				req.setAttribute("list", list);
				// The rows travel as the request attribute "list"; the forward URL also repeats
				// company, account set, user id and module name as query parameters.
				RequestDispatcher dispatcher = req.getRequestDispatcher(mcPage+"?action="+"list"+"&comp_code="+comp_code+"&cp="+copy_code+"&userid="+userid+"&modulename=" + modulename);
				dispatcher.forward(req, res);
				
			}else if(action.equalsIgnoreCase("delone")){
				
				// id must parse as a decimal integer; afterwards the browser is redirected to the
				// list page path under the context path.
				delone(req,Integer.parseInt(id),userid);
				res.sendRedirect(req.getContextPath()+mcPage);
				
			}else if(action.equalsIgnoreCase("insert")){

				String msg=null;
				try {
					msg = insert(req,comp_code,copy_code,fullName,name,url,imageName,spanid,userid,modulename);
				} catch (SQLException e) {
					// A database error during insert becomes a failure message instead of
					// propagating, so the caller still receives text.
					msg = "添加失败,请重新添加!";
					e.printStackTrace();
				}
				// The message is written as GBK plain text for the caller to display.
				res.setContentType("text/txt");
				res.setCharacterEncoding("GBK");
				res.getWriter().print(msg);
			}
			
		} catch (SQLException e) {
			
			
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void destroy() {
		
		super.destroy();
	}

	@Override
	public void init() throws ServletException {
		
		super.init();
	}
	
	private String insert(HttpServletRequest req, String comp_code,String copy_code,String fullName,String name,String url,String imagename,String spanid,String userid,String modulename) throws SQLException{

		Connection conn = ConnectionPool.get();
		String sql = scByFullName;
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, comp_code);
		ps.setString(2, copy_code);
		ps.setString(3, fullName);
		ps.setString(4, userid);
		ps.setString(5, modulename);
		
		ResultSet resultSet = ps.executeQuery();
		conn.commit();
		resultSet.next();
		// An existing entry with the same company, account set, full name, user and module returns
		// the already-added message without inserting.
		if(resultSet.getInt(1)!=0){
			ps.close();
			ConnectionPool.release(conn);
			return "此功能已经被添加到收藏夹了!";
		}else{

			// The nine parameters follow the column order of the insert statement, not the
			// method's argument order.
			String insertSql = insert;
			PreparedStatement insertPs = conn.prepareStatement(insertSql);
			insertPs.setString(1, fullName);
			insertPs.setString(2, name);
			insertPs.setString(3, url);
			insertPs.setString(4, imagename);
			insertPs.setString(5, comp_code);
			insertPs.setString(6, copy_code);
			insertPs.setString(7, spanid);
			insertPs.setString(8, userid);
			insertPs.setString(9, modulename);
			
			insertPs.executeUpdate();
			conn.commit();
			
			// If closing a statement fails, the error is logged and success is still reported
			// because the row was already committed; finally returns the connection to the pool
			// either way.
			try {
				if(ps!=null)ps.close();
				
				if(insertPs!=null)insertPs.close();
			} catch (Exception e) {
				log.error("关闭数据库连接失败,原因"+e.getMessage());
				return "添加成功!";
			}finally{
				
				ConnectionPool.release(conn);
			}
		}
		
		return "添加成功!";
	}

	private void delone(HttpServletRequest req, int id, String userid) throws SQLException {

		Connection conn = ConnectionPool.get();
		String delSql = delone;
		PreparedStatement delPs = conn.prepareStatement(delSql);
		// The userid condition limits deletion to the session user's own entries; an id that
		// matches nothing affects no row.
		delPs.setInt(1, id);
		delPs.setString(2, userid);
		
		delPs.executeUpdate();
		conn.commit();
		
		try {
			if(delPs!=null)delPs.close();
		} catch (Exception e) {
			log.error("关闭数据库连接失败,原因"+e.getMessage());
			return;
		}finally{
			
			ConnectionPool.release(conn);
		}
	
	}

	private List<Map> getAllCollection(HttpServletRequest req, String comp_code,String copy_code,String userid, String modulename) throws SQLException {
		
		Connection conn = ConnectionPool.get();
		String selectSql = allCollection;
		PreparedStatement selectPs = conn.prepareStatement(selectSql);
		selectPs.setString(1, comp_code);
		selectPs.setString(2, copy_code);
		selectPs.setString(3, userid);
		selectPs.setString(4, modulename);
		
		ResultSet result = selectPs.executeQuery();
		conn.commit();
		
		// Each row becomes a map keyed by column name, with id boxed as an Integer; no rows gives
		// an empty list.
		List<Map> list = new ArrayList<Map>();
		Map map = null;
		
		while(result.next()){
			
			map = new HashMap();
			map.put("id", new Integer(result.getInt("id")));
			map.put("fullname", result.getString("fullname"));
			map.put("name", result.getString("name"));
			map.put("url", result.getString("url"));
			map.put("imagename", result.getString("imagename"));
			map.put("spanid", result.getString("spanid"));
			list.add(map);
			
		}
		
		try {
			// A close failure is logged and the list is still returned; finally releases the
			// connection in both cases.
			if(selectPs!=null)selectPs.close();
		} catch (Exception e) {
			log.error("关闭数据库连接失败,原因"+e.getMessage());
			return list;
		}finally{
			
			ConnectionPool.release(conn);
		}

		return list;
	
	}
	
}
