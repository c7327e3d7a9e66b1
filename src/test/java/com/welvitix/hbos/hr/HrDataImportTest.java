/*
 * Calls DataImport's SQL builders directly with a sample import row and compares the SQL Server
 * text they generate. It then posts to DyDataHrDataImportAction to check that bad names are
 * refused and that no connection is left open. The builders return a StringBuffer or fill one that
 * is passed in, so each test reads whichever buffer holds the part under test.
 */
package com.welvitix.hbos.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.GenLogin;
import com.welvitix.base.mvc.control.WebAppFixture.Client;

import java.util.List;

import org.junit.Test;

/**
 * The checks DataImport builds from a row of the import ("#" between fields, "," between the
 * parts number,field,kind,code table,not-null flag,value); the batch itself needs SQL Server, but
 * DyDataHrDataImportAction refuses a table or field name before it runs it.
 */
public class HrDataImportTest {

    /**
     * Field 3 names the code table sys_nation, so its value 汉族 is compared against nation_cn.
     * Field 4's value is null, which the unique check turns into an empty string, and field 5 is
     * comp_code H1.
     */
    private static final String[] ROW = "1,emp_code,字符型,null,1,1001#2,birthday,日期型,null,0,1990-01-02#3,nation,字符型,sys_nation,0,汉族#4,id_card,字符型,null,0,null#5,comp_code,字符型,null,1,H1"
            .split("#");

    @Test
    public void keyWordCheckComparesEachKeyByItsKindWithinTheUnit() {
        // The keys are only emp_code, birthday and nation, yet comp_code='H1' from the row is
        // still appended to keep the check within the unit. birthday, a date kind, is compared
        // through convert style 120.
        String sql = new DataImport().getInsertKeyWordSqlOfSysemp(new StringBuffer("old"), "sys_emp",
                "emp_code,birthday,nation".split(","), ROW).toString();

        assertTrue(sql, sql.startsWith("\n   select @count=count(*) from sys_emp where 1=1  and convert(varchar(100),emp_code)='1001' "
                + " and convert(varchar(10),birthday,120)='1990-01-02'  and convert(varchar(100),nation_cn)='汉族'  and comp_code='H1' "));
        assertTrue(sql, sql.contains("set @checkKeyWordCount=1"));
    }

    @Test
    public void everyUniqueGroupGetsItsOwnCheck() {
        // There are two groups: id_card alone, and emp_code with birthday joined by '-'. Each
        // group becomes one count query.
        StringBuffer sql1 = new DataImport().getInsertUniqueSqlOfSysemp("id_card,emp_code-birthday".split(","), new StringBuffer(),
                "sys_emp", ROW, new StringBuffer());
        // Splitting on the query head leaves the text before the first check and then one piece
        // per group, which makes three pieces.
        String[] checks = sql1.toString().split("select @count=count\\(\\*\\) from sys_emp where 1=1 ");

        assertEquals(3, checks.length);
        assertTrue(checks[1], checks[1].startsWith(" and convert(varchar(100),id_card)='' "));
        assertTrue(checks[2], checks[2].startsWith(" and convert(varchar(100),emp_code)='1001'  and convert(varchar(10),birthday,120)='1990-01-02' "));
        assertTrue(checks[2], checks[2].contains("set @checkUniqueCount=1"));
    }

    @Test
    public void quotesInValuesStayInTheirStringsAtEachLevel() {
        StringBuffer sql2 = new StringBuffer();
        // sql2's SQL sits inside another quoted string, so quotes are doubled twice there. O'Neil
        // becomes O''Neil in the returned SQL and O''''Neil, wrapped in doubled outer quotes, in
        // sql2.
        String sql = new DataImport().getUpdateKeyWordSqlOfSysemp(new StringBuffer(), sql2, new StringBuffer(), "sys_emp",
                new String[] {"emp_name"}, new String[] {"1,emp_name,字符型,null,1,O'Neil"});

        assertTrue(sql, sql.contains("convert(varchar(100),emp_name)='O''Neil'"));
        assertTrue(sql, sql2.toString().contains("convert(varchar(100),emp_name)=''O''''Neil'''"));
    }

    @Test
    public void importIntoOtherThanAnHrTableOrFieldIsRefused() throws Exception {
        Client c = GenLogin.login(true);
        // sys_user is not an HR table, and the second request puts emp_code=emp_code-- where a
        // field name belongs. Both get the same refusal.
        String table = c.post("/DyDataHrDataImportAction.viewhigh", "text/xml",
                "<root><t>sys_user!C1!0!user_code!null</t><r>1,user_code,字符型,null,1,u1</r></root>").body;
        String field = c.post("/DyDataHrDataImportAction.viewhigh", "text/xml",
                "<root><t>sys_emp!C1!0!emp_code!null</t><r>1,emp_code=emp_code--,字符型,null,1,e1</r></root>").body;

        assertTrue(table, table.contains("<error>本页面提交的数据包含无效的表名或字段名，无法进行操作!</error>"));
        assertTrue(field, field.contains("<error>本页面提交的数据包含无效的表名或字段名，无法进行操作!</error>"));
    }

    @Test
    public void aRowWithoutItsValueLeavesNoConnectionOpen() throws Exception {
        Client c = GenLogin.login(true);
        // Comparing the session count before and after shows whether the request left a database
        // connection open.
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        List<String> before = GenLogin.rows(sessions);

        // The row stops after the not-null flag and has no value part.
        c.post("/DyDataHrDataImportAction.viewhigh", "text/xml", "<root><t>sys_emp!C1!0!emp_code!null</t><r>1,emp_code,字符型,null,1</r></root>");

        assertEquals(before, GenLogin.rows(sessions));
    }
}
