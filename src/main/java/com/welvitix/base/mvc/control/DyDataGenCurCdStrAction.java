/*
 * Builds a code-string summary of one HR code table, stores it in sys_table and returns the
 * outcome inside a fixed GBK XML envelope. execute takes the table id from the submitted values
 * and passes it to createCodeStr. createCodeStr refreshes the table's spell column and derives a
 * level rule from the distinct lengths of its code column. It then runs hrcodestr and writes the
 * formatted rows to hr_code_memo, and for tables outside a fixed list also writes the rule to
 * hr_code_rule. All queries in createCodeStr share one pooled connection.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 当前代码串生成(编码转换规则->编码串)
 */
public class DyDataGenCurCdStrAction extends Action {
    @Override
    public String execute(HttpServletRequest request) {
        BaseVO vo=new BaseVO(request);
        String xml="<?xml version='1.0' encoding='GBK'?>" +
                "<root><msg/><error/><record><total/></record>" +
                "<activeHead/><thead/><tbody></tbody></root>";
        String[] values= vo.getAllValues();
        // Position 3 of the submitted values is taken as the table id, so the request must supply
        // at least four values.
        String tableid=values[3];  //表ID

        xml=createCodeStr(tableid,xml);
        return xml;
    }

    /**
     * Returns the given XML with <error/> or <msg/> filled in, and DyDataGenSysCdStrAction uses
     * that returned string as its own result. A table id that is null, empty or the literal text
     * "null" yields the failure message without opening a connection.
     */
    protected String createCodeStr(String tableid,String xml) {
        String returnstr="<error>操作失败</error>";
        if(tableid==null||"".equals(tableid)||"null".equals(tableid)) return xml.replaceAll("<error/>", returnstr);
        // All three fetchers share this one connection, so the spell update, the length query, the
        // hrcodestr call and the memo update all run on the connection that is committed after the
        // memo update.
        Connection conn = ConnectionPool.get();
        SQLFetcher sf= new SQLFetcher(conn);
        SQLFetcher sf_for_tl= new SQLFetcher(conn);
        // temp starts empty so it can serve as the parameter list of the length query, which has
        // no placeholders. It then receives the table id for hrcodestr and the table_level lookup.
        Vector<String>  temp=new Vector<String>();
        SQLFetcher code_fieldfetch = new SQLFetcher(conn);
        String sqlfieldlen = "";
        String coderule="";
        int code = 0;
        /*判断表中是否存在code字段，有的话更新spell字段再建编码转换规则*/
        String codefield="declare @tableid varchar(60) declare @namef varchar(60) " +
                " set @tableid=? " +
                " select @namef=name_field from sys_table where table_id=@tableid " +
                " if(@namef is not null) begin " +
                " exec('update '+@tableid+' set spell=dbo.getSpellCode('+@namef+',null)' ) end " +
                " select code_field from sys_table where hr_kind_id is not null and " +
                " (table_level=2 or table_level=1 and hr_code_level=1) and table_id = ?";
        // The batch has two placeholders, the @tableid assignment and the final filter, so the
        // table id is bound twice in that order.
        Vector<String> codefieldParams=new Vector<String>();
        codefieldParams.add(tableid);
        codefieldParams.add(tableid);
        try {
            code_fieldfetch.init(codefield, codefieldParams);
            String[][]  codefieldT=code_fieldfetch.getResultAsArray();

            // The code column's length profile is read only when the lookup returns a result, and
            // the column name is taken from its first row.
            if( codefieldT!=null){
                // For sys_dept, two fixed dept_code values are left out so their lengths do not
                // enter the rule.
                if("sys_dept".equals(tableid)){
                    sqlfieldlen =  "select distinct len("+codefieldT[0][0]+") t from "+tableid
                          +" where dept_code != 'AAAAAAAAAA' and dept_code != 'UNCOUNT' order by t";
                }
                else{
                    sqlfieldlen = "select distinct len("+codefieldT[0][0]+") t from "+tableid +" order by t";
                }
                code_fieldfetch.init(sqlfieldlen, temp);
                String[][]  fieldlen=code_fieldfetch.getResultAsArray();
                if(fieldlen!=null){
                  // Lengths arrive sorted ascending. The first length becomes the first segment
                  // and each later one adds its difference from the previous length: lengths 2, 4,
                  // 7 give "2-2-3".
                  for (int j = 0; j < fieldlen.length; j++) {
                      if(j==0) {
                          if(fieldlen[0][0]!=null&&!"".equals(fieldlen[0][0])){
                              code=Integer.valueOf(fieldlen[0][0]);
                              coderule=fieldlen[0][0];
                          }
                      }else{
                          if(fieldlen[j][0]!=null&&!"".equals(fieldlen[j][0])){
                              code=Integer.valueOf(fieldlen[j][0])-code;
                              coderule+="-"+code;
                              // code is reset to the absolute length so the next difference is
                              // measured from it rather than from the previous difference.
                              code=Integer.valueOf(fieldlen[j][0]);
                          }
                      }
                   }
              }
            }
        } catch (SQLException e) {
            // The connection is released here because this early return comes before the try whose
            // finally releases it.
            ConnectionPool.release(conn);
            String st = SQLUtils.convertSQLException(e);
            return xml.replaceAll("<error/>", st);
        }
        temp.add(tableid);
        String compCode="";
        // The output has the form <tableid>...</>, and the bare "</>" appended after the rows
        // closes it.
        StringBuffer codestr=new StringBuffer("");
        codestr.append("<");
        codestr.append(tableid);
        codestr.append(">");
        try {
            sf.init("exec hrcodestr @tableid=?", temp);
            String[][] tt = sf.getResultAsArray();
            // table_level is read from the first row of this lookup and chooses between the
            // grouped and flat layouts.
            sf_for_tl.init("select table_level from sys_table where table_id=? and hr_kind_id is not null", temp);
            String[][] table_levels = sf_for_tl.getResultAsArray();
            if(tt!=null){
                int table_level = Integer.parseInt(table_levels[0][0]);
                // In the grouped layout, a new <value> group opens whenever column 4 changes
                // between adjacent rows. Rows A, A, B give <A>r1*r2*</><B>r3*</>, and a value that
                // reappears after another starts a second group of its own.
                if("sys_dept".equals(tableid) || "sys_emp_duty".equals(tableid) || table_level == 2) {
                    for (int i = 0; i < tt.length; i++) {
                        if(compCode.equals("")){
                            compCode = tt[i][4];
                            codestr.append("<");
                            codestr.append(compCode);
                            codestr.append(">");
                        }else {
                            if(!compCode.equals("") && !compCode.equals(tt[i][4])) {
                                codestr.append("</>");
                                compCode = tt[i][4];
                                codestr.append("<");
                                codestr.append(compCode);
                                codestr.append(">");
                            }
                        }
                        // Each row contributes its first four columns joined by commas and
                        // terminated by "*".
                        codestr.append(tt[i][0]);
                        codestr.append(",");
                        codestr.append(tt[i][1]);
                        codestr.append(",");
                        codestr.append(tt[i][2]);
                        codestr.append(",");
                        codestr.append(tt[i][3]);
                        codestr.append("*");
                    }
                    codestr.append("</>");
                }else {
                    for (int i = 0; i < tt.length; i++) {
                        codestr.append(tt[i][0]);
                        codestr.append(",");
                        codestr.append(tt[i][1]);
                        codestr.append(",");
                        codestr.append(tt[i][2]);
                        codestr.append(",");
                        codestr.append(tt[i][3]);
                        codestr.append("*");
                    }
                }
                // Closes the outer <tableid> element opened before the query.
                codestr.append("</>");
                String tempsql = "";
                if(!"".equals(coderule)==true) {                  	
                  	// For the listed tables only the memo is written and any derived rule is
                  	// dropped. Every other table with a non-empty rule also gets hr_code_rule set.
                  	if(tableid.equals("sys_emp_degree") || tableid.equals("sys_emp_duty") 
                    || tableid.equals("sys_emp_nature") || tableid.equals("sys_emp_title") 
                    || tableid.equals("sys_emp_type") || tableid.equals("sys_pol_visage") 
                    || tableid.equals("slry_time_item") || tableid.equals("slry_time_type") 
                    || tableid.equals("slry_payway") || tableid.equals("sys_dept_attr") 
                    || tableid.equals("sys_dept_kind") || tableid.equals("sys_dept_type") 
                    || tableid.equals("sys_inout_type")) {
                    tempsql = "update sys_table set hr_code_memo=? where hr_kind_id is not null and table_id = ?";
                  } else {
                    tempsql = "update sys_table set hr_code_rule = '"+coderule+"' , hr_code_memo=?"
                        +" where hr_kind_id is not null and table_id = ?";
                  }
                }else{
                    tempsql = "update sys_table set hr_code_memo=? where hr_kind_id is not null and table_id = ?";
                }
                // Parameter order matches the placeholders: memo text first, then table id.
                Vector<String> updateParams=new Vector<String>();
                updateParams.add(codestr.toString());
                updateParams.add(tableid);
                sf.init(tempsql, updateParams);
                conn.commit();
            }
            // The success message is set even when hrcodestr returned no rows, in which case no
            // update is issued.
            returnstr="<msg>操作成功</msg>";
        } catch (SQLException ex) {
            String st=SQLUtils.convertSQLException(ex);
            return xml.replaceAll("<error/>", st);
        } finally{
            // Releases the connection on both the success path and the error return above.
            ConnectionPool.release(conn);
        }
        return xml.replaceAll("<msg/>", returnstr);
    }
}
