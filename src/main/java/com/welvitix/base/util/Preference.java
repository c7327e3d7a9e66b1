/*
 * Holds application-wide static state: licence data built once by init and kept in the shared
 * _liceData field, plus helpers that read login values from the HTTP session. init must run before
 * any method that uses _liceData, because that field is null until then. The licence checks wrap
 * LicenceData results and throw DogException or AppException on failure. init also runs setup
 * procedures and then writes the licensed module list into acct_bank_check_temp. startDogTimer
 * schedules periodic dog checks in one check mode.
 */
package com.welvitix.base.util;

import com.welvitix.base.exception.AppException;
import com.welvitix.base.exception.DogException;
import com.welvitix.base.exception.SysException;
import com.welvitix.base.security.DogTimerTask;
import com.welvitix.base.security.LicenceData;
import com.welvitix.base.security.LicenceMenuItem;
import com.welvitix.base.security.MenuFileDb;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.cbcs.cbcs.util.DictCache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Preference {
    public static String webContainerDir;
    /**
     * Thrown by the session getters when a value is missing, as happens after a session expires.
     */
    public static String TIMEOUT_ERROR = "操作超时或者超出用户数限制!";

    public static final String DOG_ERROR = "读取加密狗发生错误,请联系管理员！";

    // 加密狗检查时间

    private static final int SECONDS = 1000 * 60 * 30;

    /**
     * Licence data shared by the static methods; only init assigns it.
     */
    static LicenceData _liceData = null;

    /**
     * Fixed absolute path, independent of webContainerDir and of init.
     */
    public static String getConfigName() {
        return "C:/HBOSConfig/EDIVouch.xml";
    }

    /**
     * 取得医院名称
     * 
     * @return String 医院名称
     */
    public static String getComName() {
        return _liceData.getHospital();
    }

    /**
     * 取得职工代码
     * 
     * @return String 职工代码
     */
    public static String getEmpCode(HttpServletRequest request) {
        // getSession() creates a new session when none exists, so an expired login shows up here
        // as a missing attribute, and a SysException with TIMEOUT_ERROR follows.
        String value = (String) request.getSession().getAttribute("empCode");
        if (value == null)
            throw new SysException(TIMEOUT_ERROR);
        return value;
    }

    public static String getEmpName(HttpServletRequest request) {
        String value = (String) request.getSession().getAttribute("empName");
        if (value == null)
            throw new SysException(TIMEOUT_ERROR);
        return value;
    }
    public static String getUserCode(HttpServletRequest request) {
        String value = (String) request.getSession().getAttribute("name");
        if (value == null)
            throw new SysException(TIMEOUT_ERROR);
        return value;
    }   
    
	public static String getUnitCode(HttpServletRequest request) {
        // Unlike the other getters, returns null instead of throwing when the unit code is absent.
        return (String) request.getSession().getAttribute("CompCode");
    }    
    
    /**
     * 取得账套信息
     * 
     * @return String 账套信息
     */
    public static String getCopyCode(HttpServletRequest request) {
        String value = (String) request.getSession().getAttribute("CopyCode");
        if (value == null)
            throw new SysException(TIMEOUT_ERROR);
        return value;
    }

    /**
     * 取得账套年度
     * 
     * @return String 账套年度
     */
    public static String getAcctYear(HttpServletRequest request) {
        String value = (String) request.getSession().getAttribute("acct_year");
        if (value == null)
            throw new SysException(TIMEOUT_ERROR);
        return value;
    }

    /**
     * In mode 1, a request with no session passes. With a session, the outcome depends on the
     * online list and the checkedUSB flag. Neither present passes. A list without the flag fails
     * unless the ignore parameter is exactly "true". Both present fails only when the flag is
     * false. A flag without a list passes. In any other mode, the check fails when the licence
     * reports a bad dog status. A failure throws DogException with the licence's error message.
     */
    public static void checkDog(HttpServletRequest request) throws DogException {
        boolean res = false;
        // getSession(false) does not create a session, so a missing session stays null.
        HttpSession session = request.getSession(false);

        if (_liceData.getDogCheckModle() == 1) {
            if (session != null) {
                Object userList = session.getServletContext().getAttribute(
                        "onlineUserList");
                Boolean checked = (Boolean) session.getAttribute("checkedUSB");
                if (userList == null && checked == null) {
                    res = false;
                } else if (userList != null && checked == null) {
                    String ign = request.getParameter("ignore");
                    if (ign != null) {
                        if (ign.equals("true"))
                            res = false;
                        else
                            res = true;
                    } else
                        res = true;
                } else if (userList != null && checked != null) {
                    if (checked.booleanValue() == false) {
                        res = true;
                    }
                }
            } else {
                res = false;
            }
        } else {
            if (!_liceData.getDogStatus())
                res = true;
        }
        if (res) {
            throw new DogException(_liceData.getErrMsg());
        }
    }

    /**
     * 判断用户是否有权限访问资源文件
     * 
     * @throws AppException
     */
    public static void checkPerm(String path) throws AppException {

        // A false result from the licence check leads to AppException.
        if (_liceData.checkPerm(path)) {

            return;
        }
        throw new AppException("没有权限或已经到达最大联接数!");
    }

    public static void checkOnlineUserCount(HttpSession session)
            throws DogException {
        if (!_liceData.checkOnlineUserCount(session)) {
            throw new DogException("已经到达最大联接数!");
        }
    }

    public static void checkClientMd5(HttpSession session, String md5)
            throws DogException {
        if (!_liceData.checkClientMd5(session, md5)) {
            throw new DogException("读取加密狗发生错误!");
        }

    }

    public static int getDogCheckModle() {
        return _liceData.getDogCheckModle();
    }

    /**
     * Always returns true; the licence data only records the module change for the session.
     */
    public static boolean checkModule(HttpSession session, String path) {

        _liceData.changeModule(path, session);
        return true;
    }

    public static LicenceData getLiceData() {
        return _liceData;
    }

    // 转义 SQL 字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubles single quotes so a name such as O'Neil becomes O''Neil inside a quoted SQL
        // literal.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * path must contain WEB-INF. The app root is everything before the last occurrence, with a
     * trailing separator trimmed, so "/opt/app/WEB-INF/classes/" gives "/opt/app". Menu
     * definitions are read from WEB-INF/viewhigh/menu/ under that root.
     */
    public static void init(String path) {
        String curPkgPath = path;
        boolean isABC = true;
        String WEBINF = "WEB-INF";
        int webInfIndex = curPkgPath.lastIndexOf(WEBINF);
        String appRootPath = curPkgPath.substring(0, webInfIndex);
        if (appRootPath.endsWith("/") || appRootPath.endsWith("\\")) {
            appRootPath = appRootPath.substring(0, appRootPath.length() - 1);
        }
        _liceData = new LicenceData(appRootPath, new MenuFileDb(appRootPath
                + "/WEB-INF/viewhigh/menu/", true));
        // The batch first deletes rows whose cid starts with the shared prefix, then appends one
        // INSERT per module. All statements are joined by spaces into one string, and the fixed
        // sys and uinfo rows come first.
        StringBuffer sb = new StringBuffer(
                "DELETE FROM acct_bank_check_temp WHERE cid LIKE '__f169cd163ff51ca139496acb_%'");
        LicenceMenuItem item = _liceData.getItemByPath("/");
        List list = item.getItems();
        sb
                .append(" INSERT INTO acct_bank_check_temp(cid,acct_subj_code,summary) VALUES('__f169cd163ff51ca139496acb_hm_','sys','业务基础平台') ");
        sb
                .append(" INSERT INTO acct_bank_check_temp(cid,acct_subj_code,summary) VALUES('__f169cd163ff51ca139496acb_hm_','uinfo','单位信息') ");

        // Each top-level menu item becomes one row. An item with code equi switches the setup
        // procedure from initABCFun to initHERPFun.
        for (int i = 0; i < list.size(); i++) {
            LicenceMenuItem menuItem = (LicenceMenuItem) list.get(i);
            sb
                    .append(" INSERT INTO acct_bank_check_temp(cid,acct_subj_code,summary) VALUES('__f169cd163ff51ca139496acb_hm_','"
                            + escapeSql(menuItem.getCode())
                            + "','"
                            + escapeSql(menuItem.getName())
                            + "') ");
            String modCode = menuItem.getCode();
            if (modCode.equals("equi")) { // 含有 equi 模块时按 HERP 初始化
                isABC = false;
            }
        }

        // The /cbcs subtree is optional; when present, its items are inserted under a different
        // cid.
        item = _liceData.getItemByPath("/cbcs");
        if (item != null) {
            list = item.getItems();

            for (int i = 0; i < list.size(); i++) {
                LicenceMenuItem menuItem = (LicenceMenuItem) list.get(i);
                sb
                        .append(" INSERT INTO acct_bank_check_temp(cid,acct_subj_code,summary) VALUES('__f169cd163ff51ca139496acb_cm_','"
                                + escapeSql(menuItem.getCode())
                                + "','"
                                + escapeSql(menuItem.getName())
                                + "') ");
            }
        }
        String edition = _liceData.getEdition();
        // Keeps only the second character of the edition, or an empty string when the edition is
        // null.
        edition = edition == null ? "" : "" + edition.charAt(1);

        Connection conn = null;
        SQLFetcher sf = null;
        // initALLFun always runs, followed by exactly one of initABCFun or initHERPFun.
        StringBuffer sbInit = new StringBuffer(" EXEC('initALLFun')");
        if (isABC) {
            sbInit.append(" EXEC('initABCFun')");
        } else {
            sbInit.append(" EXEC('initHERPFun')");
        }
        String[][] result = (String[][]) null;
        try {
            Vector vt = new Vector();
            conn = ConnectionPool.get();
            sf = new SQLFetcher(conn);
            // The setup procedures run before the delete and insert batch, and a single commit
            // covers both.
            sf.init(sbInit.toString(), vt);
            sf.init(sb.toString(), vt);
            conn.commit();
            result = sf.getResultAsArray();
        } catch (SQLException ex) {
            System.out.println(ex);
            return;
        } finally {
            ConnectionPool.release(conn);
        }
    }

    public static void startDogTimer() {
        // Periodic checks run only in mode 0. The daemon timer does not keep the JVM alive. It
        // first fires after 5 minutes (300,000 ms), then every SECONDS, which is 1,800,000 ms, or
        // 30 minutes.
        if (_liceData.getDogCheckModle() == 0) {
            Timer timer = new Timer(true);
            timer.schedule(new DogTimerTask(), 1000 * 60 * 5, SECONDS);

        }
    }

    public static void initCBCSdict() {
        // Reloads every dictionary cache through DictCache.
        DictCache.refreshAll();
    }
}
