/*
 * Saves one row submitted from a dynamic grid and answers with an XML message. execute reads the
 * "pk_" field, whose value has the form "key##table", and picks an insert when the key is empty or
 * an update otherwise. It then builds one T-SQL batch from several pieces: an optional contract
 * check, the main statement with "?" parameters, statements that fill each coded field's "_cn"
 * column, relation refresh for employee tables, and a sys_log row. A DataUnique check runs before
 * the batch is executed. The parameter vector vt is filled in the same order as the "?" marks, and
 * both execution and the logged text depend on that order.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.NullObject;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.hr.DataUnique;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 功能:系统数据保存功能,动态显示的表格的数据提交 实现步骤:
 * 1,区分调用是为了新增数据还是为了更新数据(根据前端发过来的pk_里的值是否为空字符串可知)
 * 2,新增数据时生成insert语句,更新数据时生成update语句
 */

public class DyDataAction extends Action {

	/**
	 * Used only by getTableFieldsHasCodeId to record a failed structure query.
	 */
	private static Logger log=Logger.getLogger(DyDataAction.class);

    /*
     * 根据pk_参数判断是新增还是更新,生成对应的SQL(含_cn字段、唯一性校验、关联表更新和日志),执行后返回XML结果
     */
    @Override
    public String execute(HttpServletRequest request) {
        BaseVO vo = new BaseVO(request);

        // Response template; each outcome fills either the <msg/> or the <error/> placeholder and
        // leaves the rest empty.
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/>"+ "<error/>"+ "<record><total/></record>"
                  + "<activeHead/><thead/><tbody></tbody>" + "</root>";

        // 1 means the key part of pk_ is empty (insert), 2 means it holds a key (update), and -1
        // means no pk_ field was submitted.
        int status = getReqStatus(vo);
         
        // 是否为更新数据
        boolean is_update = false;

        switch (status) {
        case 1: is_update = false;break;
        case 2: is_update = true;break;
        default:
        	return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
        }
        String[] names = vo.getNames();
        String[] values = vo.getAllValues();

       
        // sql first collects the column list and then becomes the full batch; tologsql keeps the
        // plain statement without the "_cn" extras, so its "?" marks match vt exactly.
        String empid = "",sql = "",tologsql="",val = "",pk ="",pkvalue="",tableid="",bdate="",edate="",sql2="";
        // Holds bound values in the order their "?" marks appear; an empty string is bound as a
        // VARCHAR NULL rather than as ''.
        Vector<Object> vt = new Vector<Object>();
        // Maps each submitted field name to its raw value and decides which coded fields get a
        // "_cn" lookup.
        HashMap<String,String> keyValue = new HashMap<String,String>();
        String[] keyMess;
        if (is_update) {// 更新数据
           for ( int i = 0; i < names.length; i++) {
				    	// Together the two indexOf tests mean the name starts with "pk_"; that
				    	// field carries the key and table and is never written as a column.
				    	if (names[i].indexOf("pk_") != -1 && names[i].indexOf("pk_") <= 0) {
					    if (names[i].indexOf("pk_") == 0) {
						   pk = names[i];
						   pkvalue = values[i];
				       }
					} else {
						 keyValue.put(names[i],values[i]);
			    		 sql += quoteName(names[i]) + "=?,";
			    		  if("".equals(values[i])){
					        vt.add(new NullObject(Types.VARCHAR));
					      }else{
					        vt.add(values[i]);
					      }
			          }
					 // bdate and edate are captured for the contract check whichever branch the
					 // field fell into.
					 if("bdate".equals(names[i]))
					    {
					     bdate = values[i];
					    }
					   if("edate".equals(names[i]))
					    {
					     edate = values[i];
					    }
				}//for
               // For "123##hr_pct_pact", keyMess[0] is the row key 123 and keyMess[1] is the table
               // hr_pct_pact.
               keyMess = pkvalue.split("##");
               
               // 合同相关表先执行合同更新校验
   		    	if(keyMess[1].indexOf("hr_pct")>=0){
   		    		

   		    		// The contract update check is placed at the start of the batch, so it runs
   		    		// before the update itself.
   		    		sql2="\n exec hr_empDocumentContractinfoMain_update_check '"
						+sqlText(bdate)+"','"+sqlText(edate)+"','"+sqlText(Preference.getUnitCode(request))+"','"+sqlText(keyMess[1])+"','"+sqlText(keyMess[0])+"' \n";
   		    		
   		    	}
              
               // pk.substring(3) below strips "pk_", so "pk_rid" makes rid the where column.
               if(keyMess.length>=2){
					tableid = keyMess[1];
					
					//获得该表下CODE_ID所对应的列名，以及相应的字段长度
					String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
		           
		            //形成更新_cn字段的SQL
		            String updates = getUpdataSqlOfCN(fieldHasCodeList,keyValue,tableid,pk.substring(3),keyMess[0]);
				   // 生成与日志对应的SQL
		           tologsql = "update " + quoteName(keyMess[1]) + " set " + sql.substring(0, sql.length() - 1)
				          + " where " + quoteName(pk.substring(3)) +"=?";
                
               // 生成的update语句
               sql = sql2+"update " + quoteName(keyMess[1]) + " set " + sql.substring(0, sql.length() - 1)
                      + " where " +  quoteName(pk.substring(3)) +"=? \n"+updates+" \n";
               // The key is added last because the where "?" is the last mark in both the update
               // and tologsql.
               vt.add(keyMess[0]);
              	}
			} else {

				for ( int i = 0; i < names.length; i++) {
					if (names[i].indexOf("pk_") != -1 && names[i].indexOf("pk_") <= 0) {
						if (names[i].indexOf("pk_") == 0) {
							pk = names[i];
							pkvalue = values[i];
						}
					} else {
						keyValue.put(names[i],values[i]);
						
						sql += quoteName(names[i]) + ",";
						val += "?,";
					    if("".equals(values[i])){
					        vt.add(new NullObject(Types.VARCHAR));
					      }else{
					        vt.add(values[i]);
					      }
					}
					// empid is kept for the contract insert check and for the employee relation
					// refresh.
					if("empid".equals(names[i]))
					      {
					       empid = values[i];
					      }
					if("bdate".equals(names[i]))
					    {
					     bdate = values[i];
					    }
					   if("edate".equals(names[i]))
					    {
					     edate = values[i];
					    }
				}
				keyMess = pkvalue.split("##");
				
				// 合同相关表先执行合同新增校验
    		    	if(keyMess[1].indexOf("hr_pct")>=0){
    		    		
						// The output variable must be declared in the same batch before the insert
						// check procedure assigns it.
						sql2 +="\n declare @max_sign_times int";
						sql2 += "\n exec hr_empDocumentContractinfoMain_insert_check '"
							+sqlText(empid)+"','"+sqlText(bdate)+"','"+sqlText(edate)+"','"+sqlText(Preference.getUnitCode(request))+"','"+sqlText(keyMess[1])+"',@max_sign_times output \n";
    		    	}
				
				
				if(keyMess.length>=2){
					tableid = keyMess[1];
					
					//获得该表下CODE_ID所对应的列名，以及相应的字段长度
					    String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
					    
					    //形成变量和根据变量获得_cn的SQL
					    String[] inserts = getInsertSqlOfCN(fieldHasCodeList,keyValue);
						
						// Reached when every submitted field was a pk_ field, which leaves no
						// column to insert.
						if("".equals(sql) || sql.length() < 1){
							return xml.replaceAll("<msg/>", "<msg>没有数据需要保存！</msg>");
						}
						
					  tologsql = " \n insert into " + quoteName(keyMess[1]) + " ("
				         + sql.substring(0, sql.length() - 1) + ") values( "
				         + val.substring(0, val.length() - 1) +")";
					  
					// inserts[1] and inserts[2] each start with a comma, so they are appended
					// after the trailing comma of the plain lists has been cut. With no coded
					// fields they are empty and the statement is unchanged.
					sql =sql2+ inserts[0]
                           +" \n insert into " + quoteName(keyMess[1]) + " ("
				         + sql.substring(0, sql.length() - 1) + inserts[1] +") values( "
				         + val.substring(0, val.length() - 1) +inserts[2]+")";
				}
			}
		String userCode=Preference.getUserCode(request);
		String ccode=Preference.getUnitCode(request);
		
		
		// DataUnique receives the key column and key value only for updates. A non-empty message
		// from doCheck, or any exception, ends the save before the batch is executed.
		if (!"".equals(tableid)) 
		{
			// 唯一性校验
			DataUnique unique = new DataUnique(userCode, tableid, ccode, names, values,
					is_update, is_update ? pk.substring(3) : "", keyMess[0]);
			unique.setCopycode(Preference.getCopyCode(request));
			if (unique.hasUniqueCheck()) {
				try {
					String uniqueMess = unique.doCheck();
					if (!"".equals(uniqueMess)) {
						return xml.replaceAll("<error/>", "<error>" + uniqueMess + "</error>");
					}
				} catch (Exception e) {
					return xml.replaceAll("<error/>", "<error>唯一性校验异常："
							+ e.getMessage() + "</error>");
				}

			}
		}
		// Declares @userid inside the batch; the log insert from appendLog reads it, so this text
		// must come before the log statement.
		String userid=" \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='"+sqlText(userCode)+"' \n";
		String updateStr="";
		String mrid="-1";
		// For employee, salary and contract tables, hr_changetableRelate gets the employee id. On
		// update it is read from the saved row by rid and mrid is the key; on insert it is the
		// submitted empid and mrid stays "-1".
		if(keyMess[1].indexOf("hr_emp")>=0 || keyMess[1].indexOf("hr_slr")>=0 || keyMess[1].indexOf("hr_pct")>=0){
			updateStr="\n declare @empid varchar(40) ";
			if(is_update){
				updateStr+="\n select @empid=empid from "+ quoteName(keyMess[1]) +" where rid='"+sqlText(keyMess[0])+"'";
				mrid=keyMess[0];
			}else updateStr+="\n set @empid='"+sqlText(empid)+"'";
			updateStr+="\n if(@empid!='') \n begin \n exec hr_changetableRelate '"+ sqlText(tableid)+"','"+sqlText(ccode)+"',@empid,@userid,'"+sqlText(mrid)+"' \n end \n";
		}
		// The order matters: the userid declaration comes first, then the relation refresh, then
		// the log insert that uses @userid.
		sql += userid+updateStr+appendLog(tologsql,vt,request);

		
		if(keyMess[1].equals("sys_emp")){
		
			// vt.get(0) and vt.get(2) are the first and third non-pk_ values in submission order,
			// so this depends on the form sending its fields in a fixed order.
			sql+="\n exec getMsgFromSysempTableIntoEmployee '"+sqlText(String.valueOf(vt.get(0)))+"','"+sqlText(String.valueOf(vt.get(2)))+"'";
		}

		
        // The whole batch runs through one init call with vt and is then committed. An
        // SQLException becomes the error text, and the connection is released in every case.
        Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			sf.init(sql, vt);
			conn.commit();

			return xml.replaceAll("<msg/>", "<msg>" + "操作成功" + "</msg>");
		} catch (SQLException ex) {
			return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}
    }

    /**
     * 生成写入sys_log的SQL
     * @name appendLog
     * @param sql 带?参数的SQL
     * @param vt 参数值
     * @param req 请求
     * @return
     */
    private String appendLog(String sql, Vector<Object> vt, HttpServletRequest req) {
		String compCode = Preference.getUnitCode(req);
		String copyCode = Preference.getCopyCode(req);
		String machIP = req.getRemoteAddr();

		StringBuffer sb = new StringBuffer();
		// Renders the parameterised statement with real values and doubles its quotes so it fits
		// in one string literal. It is stored in sys_log with the unit, copy code, client address
		// and server time, and user_id comes from the @userid declared earlier in the same batch.
		sql = setParamToSql(sql, vt);
		sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
				.append(" values (@userid,'人力资源管理','人力资源管理','" + sqlText(compCode) + "','" + sqlText(copyCode) + "',getdate(),'" + sqlText(machIP) + "','" + sql.replace("'", "''") + "') ");

		return sb.toString();
	
    }
    

    /**
     * 把SQL中的?替换为实际的Java对象，并转换成字符串
     * @param sql
     * @param vt
     * @return
     */
    private String setParamToSql(String sql, Vector<Object> vt) {
        int j;
        int i = 0;
        int from = 0;
        // Each "?" is replaced by the next vt value, with NullObject printed as null. Searching
        // resumes after the inserted text, so a "?" inside a value is kept. Example: "a=?,b=?
        // where rid=?" with ["x", NullObject, "5"] gives "a=x,b=null where rid=5".
        while ((j = sql.indexOf("?", from)) > 0) {
            String param = String.valueOf(vt.get(i) instanceof NullObject ? "null" :
                                                   vt.get(i));
            sql = sql.substring(0, j) + param +
                  sql.substring(j + 1, sql.length());
            // 跳过已替换的值,避免值中的?被再次替换
            from = j + param.length();
            i++;
        }
        return sql;
    }
    /**
     * @name getReqStatus
     * @param vo
     * @return 1:新增 2:更新 -1:缺少pk_参数
     */
    private int getReqStatus(BaseVO vo){
    	// Only the first name starting with "pk_" is examined, and its value before "##" decides
    	// the mode.
    	String[] names=vo.getNames();
    	for(int i=0;i<names.length;i++){
    		if(names[i].startsWith("pk_")){
    			String[] values=vo.getAllValues()[i].split("##");
    			if("".equals(values[0])){
    				return 1;
    			} else return 2;
    		}
    	}
    	return -1;
    }
    
    /**
     * @name getUpdataSqlOfCN
     * @param fieldHasCodeList:field_id、code_id以及field_length
     * @param requiredFields:提交的字段及其值
     * @return 声明变量的SQL和更新_cn字段的SQL
     */
    private String getUpdataSqlOfCN(String[][] fieldHasCodeList,HashMap<String,String> requiredFields
    		,String table,String pk,String pkValue){
    	StringBuilder cns = new StringBuilder();
    	StringBuilder updates = new StringBuilder("");
    	// Each row is [field_id, code_id, field_length]. Only fields present in the submission get
    	// a declared nvarchar variable of that length, which getNameValueByCodeValueOfCodeTable
    	// fills from the submitted code.
    	if( fieldHasCodeList!=null){
    		for(int i=0;i<fieldHasCodeList.length;i++){
    			if(requiredFields.containsKey(fieldHasCodeList[i][0]))
    			{
	    			cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
	
	    			cns.append(" exec getNameValueByCodeValueOfCodeTable '"+sqlText(requiredFields.get(fieldHasCodeList[i][0]))+
	        					"','"+sqlText(fieldHasCodeList[i][1])+"',@"+fieldHasCodeList[i][0]+"_cn output \n");
	    			// Items are joined with commas; with col1 and col2 submitted, the set list is
	    			// "col1_cn=@col1_cn,col2_cn=@col2_cn".
	    			if("".equals(updates.toString()))
	    				updates.append(fieldHasCodeList[i][0]+"_cn=@"+fieldHasCodeList[i][0]+"_cn");
	    			else updates.append(","+fieldHasCodeList[i][0]+"_cn=@"+fieldHasCodeList[i][0]+"_cn");
    			}
    		}
    		// Returns "" when the structure lookup gave null or no coded field was submitted, so
    		// the caller appends nothing.
    		if(updates.length()>0)
    			return cns.toString()+"\n update "+quoteName(table)+" set "+updates.toString()+" where "+quoteName(pk)+"='"+sqlText(pkValue)+"'";
    	}
    	return "";
    }
    
    /**
     * @name getInsertSqlOfCN
     * @param fieldHasCodeList:field_id、code_id以及field_length
     * @param requiredFields:提交的字段及其值
     * @return 声明变量的SQL、追加的_cn列、追加的_cn值
     */
    private String[] getInsertSqlOfCN(String[][] fieldHasCodeList,HashMap<String,String> requiredFields){
    	StringBuilder cns = new StringBuilder("");
    	StringBuilder columns = new StringBuilder("");
    	StringBuilder values = new StringBuilder("");
    	// Uses the same lookup as the update case; a null list or no match yields three empty
    	// strings, so the caller's concatenation still forms a complete insert.
    	if( fieldHasCodeList!=null){
    		for(int i=0;i<fieldHasCodeList.length;i++){
    			if(requiredFields.containsKey(fieldHasCodeList[i][0]))
    			{
	    			cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
	    			
	    			cns.append(" exec getNameValueByCodeValueOfCodeTable '"+sqlText(requiredFields.get(fieldHasCodeList[i][0]))+
	        					"','"+sqlText(fieldHasCodeList[i][1])+"',@"+fieldHasCodeList[i][0]+"_cn output \n");
	    			// With col1 and col2 submitted, columns become ",col1_cn,col2_cn" and values
	    			// become ",@col1_cn,@col2_cn".
	    			columns.append(","+fieldHasCodeList[i][0]+"_cn");
	    			values.append(",@"+fieldHasCodeList[i][0]+"_cn");
	    			
    			}
    		}	
    	}
    	return new String[]{cns.toString(),columns.toString(),values.toString()};
    }

    /**
     * @name getTableFieldsHasCodeId
     * @param table
     * @return
     */
    private String[][] getTableFieldsHasCodeId(String table)
    {
    	  // Fields with a non-empty code_id, except comp_code, copy_code, dept_code and duty_code,
    	  // are the ones that get a "_cn" name column.
    	  String sql ="select field_id,code_id,field_length from sys_hr_table_structure where table_id=?"+
         " and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";
    	  Vector<Object> params = new Vector<Object>();
    	  params.add(table);
    	  
    	  
    	  Connection conn = ConnectionPool.get();
    	  SQLFetcher sf = new SQLFetcher(conn);
  		try {
  			sf.init(sql, params);
  			return sf.getResultAsArray();
  		} catch (SQLException ex) {
  			log.error(ex);
  			// On failure null is returned after logging; both _cn builders treat null as having no
  			// coded fields.
  			return null;
  		} finally {
  			ConnectionPool.release(conn);
  		}
    }
    private static String sqlText(String value) {
        // Doubles single quotes so the value can sit inside a T-SQL string literal; null is
        // returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    private static String quoteName(String name) {
        // Brackets an identifier and doubles any "]", so "a]b" becomes "[a]]b]".
        return "[" + name.replace("]", "]]") + "]";
    }

    public static void main(String[] args) {
    	// Prints the generated _cn SQL for three sample coded fields where only col1 and col2 are
    	// submitted, so col3 is skipped.
    	DyDataAction dda = new DyDataAction() ;
    	String[][] fieldHasCodeList = new String[][]{
    			{"col1","codeid1","20"},{"col2","codeid2","40"},
    			{"col3","codeid3","50"}
    	};
    	HashMap<String,String> requiredFields = new HashMap<String,String>();
    	requiredFields.put("col1", "v1");
    	requiredFields.put("col2", "v2");
    	String[] inserts = dda.getInsertSqlOfCN(fieldHasCodeList, requiredFields);
    	System.out.println(inserts[0]+":"+inserts[1]+":"+inserts[2]);
    	
    	String update = dda.getUpdataSqlOfCN(fieldHasCodeList, requiredFields,"sys_emp", "rid", "1111");
    	System.out.println(update);
	}
}
