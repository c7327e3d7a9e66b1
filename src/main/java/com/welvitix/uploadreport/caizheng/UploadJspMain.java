/*
 * Runs the data transfer for one report. upload_jsp constructs DBPramConfigure for the report
 * type, clears the target tables, and then for each configured SQL group reads source rows through
 * GetResultOriginalData and writes them through SetResultSendData. It returns an XML reply with a
 * placeholder URL and an error code. The groups' SQL, parameters and types come from the static
 * SqlPramInfo lists. rptUploadJsp passes the upload record on to SetResultSendData.
 */
package com.welvitix.uploadreport.caizheng;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class UploadJspMain
{
	  private static Logger LOG = Logger.getLogger(UploadJspMain.class);
	  public UploadJspMain()
	  {

	  }

	  
	  public boolean rptUploadJsp(String comp_code, String copy_code,
				String upload_month, String ZipFileID, String rpt_name,
				String user_code, String report_type) throws SQLException 
		{
		  SetResultSendData setsendData = new SetResultSendData();
			try 
			{
				// A SQLException is printed and turned into false.
				return setsendData.rptUploadJsp(comp_code, copy_code, upload_month, ZipFileID, rpt_name, user_code, report_type);
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
				return false;
			}
		}
	  
    public String upload_jsp(String comp_code, String copy_code, String year_month,String report_type) throws SQLException
    {
    	
        // Error code 0 is kept unless a group fails: a read failure sets 1 and a write failure
        // sets 2. A later failure overwrites an earlier code, and a later success never resets it.
        String rtn = "<root><url>http://localhost</url><error>0</error></root>";
        @SuppressWarnings("unused")
		DBPramConfigure dbprampFG = new DBPramConfigure(report_type);
        SetResultSendData setsendData = new SetResultSendData();
        GetResultOriginalData getoridata = new GetResultOriginalData();
        GetDatabaseConnection GetDatabaseConn = new GetDatabaseConnection();
        int sqlnumber = SqlPramInfo.sqlnumber;

        List o_list = SqlPramInfo.o_list;
        List s_list = SqlPramInfo.s_list;

        try
        {
            // A false result becomes an exception, so no group is written when the target tables
            // were not cleared.
            if (!setsendData.DeleteData(report_type, GetDatabaseConn.getS_Conn()))
            {
                throw new SQLException("删除shequ_rpt_templet.dbt时出错！");
            }
        } catch (SQLException e)
        {
            LOG.error("删除shequ_rpt_templet.dbt时出错！");
            e.printStackTrace();
            throw e;
        }
        // Groups are numbered from 1. Map keys carry the group number, so group 3 reads o_sql3,
        // o_pram3 and so on from o_list and s_list at index 2.
        for (int i = 1; i <= sqlnumber; i++)
        {
            HashMap o_map = (HashMap) o_list.get(i - 1);
            //select sql
            String sqloracle = (String) o_map.get("o_sql" + i);    
            String o_pramSTR = (String) o_map.get("o_pram" + i);
            if(i==22){
            	i = 22;
            }
            String o_hzrows = (String) o_map.get("o_hzrows" + i);
            String o_reportcode = (String) o_map.get("o_reportcode" + i);
            //数据库参数的list列表
            List os_list = new ArrayList();
            List rows_list = new ArrayList();   
            List hzrows_list = new ArrayList();
            //参数列表不为空
            if (!"".equals(o_pramSTR))
            {
                // Lists are '~'-separated; an empty string leaves the list empty.
                String[] o_pramSTRs = o_pramSTR.split("~");
                for (int o = 0; o < o_pramSTRs.length; o++)
                {
                    os_list.add(o_pramSTRs[o]);
                }
            }
            if(!"".equals(o_hzrows))
            {
            	  String[] o_hzcolsarg = o_hzrows.split("~");
                  for (int o = 0; o < o_hzcolsarg.length; o++)
                  {
                	  hzrows_list.add(o_hzcolsarg[o]);
                  }
            }
            
            List os_listtypes = new ArrayList();    //数据库字段类型的list
            String o_typeSTR = (String) o_map.get("o_type" + i);
            if (!"".equals(o_typeSTR))
            {
                String[] o_typeSTRs = o_typeSTR.split("~");
                for (int s = 0; s < o_typeSTRs.length; s++)
                {
                    os_listtypes.add(o_typeSTRs[s]);
                }
            }
                     
            final String strSqlZj = (String) o_map.get("o_sqlzj" + i);
            final String strPramZj = (String) o_map.get("o_pramzj" + i);
            final String strTypeZj = (String) o_map.get("o_typezj" + i);
            List os_pramZjList = new ArrayList();
            List os_typeZjList = new ArrayList();
            // The zj entries may be absent or empty; either leaves their lists empty.
            if (strPramZj != null && !"".equals(strPramZj))
            {
                String[] o_pramZJSTRs = strPramZj.split("~");
                for (int o = 0; o < o_pramZJSTRs.length; o++)
                {
                    os_pramZjList.add(o_pramZJSTRs[o]);
                }
            }
            if (strTypeZj != null && !"".equals(strTypeZj))
            {
                String[] o_typeZJSTRs = strTypeZj.split("~");
                for (int s = 0; s < o_typeZJSTRs.length; s++)
                {
                    os_typeZjList.add(o_typeZJSTRs[s]);
                }
            }

            List rs_list = null;
            List rs_zjlist = null;
            List headrow_list = null;
            List markrow_list = null;

            try
            {
                rs_list = getoridata.getData_o(sqloracle, comp_code, copy_code, year_month,os_list, os_listtypes,hzrows_list,rows_list,o_reportcode);
                // The zj query runs only when the group has zj SQL.
                if (!strSqlZj.equals(""))
                { 	
                	rs_zjlist = getoridata.getZjdata_o(strSqlZj, comp_code,copy_code, year_month,os_list, os_listtypes,o_reportcode);
                }
                // The reader leaves marker rows in a field, so this is read after the queries.
                markrow_list = getoridata.markrow_list;
            } catch (Exception e)
            {
                // After a read failure the target connection is closed and the group still goes on
                // to the write step with whatever lists were set.
                GetDatabaseConn.getS_Conn().close();
                rtn = "<root><url>http://localhost</url><error>1</error></root>";
            }
            if (rs_list == null || rs_list.size() == 0)
            {
                LOG.error("没有查出数据,插入里0条记录");
            }

            HashMap s_map = (HashMap) s_list.get(i - 1);
            String sqlsybase = (String) s_map.get("s_sql" + i);
            String s_typeSTR = (String) s_map.get("s_type" + i);
            String[] s_typeSTRs = s_typeSTR.split("~");
            String strInsertZjSQl = (String) s_map.get("s_sqlzj" + i);
            List ss_listtypes = new ArrayList();
            try
            {
                GetDatabaseConn.getS_Conn().setAutoCommit(false);
				for (int s = 0; s < s_typeSTRs.length; s++)
                {
                    ss_listtypes.add(s_typeSTRs[s]);
                }

				// A false result from SetSendData is only logged and does not change the reply's
				// error code.
				boolean temp = setsendData.SetSendData(sqlsybase, rs_list, markrow_list, ss_listtypes, GetDatabaseConn.getS_Conn());
                // The zj insert runs only when the group has both zj insert SQL and zj query SQL.
                if (!strInsertZjSQl.equals("") && !strSqlZj.equals(""))
                {
                    setsendData.SetSendZjData(strInsertZjSQl, rs_zjlist, ss_listtypes, GetDatabaseConn.getS_Conn());
                }

                GetDatabaseConn.getS_Conn().commit();
                if(temp)
                {
                    LOG.error("------第[" + i + "]组sql操作成功-------");
                }else
                {
                    LOG.error("------第[" + i + "]组sql操作失败-------");
                }
            } catch (Exception e)
            {
                // A write failure rolls back and sets error code 2.
                GetDatabaseConn.getS_Conn().rollback();
                GetDatabaseConn.getS_Conn().close();
                rtn = "<root><url>http://localhost</url><error>2</error></root>";
            } finally
            {
                // The target connection is closed after every group, whether or not it succeeded.
                GetDatabaseConn.getS_Conn().close();
            }

        }
        return rtn;
    }

  }
