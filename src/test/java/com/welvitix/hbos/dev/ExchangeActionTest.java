/*
 * Reuses the acct ExchangeActionTest's start, login and send helpers to run the equipment import
 * check for period 209912 with code acctx2, and expects the check-passed message.
 */
package com.welvitix.hbos.dev;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Equipment external data import: hbos/dev/import.xml (the test's own). */
public class ExchangeActionTest {

    @BeforeClass
    public static void start() throws Exception {
        // The acct test's start runs before any call to login or send here.
        com.welvitix.hbos.acct.ExchangeActionTest.start();
    }

    @Test
    public void sheetAfterAStoppedSheetIsFound() throws Exception {
        String ok = com.welvitix.hbos.acct.ExchangeActionTest.send(com.welvitix.hbos.acct.ExchangeActionTest.login(),
                "devSysDataExchange_check", "<ym>209912</ym><code>acctx2</code>");
        assertTrue(ok, ok.contains("<msg>数据检测通过!</msg>"));
    }
}
