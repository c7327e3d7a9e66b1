/*
 * Imports HR rows submitted by a page into sys_emp or another HR table, one T-SQL batch per row,
 * inserting when the import type is "0" and updating otherwise. Table and field names are checked
 * first. Each row's batch then combines key and uniqueness checks from DataImport with an insert
 * or update built as a dynamic string and run with exec, and it ends by selecting one five-column
 * status row. The status rows are gathered as inserts into a temporary table, which a final batch
 * creates, fills, reads and drops, and the rows read back become the returned summary and a log
 * file.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.base.util.SimpleSearch;
import com.welvitix.hbos.hr.DataImport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Declares no fields of its own; all state lives in locals of execute.
 */
public class DyDataHrDataImportAction extends Action {

    /**
     * On failure of validation or of the final batch, returns the XML envelope with its error
     * element filled. Otherwise returns a plain summary of '#row,operation,status,errorType'
     * entries, such as "#1,insert,success,data#2,insert,error,keyWord". The settings in values[0]
     * must have five '!'-separated parts, and every column in values[1] needs six comma-separated
     * parts.
     */
    @Override
    public String execute(HttpServletRequest request) {
        // Wraps the request parameters; their values are read by position below.
        BaseVO vo = new BaseVO(request); // 接收页面传递参数
        // Template for failure replies; only its error element is ever filled, by replacing the
        // empty <error/> tag. Successful runs return the plain summary instead.
        String xml = "<?xml version='1.0' encoding='GBK'?>"
                    + "<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        vo.getNames();
        // Only the first two values are used: index 0 holds the settings and index 1 the row data.
        String values[] = vo.getAllValues();
        // Supplies the key and uniqueness check SQL; the same instance serves every row.
        DataImport dataImport = new DataImport();

        // Collects the success summary; it is returned as is, so it stays empty when the final
        // batch yields no rows.
        StringBuffer returnStr = new StringBuffer("");
        // The settings layout is table!company!importType!keyFields!uniqueFields. For example,
        // "sys_emp!01!0!emp_code!id_card" gives table sys_emp, company 01, insert mode, one key
        // field and one unique field.
        String[] tableArray = values[0].split("!");
        String table_id = tableArray[0];
        String comp_code = tableArray[1];
        String import_type = tableArray[2];
        // Comma-separated key field names, handed unchanged to every DataImport key check.
        String[] key_word_array = tableArray[3].split(",");
        // Kept as one string: the literal "null" means no uniqueness check, and any other value is
        // split on commas where it is used.
        String unique_field_array = tableArray[4];

        // 只导入人事表，字段名只能是名称
        boolean isValid = table_id.equals("sys_emp") || SimpleSearch.find("select 1 from sys_hr_table_content where table_id=?", table_id) != null;
        // Together with the table check above, every column's field id (its second comma-separated
        // part) must pass isIdent, because these names are pasted unquoted into SQL text later.
        // Once isValid turns false, && stops calling isIdent, but the loops still run to the end.
        for (String row : values[1].split("!")) {
            for (String col : row.split("#")) {
                // For example, "sys_emp.emp_code" passes, while "emp code" or "a;b" fails and
                // rejects the whole submission.
                isValid = isValid && isIdent(col.split(",")[1]);
            }
        }
        // Rejection happens before a connection is taken, so nothing has been run and nothing
        // needs releasing.
        if (!isValid) {
            return xml.replaceAll("<error/>", "<error>本页面提交的数据包含无效的表名或字段名，无法进行操作!</error>");
        }

        // The finally block releases this connection on every path below; all per-row batches,
        // their commits and the final batch use it.
        Connection conn = ConnectionPool.get();
        try {
        // One fetcher runs every row batch and the final batch on the same connection.
        SQLFetcher sf = new SQLFetcher(conn);

        // This is the final batch. It starts by creating #temp, gains one insert per recorded row,
        // and ends with select and drop, so the temporary table exists only while that single
        // batch runs.
        StringBuffer sql = new StringBuffer("");
        sql.append("\n   create table #temp  ");
        sql.append("\n   (  ");
        sql.append("\n      rowNumber varchar(20),  ");
        sql.append("\n      handleType varchar(20),  ");
        sql.append("\n      isError varchar(20),  ");
        sql.append("\n      errorType varchar(20),  ");
        sql.append("\n      errorDesc varchar(8000)  ");// 返回的Log信息
        sql.append("\n   )  ");

        // These buffers hold the per-row pieces of one batch. sql1 holds the declarations, the key
        // and uniqueness checks and the two error branches. sql2 opens the last else and builds
        // and runs the dynamic statement. sql3 selects the success row and closes the open blocks.
        StringBuffer sql1 = new StringBuffer("");// 语句段1
        StringBuffer sql2 = new StringBuffer("");// 语句段2
        StringBuffer sql3 = new StringBuffer("");// 语句段3
        StringBuffer sql4 = new StringBuffer("");// 语句段4
        StringBuffer sql5 = new StringBuffer("");// 语句段5

        // Created once and handed to DataImport for every row; this loop never clears them.
        StringBuffer sqlUnique = new StringBuffer("");// checkUnique
        StringBuffer sqlKeyWord = new StringBuffer("");// checkKeyWord

        // Row index i gives the 1-based row number i+1 that every status row reports.
        String[] row_array = values[1].split("!");
        for (int i = 0; i < row_array.length; i++) {
            // Clearing at the top of each row makes every batch start from empty text; delete
            // returns the same buffer, so each variable keeps its object.
            sql1 = sql1.delete(0, sql1.length());
            sql2 = sql2.delete(0, sql2.length());
            sql3 = sql3.delete(0, sql3.length());
            sql4 = sql4.delete(0, sql4.length());
            sql5 = sql5.delete(0, sql5.length());

            // Each column is "colNumber,fieldId,fieldKind,codeId,notNullFlag,value". The literal
            // "null" in codeId marks an uncoded field, and in value it stands for SQL NULL.
            String[] col_array = row_array[i].split("#");
            // Any import type other than "0" takes the update path.
            if (import_type.equals("0")) {
                // sys_emp rows are written directly; rows for other tables are linked to an
                // employee through @empid.
                if (table_id.equals("sys_emp")) {
                    // Both counters start at 0. The if-checks appended to sql1 after the
                    // DataImport text read them, so only that text can change them before the
                    // branches run.
                    sql1.append("\n   declare @count int  ");
                    sql1.append("\n   declare @checkUniqueCount int  ");
                    sql1.append("\n   declare @checkKeyWordCount int  ");
                    sql1.append("\n   set @count = 0  ");
                    sql1.append("\n   set @checkUniqueCount = 0  ");
                    sql1.append("\n   set @checkKeyWordCount = 0  ");

                    // This else pairs with the if(@checkUniqueCount=1) that sql1 leaves open, so
                    // sql2 must follow sql1 directly for the blocks to parse.
                    sql2.append("\n      else  ");
                    sql2.append("\n      begin  ");
                    sql2.append("\n         if(@checkKeyWordCount=0 and @checkUniqueCount=0)  ");// 只有当主键检验和唯一性检验均为0时，表示没有没有问题，才可导入
                    sql2.append("\n         begin  ");
                    sql2.append("\n            declare @sql1 varchar(8000)  ");
                    sql2.append("\n            declare @sql2 varchar(8000)  ");
                    sql2.append("\n            declare @code_field_value varchar(50)  ");
                    sql2.append("\n              ");

                    sql2.append("\n            set @sql1 = ''  ");
                    sql2.append("\n            set @sql2 = ''  ");
                    sql2.append("\n            set @code_field_value = ''  ");
                    sql2.append("\n              ");

                    // @sql1 collects ' insert into table (' plus the column names, and @sql2
                    // collects ' select ' plus the values. Each item ends with a comma that is cut
                    // off after the loop.
                    sql2.append("\n            set @sql1 = @sql1 + ' insert into " + table_id + " ('  ");
                    sql2.append("\n            set @sql2 = @sql2 + ' select '  ");
                    sql2.append("\n              ");
                    // Each column adds its name to @sql1 and its value expression to @sql2 in the
                    // same order, which keeps the two lists aligned.
                    for (int j = 0; j < col_array.length; j++) {
                        String[] field_array = col_array[j].split(",");
                        String col_number = field_array[0];
                        String field_id = field_array[1];
                        String field_kind = field_array[2];
                        String code_id = field_array[3];
                        String field_nonull_flag = field_array[4];
                        String value = field_array[5];
                        // && binds tighter than ||, so duty_code always takes this branch, even
                        // when codeId is "null". dept_code with codeId "null" falls through to the
                        // plain branch and is stored as the submitted text. comp_code and
                        // copy_code are never looked up as codes.
                        if (!code_id.equals("null") && !field_id.equals("comp_code") && !field_id.equals("copy_code") || field_id.equals("duty_code")) {// 引用编码字段
                            // dept_code arrives as a department name and is resolved to its code
                            // by a subquery inside the insert, limited to the submitted company.
                            if (field_id.equals("dept_code")) {
                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + ",'  ");
                                if (value.equals("null")) {
                                    sql2.append("\n            set @sql2 = @sql2 + ' null,'  ");
                                }
                                else {
                                    // Values sit inside a literal that is itself inside a literal,
                                    // so quotes are doubled twice. O'B becomes O''''B here, @sql2
                                    // then holds 'O''B', and exec reads O'B. A name with no
                                    // matching department gives NULL from the subquery.
                                    sql2.append("\n            set @sql2 = @sql2 + ' (select dept_code from sys_dept where dept_name=''" + esc(esc(value)) + "'' and comp_code=''" + esc(esc(comp_code)) + "''),'  ");
                                }
                                sql2.append("\n              ");
                            }
                            else if (field_id.equals("duty_code")) {
                                // Same pattern as dept_code, resolving a duty name through
                                // sys_emp_duty for the submitted company.
                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + ",'  ");
                                if (value.equals("null")) {
                                    sql2.append("\n            set @sql2 = @sql2 + ' null,'  ");
                                }
                                else {
                                    sql2.append("\n            set @sql2 = @sql2 + ' (select duty_code from sys_emp_duty where duty_name=''" + esc(esc(value)) + "'' and comp_code=''" + esc(esc(comp_code))
                                            + "''),'  ");
                                }
                                sql2.append("\n              ");
                            }
                            else {// 引用可配置值编号字段
                                // Coded fields fill two columns, the field itself and its field_cn
                                // companion, and both are NULL here.
                                if (value.equals("null")) {
                                    sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + ",'  ");
                                    sql2.append("\n            set @sql2 = @sql2 + ' null,'  ");
                                    sql2.append("\n              ");

                                    sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "_cn,'  ");
                                    sql2.append("\n            set @sql2 = @sql2 + ' null,'  ");
                                    sql2.append("\n              ");
                                }
                                else {
                                    // The procedure call is plain batch text, not part of the
                                    // dynamic string, so one level of quote doubling is enough.
                                    // Its OUTPUT value becomes the stored code.
                                    sql2.append("\n            exec dbo.getCodeValueByNameValueOfCodeTable '" + esc(value) + "','" + esc(code_id) + "',@code_field_value OUTPUT  ");// 存储过程查询
                                    sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + ",'  ");
                                    // Wraps the looked-up code in quotes inside @sql2; for
                                    // example, an output of 03 appends '03', to the select list.
                                    sql2.append("\n            set @sql2 = @sql2 + ' ''' + @code_field_value + ''','  ");
                                    // Reset so that a later coded field whose call leaves the
                                    // output unassigned does not reuse this field's code.
                                    sql2.append("\n            set @code_field_value = ''  ");
                                    sql2.append("\n              ");

                                    sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "_cn,'  ");
                                    // The _cn column keeps the text exactly as submitted, doubly
                                    // escaped like the other dynamic values.
                                    sql2.append("\n            set @sql2 = @sql2 + ' ''" + esc(esc(value)) + "'','  ");
                                    sql2.append("\n              ");
                                }
                            }
                        }
                        else {// 普通字段，直接取值
                            sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + ",'  ");
                            if (value.equals("null")) {
                                sql2.append("\n            set @sql2 = @sql2 + ' null,'  ");
                            }
                            else {
                                // Plain fields are inserted as quoted text whatever their field
                                // kind.
                                sql2.append("\n            set @sql2 = @sql2 + ' ''" + esc(esc(value)) + "'','  ");
                            }
                            sql2.append("\n              ");
                        }
                    }

                    // T-SQL SUBSTRING from position 0 returns one character fewer than the given
                    // length, so this drops the trailing comma: ' insert into t (a,b,' becomes '
                    // insert into t (a,b'. It needs at least one column to have been added, or the
                    // opening parenthesis is cut instead.
                    sql2.append("\n            set @sql1 = substring( @sql1, 0, len(@sql1) )  ");
                    sql2.append("\n            set @sql2 = substring( @sql2, 0, len(@sql2) )  ");
                    sql2.append("\n              ");

                    // After this the executed text reads like insert into t (a,b) select 'x',null,
                    // which inserts one row built from constants.
                    sql2.append("\n            set @sql1 = @sql1 + ') '  ");
                    sql2.append("\n            set @sql2 = @sql2 + ' '  ");
                    // exec runs the assembled statement in the same batch, after the checks have
                    // passed.
                    sql2.append("\n            exec( @sql1 + @sql2 )  ");

                    // The success row uses the same five columns as the error selects: row number,
                    // operation, status, error type and description. The three ends close, in
                    // order, the inner if, sql2's else and the else opened in sql1.
                    sql3.append("\n            select '" + (i + 1) + "','insert','success','data','导入成功'  ");
                    sql3.append("\n         end  ");
                    sql3.append("\n      end  ");
                    sql3.append("\n   end  ");
                    // The key-check SQL goes after the declarations and before the if-checks that
                    // read @checkKeyWordCount. DataImport receives sqlKeyWord, the key fields and
                    // this row's columns to build it.
                    sql1.append(dataImport.getInsertKeyWordSqlOfSysemp(sqlKeyWord, table_id, key_word_array, col_array));
                    if (!(unique_field_array.equals("null"))) {
                        // The uniqueness helper returns the buffer to use as sql1 from here on, so
                        // its result replaces the reference rather than being appended.
                        sql1 = dataImport.getInsertUniqueSqlOfSysemp(unique_field_array.split(","), sqlUnique, table_id, col_array, sql1);
                    }
                    // For inserts, a key count of 1 is an error and both counts must be 0 to
                    // insert; the update path inverts the key test.
                    sql1.append("\n   if(@checkKeyWordCount=1)  ");
                    sql1.append("\n   begin  ");
                    sql1.append("\n      select '" + (i + 1) + "','insert','error','keyWord','主键原因'  ");
                    sql1.append("\n   end  ");
                    sql1.append("\n   else  ");
                    sql1.append("\n   begin  ");
                    // This if is left unclosed: sql2 supplies its else and sql3 its final end.
                    sql1.append("\n      if(@checkUniqueCount=1)  ");
                    sql1.append("\n      begin  ");
                    sql1.append("\n         select '" + (i + 1) + "','insert','error','unique','唯一性原因'  ");
                    sql1.append("\n      end  ");

                    // The outer catch of Throwable leaves the row out of #temp and the log, for
                    // instance when the batch returns no rows and resultArray[0] does not exist.
                    // The inner catch records SQL errors as an error row.
                    try {
                        try {
                            // The three pieces run as one batch: checks and error branches first,
                            // then the dynamic statement, then the success row and the closing
                            // ends.
                            sf.init(sql1.toString() + sql2.toString() + sql3.toString(), null);
                            // Committed per row, so rows already imported stay committed when a
                            // later row fails.
                            conn.commit();
                            // Only the first result row is read; each branch of the batch selects
                            // a single status row.
                            String[][] resultArray = sf.getResultAsArray();
                            sql.append("\n   insert into #temp (rowNumber,handleType,isError,errorType,errorDesc)  ");
                            // Copies the status into the final batch as literals, keeping the row
                            // number the batch itself reported.
                            sql.append("\n   values ('" + resultArray[0][0] + "','" + resultArray[0][1] + "','" + resultArray[0][2] + "','" + resultArray[0][3] + "','"
                                    + resultArray[0][4] + "')  ");
                        }
                        catch (SQLException ex) {
                            // SQL errors become a 'data' error row. Quotes are doubled so the
                            // message fits the literal, and <error> tags are removed from the
                            // converted text.
                            sql.append("\n   insert into #temp (rowNumber,handleType,isError,errorType,errorDesc)  ");
                            sql.append("\n   values ('" + (i + 1) + "','insert','error','data','"
                                    + SQLUtils.convertSQLException(ex).replaceAll("'", "''").replaceAll("<error>", "").replaceAll("</error>", "") + "')  ");
                        }
                    }
                    catch (Throwable e) {// 其他异常时跳过该行
                    }
                }
                else {// 不是系统人员表
                    // For other tables, @empid is looked up in sys_emp and stays 0 when no
                    // employee matches.
                    sql1.append("\n   declare @empid int  ");
                    sql1.append("\n   declare @count int  ");
                    sql1.append("\n   declare @checkUniqueCount int  ");
                    sql1.append("\n   declare @checkKeyWordCount int  ");
                    sql1.append("\n   set @empid = 0  ");
                    sql1.append("\n   set @count = 0  ");
                    sql1.append("\n   set @checkUniqueCount = 0  ");
                    sql1.append("\n   set @checkKeyWordCount = 0  ");
                    // This select is left open. The column loop appends ' and field=value and
                    // comp_code=...' for each emp_code column, so it must remain the last text in
                    // sql1 until the loop ends, before the key-check SQL is appended.
                    sql1.append("\n   select @empid=empid from sys_emp where 1=1  ");// 根据人员编号查找empid

                    sql2.append("\n      else  ");
                    sql2.append("\n      begin  ");
                    sql2.append("\n         if(@checkKeyWordCount=0 and @checkUniqueCount=0)  ");// 只有当主键检验和唯一性检验均为0时，表示没有没有问题，才可导入
                    sql2.append("\n         begin");
                    sql2.append("\n            declare @sql1 varchar(8000)  ");
                    sql2.append("\n            declare @sql2 varchar(8000)  ");
                    sql2.append("\n            declare @code_field_value varchar(50)  ");
                    sql2.append("\n              ");

                    sql2.append("\n            set @sql1 = ''  ");
                    sql2.append("\n            set @sql2 = ''  ");
                    sql2.append("\n            set @code_field_value = ''  ");
                    sql2.append("\n              ");

                    sql2.append("\n            set @sql1 = @sql1 + ' insert into " + table_id + " ('  ");
                    sql2.append("\n            set @sql2 = @sql2 + ' select '  ");
                    sql2.append("\n              ");
                    for (int j = 0; j < col_array.length; j++) {
                        String[] field_array = col_array[j].split(",");
                        String col_number = field_array[0];
                        String field_id = field_array[1];
                        String field_kind = field_array[2];
                        String code_id = field_array[3];
                        String field_nonull_flag = field_array[4];
                        String value = field_array[5];
                        // Columns whose id contains sys_emp, such as sys_emp.emp_code, only
                        // identify the employee and are not written to this table.
                        if (field_id.indexOf("sys_emp") != -1) {
                            if (field_id.indexOf("emp_code") > -1) {// 人员编号作为查找empid的条件
                                // Single escaping is enough because this condition is ordinary
                                // batch text. For example, value E001 and company 01 add and
                                // sys_emp.emp_code='E001' and comp_code='01'.
                                sql1.append(" and " + field_id + "='" + esc(value) + "' and comp_code='" + esc(comp_code) + "' ");
                            }
                            // continue skips the column completely, so it adds nothing to @sql1 or
                            // @sql2.
                            continue;
                        }
                        // Unlike the sys_emp path, dept_code and duty_code get no name subquery
                        // here; every coded field goes through the procedure.
                        if (!code_id.equals("null") && !field_id.equals("comp_code") && !field_id.equals("copy_code")) {
                            if (value.equals("null")) {// 引用可配置值编号字段
                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + ",'  ");
                                sql2.append("\n            set @sql2 = @sql2 + ' null,'  ");
                                sql2.append("\n              ");

                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "_cn,'  ");
                                sql2.append("\n            set @sql2 = @sql2 + ' null,'  ");
                                sql2.append("\n              ");
                            }
                            else {
                                sql2.append("\n            exec dbo.getCodeValueByNameValueOfCodeTable '" + esc(value) + "','" + esc(code_id) + "',@code_field_value OUTPUT  ");// 存储过程查询
                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + ",'  ");
                                sql2.append("\n            set @sql2 = @sql2 + ' ''' + @code_field_value + ''','  ");
                                sql2.append("\n            set @code_field_value = ''  ");
                                sql2.append("\n              ");

                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "_cn,'  ");
                                sql2.append("\n            set @sql2 = @sql2 + ' ''" + esc(esc(value)) + "'','  ");
                                sql2.append("\n              ");
                            }
                        }
                        else {// 普通字段，直接取值
                            sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + ",'  ");
                            if (value.equals("null")) {
                                sql2.append("\n            set @sql2 = @sql2 + ' null,'  ");
                            }
                            else {
                                sql2.append("\n            set @sql2 = @sql2 + ' ''" + esc(esc(value)) + "'','  ");
                            }
                            sql2.append("\n              ");
                        }
                    }

                    // empid is appended last, so the comma chop below always removes its comma and
                    // the column list is never empty. @empid is an int converted to text, so it
                    // needs no quotes.
                    sql2.append("\n            set @sql1 = @sql1 + 'empid,'  ");
                    sql2.append("\n            set @sql2 = @sql2 + convert(varchar(50),@empid) + ','  ");
                    sql2.append("\n              ");
                    sql2.append("\n            set @sql1 = substring( @sql1, 0, len(@sql1) )  ");
                    sql2.append("\n            set @sql2 = substring( @sql2, 0, len(@sql2) )  ");
                    sql2.append("\n              ");

                    sql2.append("\n            set @sql1 = @sql1 + ') '  ");
                    sql2.append("\n            set @sql2 = @sql2 + '  '  ");
                    sql2.append("\n            exec( @sql1 + @sql2 )  ");

                    sql3.append("\n            select '" + (i + 1) + "','insert','success','data','导入成功'  ");
                    sql3.append("\n         end  ");
                    sql3.append("\n      end  ");
                    sql3.append("\n   end  ");

                    // Appended after the empid select has received all its conditions, so that
                    // select is complete before the checks run.
                    sql1.append(dataImport.getInsertKeyWordSqlOfOtherTable(sqlKeyWord, table_id, key_word_array, col_array));// 主键检验语句

                    if (!(unique_field_array.equals("null"))) {
                        // As on the sys_emp path, the returned buffer becomes sql1.
                        sql1 = dataImport.getInsertUniqueSqlOfOtherTable(unique_field_array.split(","), sqlUnique, table_id, col_array, sql1);
                    }
                    sql1.append("\n   if(@checkKeyWordCount=1)  ");
                    sql1.append("\n   begin  ");
                    sql1.append("\n      select '" + (i + 1) + "','insert','error','keyWord','主键原因'  ");
                    sql1.append("\n   end  ");
                    sql1.append("\n   else  ");
                    sql1.append("\n   begin  ");
                    sql1.append("\n      if(@checkUniqueCount=1)  ");
                    sql1.append("\n      begin  ");
                    sql1.append("\n         select '" + (i + 1) + "','insert','error','unique','唯一性原因'  ");
                    sql1.append("\n      end  ");

                    try {
                        try {
                            sf.init(sql1.toString() + sql2.toString() + sql3.toString(), null);
                            conn.commit();
                            String[][] resultArray = sf.getResultAsArray();
                            sql.append("\n   insert into #temp (rowNumber,handleType,isError,errorType,errorDesc)  ");
                            sql.append("\n   values ('" + resultArray[0][0] + "','" + resultArray[0][1] + "','" + resultArray[0][2] + "','" + resultArray[0][3] + "','"
                                    + resultArray[0][4] + "')  ");
                        }
                        catch (SQLException ex) {
                            sql.append("\n   insert into #temp (rowNumber,handleType,isError,errorType,errorDesc)  ");
                            sql.append("\n   values ('" + (i + 1) + "','insert','error','data','"
                                    + SQLUtils.convertSQLException(ex).replaceAll("'", "''").replaceAll("<error>", "").replaceAll("</error>", "") + "')  ");
                        }
                    }
                    catch (Throwable e) {// 其他异常时跳过该行
                    }
                }
            }
            else {// 执行update语句操作
                // 如果是系统人员档案表的情况
                if (table_id.equals("sys_emp")) {
                    // Update path for sys_emp. Only @sql1 is built here, holding ' update table
                    // set field=value,...'.
                    sql1.append("\n   declare @count int  ");
                    sql1.append("\n   declare @checkUniqueCount int  ");
                    sql1.append("\n   declare @checkKeyWordCount int  ");
                    sql1.append("\n   set @count = 0  ");
                    sql1.append("\n   set @checkUniqueCount = 0  ");
                    sql1.append("\n   set @checkKeyWordCount = 0  ");

                    sql2.append("\n      else  ");
                    sql2.append("\n      begin  ");
                    sql2.append("\n         if(@checkKeyWordCount=1 and @checkUniqueCount=0)  ");// 只有当主键检验为1和唯一性检验均为0时，表示没有没有问题，才可更新
                    sql2.append("\n         begin");
                    sql2.append("\n            declare @sql1 varchar(8000)  ");
                    sql2.append("\n            declare @code_field_value varchar(50)  ");
                    sql2.append("\n              ");

                    sql2.append("\n            set @sql1 = ''  ");
                    sql2.append("\n            set @code_field_value = ''  ");
                    sql2.append("\n              ");

                    // Before the chop this reads, for example, ' update sys_emp set  name=''x'',
                    // dept_code=null,'; the where clause follows after the loop.
                    sql2.append("\n            set @sql1 = @sql1 + ' update " + table_id + " set '  ");
                    sql2.append("\n              ");
                    for (int j = 0; j < col_array.length; j++) {
                        String[] field_array = col_array[j].split(",");
                        String col_number = field_array[0];
                        String field_id = field_array[1];
                        String field_kind = field_array[2];
                        String code_id = field_array[3];
                        String field_nonull_flag = field_array[4];
                        String value = field_array[5];
                        // emp_code is never put in the SET list.
                        if (!field_id.equals("emp_code")) {// 人员编号不更新
                            // Same branch rule as the insert: duty_code always counts as coded,
                            // and dept_code only when it has a codeId.
                            if (!code_id.equals("null") && !field_id.equals("comp_code") && !field_id.equals("copy_code") || field_id.equals("duty_code")) {// 引用编码字段
                                if (field_id.equals("dept_code")) {
                                    if (value.equals("null")) {
                                        sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=null,'  ");
                                    }
                                    else {
                                        sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=(select dept_code from sys_dept where dept_name=''" + esc(esc(value)) + "'' and comp_code=''" + esc(esc(comp_code))
                                                + "''),'  ");
                                    }
                                    sql2.append("\n              ");
                                }
                                else if (field_id.equals("duty_code")) {
                                    if (value.equals("null")) {
                                        sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=null,'  ");
                                    }
                                    else {
                                        sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=(select duty_code from sys_emp_duty where duty_name=''" + esc(esc(value)) + "'' and comp_code=''"
                                                + esc(esc(comp_code)) + "''),'  ");
                                    }
                                    sql2.append("\n              ");
                                }
                                else {
                                    if (value.equals("null")) {// 引用可配置值编号字段
                                        sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=null,'  ");
                                        sql2.append("\n              ");

                                        sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "_cn=null,'  ");
                                        sql2.append("\n              ");
                                    }
                                    else {
                                        sql2.append("\n            exec dbo.getCodeValueByNameValueOfCodeTable '" + esc(value) + "','" + esc(code_id) + "',@code_field_value OUTPUT  ");// 存储过程查询
                                        // Assignments take the form field='code', built from the
                                        // procedure output.
                                        sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=''' + @code_field_value + ''','  ");
                                        sql2.append("\n            set @code_field_value = ''  ");
                                        sql2.append("\n              ");

                                        sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "_cn=''" + esc(esc(value)) + "'','  ");
                                        sql2.append("\n              ");
                                    }
                                }
                            }
                            else {// 普通字段，直接取值
                                if (value.equals("null")) {
                                    sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=null,'  ");
                                }
                                else {
                                    sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=''" + esc(esc(value)) + "'','  ");
                                }
                                sql2.append("\n              ");
                            }
                        }
                    }

                    // Drops the trailing comma as in the insert path, then adds ' where 1=1 ' so
                    // that later conditions can begin with and.
                    sql2.append("\n            set @sql1 = substring( @sql1, 0, len(@sql1) )  ");
                    sql2.append("\n            set @sql1 = @sql1 + ' where 1=1 '  ");
                    sql2.append("\n              ");

                    sql3.append("\n            select '" + (i + 1) + "','update','success','data','导入成功'  ");
                    sql3.append("\n         end  ");
                    sql3.append("\n      end  ");
                    sql3.append("\n   end  ");

                    // DataImport receives the built sql1 and sql2 and returns their replacement as
                    // one string: the sql1 part before "####" and the sql2 part after it. The
                    // string is captured before the buffers are cleared below, because the clear
                    // acts on the same objects that were passed in. The result must contain the
                    // separator, or index 1 does not exist.
                    String updateKeyWordArray = dataImport.getUpdateKeyWordSqlOfSysemp(sql1, sql2, sqlKeyWord, table_id, key_word_array, col_array);
                    sql1 = sql1.delete(0, sql1.length());
                    sql2 = sql2.delete(0, sql2.length());
                    sql1.append(updateKeyWordArray.split("####")[0]);
                    sql2.append(updateKeyWordArray.split("####")[1]);// 执行如下语句
                    // exec is appended after the helper's text, so everything the helper put into
                    // the sql2 part comes before the update runs.
                    sql2.append("\n            exec( @sql1  )  ");

                    if (!(unique_field_array.equals("null"))) {
                        // Unlike the insert variant, this uniqueness helper also receives the key
                        // fields.
                        sql1 = dataImport.getUpdateUniqueSqlOfSysemp(unique_field_array.split(","), key_word_array, sqlUnique, table_id, col_array, sql1);
                    }
                    // For updates, any key count other than exactly 1 is a key error, and any
                    // positive uniqueness count is a uniqueness error.
                    sql1.append("\n   if(@checkKeyWordCount<>1)  ");
                    sql1.append("\n   begin  ");
                    sql1.append("\n      select '" + (i + 1) + "','update','error','keyWord','主键原因'  ");
                    sql1.append("\n   end  ");
                    sql1.append("\n   else  ");
                    sql1.append("\n   begin  ");
                    sql1.append("\n      if(@checkUniqueCount>0)  ");
                    sql1.append("\n      begin  ");
                    sql1.append("\n         select '" + (i + 1) + "','update','error','unique','唯一性原因'  ");
                    sql1.append("\n      end  ");

                    try {
                        try {
                            // Same run, commit and record steps as the insert paths, with 'update'
                            // as the operation on SQL errors.
                            sf.init(sql1.toString() + sql2.toString() + sql3.toString(), null);
                            conn.commit();
                            String[][] resultArray = sf.getResultAsArray();
                            sql.append("\n   insert into #temp (rowNumber,handleType,isError,errorType,errorDesc)  ");
                            sql.append("\n   values ('" + resultArray[0][0] + "','" + resultArray[0][1] + "','" + resultArray[0][2] + "','" + resultArray[0][3] + "','"
                                    + resultArray[0][4] + "')  ");
                        }
                        catch (SQLException ex) {
                            sql.append("\n   insert into #temp (rowNumber,handleType,isError,errorType,errorDesc)  ");
                            sql.append("\n   values ('" + (i + 1) + "','update','error','data','"
                                    + SQLUtils.convertSQLException(ex).replaceAll("'", "''").replaceAll("<error>", "").replaceAll("</error>", "") + "')  ");
                        }
                    }
                    catch (Throwable e) {// 其他异常时跳过该行
                    }
                }
                else {
                    // Other-table update: @empid is looked up as for inserts, but the SET list
                    // built below does not include empid.
                    sql1.append("\n   declare @empid int  ");
                    sql1.append("\n   declare @count int  ");
                    sql1.append("\n   declare @checkUniqueCount int  ");
                    sql1.append("\n   declare @checkKeyWordCount int  ");
                    sql1.append("\n   set @empid = 0  ");
                    sql1.append("\n   set @count = 0  ");
                    sql1.append("\n   set @checkUniqueCount = 0  ");
                    sql1.append("\n   set @checkKeyWordCount = 0  ");
                    // The loop appends its emp_code conditions here, so this select must stay last
                    // in sql1 until the loop finishes.
                    sql1.append("\n   select @empid=empid from sys_emp where 1=1 ");

                    sql2.append("\n      else  ");
                    sql2.append("\n      begin  ");
                    sql2.append("\n         if(@checkKeyWordCount=1 and @checkUniqueCount=0)  ");// 只有当主键检验为1和唯一性检验均为0时，表示没有没有问题，才可更新
                    sql2.append("\n         begin");
                    sql2.append("\n            declare @sql1 varchar(8000)  ");
                    sql2.append("\n            declare @code_field_value varchar(50)  ");
                    sql2.append("\n              ");

                    sql2.append("\n            set @sql1 = ''  ");
                    sql2.append("\n            set @code_field_value = ''  ");
                    sql2.append("\n              ");

                    sql2.append("\n            set @sql1 = @sql1 + ' update " + table_id + " set '  ");
                    sql2.append("\n              ");
                    for (int j = 0; j < col_array.length; j++) {
                        String[] field_array = col_array[j].split(",");
                        String col_number = field_array[0];
                        String field_id = field_array[1];
                        String field_kind = field_array[2];
                        String code_id = field_array[3];
                        String field_nonull_flag = field_array[4];
                        String value = field_array[5];
                        // sys_emp columns stay out of the SET list and only feed the employee
                        // lookup.
                        if (field_id.indexOf("sys_emp") != -1) {
                            if (field_id.indexOf("emp_code") > -1) {
                                sql1.append(" and " + field_id + "='" + esc(value) + "' and comp_code='" + esc(comp_code) + "'");
                            }
                            continue;
                        }
                        if (!code_id.equals("null") && !field_id.equals("comp_code") && !field_id.equals("copy_code")) {
                            if (value.equals("null")) {// 引用可配置值编号字段
                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=null,'  ");
                                sql2.append("\n              ");

                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "_cn=null,'  ");
                                sql2.append("\n              ");
                            }
                            else {
                                sql2.append("\n            exec dbo.getCodeValueByNameValueOfCodeTable '" + esc(value) + "','" + esc(code_id) + "',@code_field_value OUTPUT  ");// 存储过程查询
                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=''' + @code_field_value + ''','  ");
                                sql2.append("\n            set @code_field_value = ''  ");
                                sql2.append("\n              ");

                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "_cn=''" + esc(esc(value)) + "'','  ");
                                sql2.append("\n              ");
                            }

                        }
                        else {// 普通字段，直接取值
                            if (value.equals("null")) {
                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=null,'  ");
                            }
                            else {
                                sql2.append("\n            set @sql1 = @sql1 + ' " + field_id + "=''" + esc(esc(value)) + "'','  ");
                            }
                            sql2.append("\n              ");
                        }
                    }
                    // Same comma chop and ' where 1=1 ' as the sys_emp update.
                    sql2.append("\n            set @sql1 = substring( @sql1, 0, len(@sql1) )  ");
                    sql2.append("\n            set @sql1 = @sql1 + ' where 1=1 '  ");
                    sql2.append("\n              ");

                    sql3.append("\n            select '" + (i + 1) + "','update','success','data','导入成功'  ");
                    sql3.append("\n         end  ");
                    sql3.append("\n      end  ");
                    sql3.append("\n   end  ");

                    // Same "####" split contract as the sys_emp update, using the other-table key
                    // helper.
                    String updateKeyWordArray = dataImport.getUpdateKeyWordSqlOfOtherTable(sql1, sql2, sqlKeyWord, table_id, key_word_array, col_array);
                    sql1 = sql1.delete(0, sql1.length());
                    sql2 = sql2.delete(0, sql2.length());
                    sql1.append(updateKeyWordArray.split("####")[0]);
                    sql2.append(updateKeyWordArray.split("####")[1]);// 执行如下语句
                    sql2.append("\n            exec( @sql1  )  ");

                    if (!(unique_field_array.equals("null"))) {
                        sql1 = dataImport.getUpdateUniqueSqlOfOtherTable(unique_field_array.split(","), key_word_array, sqlUnique, table_id, col_array, sql1);
                    }
                    // Same key and uniqueness outcomes as the sys_emp update.
                    sql1.append("\n   if(@checkKeyWordCount<>1)  ");
                    sql1.append("\n   begin  ");
                    sql1.append("\n      select '" + (i + 1) + "','update','error','keyWord','主键原因'  ");
                    sql1.append("\n   end  ");
                    sql1.append("\n   else  ");
                    sql1.append("\n   begin  ");
                    sql1.append("\n      if(@checkUniqueCount>0)  ");
                    sql1.append("\n      begin  ");
                    sql1.append("\n         select '" + (i + 1) + "','update','error','unique','唯一性原因'  ");
                    sql1.append("\n      end  ");

                    try {
                        try {
                            sf.init(sql1.toString() + sql2.toString() + sql3.toString(), null);
                            conn.commit();
                            String[][] resultArray = sf.getResultAsArray();
                            sql.append("\n   insert into #temp (rowNumber,handleType,isError,errorType,errorDesc)  ");
                            sql.append("\n   values ('" + resultArray[0][0] + "','" + resultArray[0][1] + "','" + resultArray[0][2] + "','" + resultArray[0][3] + "','"
                                    + resultArray[0][4] + "')  ");
                        }
                        catch (SQLException ex) {
                            sql.append("\n   insert into #temp (rowNumber,handleType,isError,errorType,errorDesc)  ");
                            sql.append("\n   values ('" + (i + 1) + "','update','error','data','"
                                    + SQLUtils.convertSQLException(ex).replaceAll("'", "''").replaceAll("<error>", "").replaceAll("</error>", "") + "')  ");
                        }
                    }
                    catch (Throwable e) {// 其他异常时跳过该行
                    }
                }
            }
        }
        // Reads all status rows back and drops the table in the same batch that created it.
        sql.append("\n   select * from #temp  ");
        sql.append("\n   drop table #temp  ");

        // Each log line pairs the row number with the description, separated by runs of spaces and
        // ended with CRLF.
        StringBuffer sbHrDataImportLog = new StringBuffer("");
            // Runs the create, all inserts, the select and the drop as one batch. A SQLException
            // here returns the error envelope instead of the summary, while the rows committed
            // earlier stay.
            sf.init(sql.toString(), null);
            conn.commit();
            String[][] resultArray = sf.getResultAsArray();
            for (int a = 0; a < resultArray.length; a++) {
                // Every entry starts with #, so the summary begins with #; the description column
                // is left out of the summary.
                returnStr.append("#" + resultArray[a][0] + "," + resultArray[a][1] + "," + resultArray[a][2] + "," + resultArray[a][3]);
                // For example, row 2 with a key error gives ' 2      ' followed by the key message
                // and trailing spaces.
                sbHrDataImportLog.append(" " + resultArray[a][0] + "      " + resultArray[a][4] + "      \r\n");
            }

            try {
                // A fixed path under WEB-INF, so each call replaces the previous log and the file
                // holds only the latest import.
                File f = new File(ActionServlet.getWebInfPath() + "hbos/hr/document/dataImport/hrDataImportLog.txt");
                if (!f.exists()) {
                    f.createNewFile();
                }
                // FileWriter without the append flag truncates the file and writes in the platform
                // default charset.
                FileWriter write = new FileWriter(f);
                BufferedWriter wr = new BufferedWriter(write);
                wr.write("");
                wr.write(sbHrDataImportLog.toString());
                wr.flush();
                wr.close();
                write.close();
            }
            catch (IOException e) {
                // A failure to write the log is only printed; the summary is still returned.
                e.printStackTrace();
            }
        }
        catch (SQLException ex) {
            // Covers the fetcher setup and the final batch; per-row SQL errors were already
            // handled inside the loop.
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        }
        finally {
            // Runs on every path after the connection was taken, including the error return above.
            ConnectionPool.release(conn);
        }
        // Empty when the final batch returned no rows, for instance when no row produced a status.
        return returnStr.toString();
    }

    /**
     * Accepts one or more word characters, optionally followed by dot-separated word groups. (?U)
     * makes \w Unicode-aware, so Chinese field names pass, while spaces, quotes, commas and
     * brackets do not.
     */
    private static boolean isIdent(String s) {
        return s.matches("(?U)\\w+(\\.\\w+)*");
    }

    /**
     * Doubles each single quote for a T-SQL string literal, so O'B becomes O''B; it is applied
     * twice where the text sits inside a dynamic SQL string.
     */
    private static String esc(String s) {
        return s.replace("'", "''");
    }
}
