package com.welvitix.hbos.acct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Database backup and restore: its definitions call SQL Server procedures (CREATE/BACKUP/
 * RESTORE/DROP DATABASE), which the stand-in does not have; the request reaches them and answers
 * with the database's message, leaving Data/DataBak as it was.
 */
public class DataManagerActionTest {

    @BeforeClass
    public static void start() throws Exception {
        ExchangeActionTest.start();
    }

    @Test
    public void backupAndRecoverNeedSqlServer() throws Exception {
        Client c = ExchangeActionTest.login();
        String backup = ExchangeActionTest.send(c, "acctSysDataManager_backup",
                "<comp>acctC1</comp><copy>001</copy><year>2023</year><name>月末</name><note>备份</note>");
        assertTrue(backup, backup.startsWith("<root><error>") && backup.contains("acct_data_backup_pre"));
        String recover = ExchangeActionTest.send(c, "acctSysDataManager_recover",
                "<comp>acctC1</comp><copy>001</copy><year>2023</year><name>月末</name><file>acctC1_001_2023_x</file>");
        assertTrue(recover, recover.startsWith("<root><error>") && recover.contains("acct_data_recover_pre"));
        assertEquals(1, new File(WebAppFixture.webRoot(), "Data/DataBak").list().length);
    }
}
