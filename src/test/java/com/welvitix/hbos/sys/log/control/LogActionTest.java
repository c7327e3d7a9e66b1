/*
 * Posts module switches to globalRecordSysLog and checks the sys_log rows. It then asks for the
 * system and vendor log exports and reads each written file through exported. Only the text of an
 * export is matched, so its layout is checked just where the assertions name it.
 */
package com.welvitix.hbos.sys.log.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Module-switch log rows (globalRecordSysLog) and the system and vendor log exports into the folder of config.xml. */
public class LogActionTest {

    /**
     * Pulls the path out of the success message, turns doubled backslashes into single ones,
     * requires the file to sit directly in target/logexport and reads it in the platform charset.
     */
    private static String exported(String answer) throws Exception {
        Matcher m = Pattern.compile("<msg>成功输出到:(.*)</msg>").matcher(answer);
        assertTrue(answer, m.find());
        File f = new File(m.group(1).replace("\\\\", "\\"));
        assertEquals(new File("target/logexport").getAbsoluteFile(), f.getAbsoluteFile().getParentFile());
        return new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
    }

    @Test
    public void moduleSwitchesAreLoggedAndExported() throws Exception {
        JdbcTemplate db = SysTestSession.db();
        Client c = SysTestSession.login("admin", true, "", "");
        c.post("/globalRecordSysLog.viewhigh", "text/xml", "<root><modal>acct-01</modal><copy>001</copy><comp>l01</comp></root>");
        c.post("/globalRecordSysLog.viewhigh", "text/xml", "<root><modal>budg</modal><copy>001</copy><comp>l01</comp></root>");
        assertEquals(2, db.queryForObject("SELECT COUNT(*) FROM sys_log WHERE comp_code = 'l01'", Integer.class).intValue());
        // The module is stored as the part of modal before the hyphen: acct-01 gives sys_mod acct,
        // while sys_fun keeps acct-01 whole.
        assertEquals("acct", db.queryForObject("SELECT sys_mod FROM sys_log WHERE comp_code = 'l01' AND sys_fun = 'acct-01'", String.class));

        // Empty sys_fun, sys_mod and end date leave those filters open, and the start date
        // 2000-01-01 reaches both rows just logged.
        String file = exported(c.post("/sysLog_export.viewhigh", "text/xml",
                "<root><user_name>admin</user_name><sys_fun></sys_fun><sys_mod></sys_mod><oper_time_f>2000-01-01</oper_time_f><oper_time_e></oper_time_e></root>").body);
        assertTrue(file, file.contains("<sys_fun>acct-01</sys_fun>") && file.contains("<sys_fun>budg</sys_fun>"));
        assertTrue(file, file.contains("<user_code>admin</user_code>"));

        // No row matches user nobody, and in that case the expected answer is this message rather
        // than an export path.
        String none = c.post("/sysLog_export.viewhigh", "text/xml", "<root><user_name>nobody</user_name></root>").body;
        assertTrue(none, none.contains("<msg>该日期之前日志已被导出</msg>"));
    }

    @Test
    public void vendorLogExportKeepsToItsFilter() throws Exception {
        JdbcTemplate db = SysTestSession.db();
        db.update("INSERT INTO sys_ven_log (user_code, comp_code, copy_code, oper_type, ven_info, oper_time) VALUES "
                + "('v1', 'l02', '001', N'投标', N'供应商甲 报价', '2026-01-05 10:00:00'), ('v1', 'l02', '001', N'投标', N'供应商乙 报价', '2026-01-06 10:00:00'), "
                + "('v1', 'l03', '001', N'投标', N'供应商丙', '2026-01-06 11:00:00')");
        Client c = SysTestSession.login("admin", true, "", "");
        // The filter is 2026-01-05 to 2026-01-06, unit l02 and ven_info containing 报价. Both l02
        // rows match, including the one at 10:00 on the end date, while the l03 row fails on unit
        // and text.
        String file = exported(c.post("/sysVenLog_export.viewhigh", "text/xml",
                "<root><oper_time_f>2026-01-05</oper_time_f><oper_time_e>2026-01-06</oper_time_e><comp_code>l02</comp_code><ven_info>报价</ven_info></root>").body);
        assertTrue(file, file.contains("供应商甲 报价") && file.contains("供应商乙 报价"));
        assertFalse(file, file.contains("供应商丙"));
    }
}
