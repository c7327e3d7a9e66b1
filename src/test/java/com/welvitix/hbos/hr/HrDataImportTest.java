package com.welvitix.hbos.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The checks DataImport builds from a row of the import ("#" between fields, "," between the
 * parts number,field,kind,code table,not-null flag,value); the batch itself needs SQL Server.
 */
public class HrDataImportTest {

    private static final String[] ROW = "1,emp_code,字符型,null,1,1001#2,birthday,日期型,null,0,1990-01-02#3,nation,字符型,sys_nation,0,汉族#4,id_card,字符型,null,0,null#5,comp_code,字符型,null,1,H1"
            .split("#");

    @Test
    public void keyWordCheckComparesEachKeyByItsKindWithinTheUnit() {
        String sql = new DataImport().getInsertKeyWordSqlOfSysemp(new StringBuffer("old"), "sys_emp",
                "emp_code,birthday,nation".split(","), ROW).toString();

        assertTrue(sql, sql.startsWith("\n   select @count=count(*) from sys_emp where 1=1  and convert(varchar(100),emp_code)='1001' "
                + " and convert(varchar(10),birthday,120)='1990-01-02'  and convert(varchar(100),nation_cn)='汉族'  and comp_code='H1' "));
        assertTrue(sql, sql.contains("set @checkKeyWordCount=1"));
    }

    @Test
    public void everyUniqueGroupGetsItsOwnCheck() {
        StringBuffer sql1 = new DataImport().getInsertUniqueSqlOfSysemp("id_card,emp_code-birthday".split(","), new StringBuffer(),
                "sys_emp", ROW, new StringBuffer());
        String[] checks = sql1.toString().split("select @count=count\\(\\*\\) from sys_emp where 1=1 ");

        assertEquals(3, checks.length);
        assertTrue(checks[1], checks[1].startsWith(" and convert(varchar(100),id_card)='' "));
        assertTrue(checks[2], checks[2].startsWith(" and convert(varchar(100),emp_code)='1001'  and convert(varchar(10),birthday,120)='1990-01-02' "));
        assertTrue(checks[2], checks[2].contains("set @checkUniqueCount=1"));
    }
}
