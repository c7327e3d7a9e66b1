/*
 * Calls the outpatient receipt services from the application context with two databases, the HIS
 * source and the local source, and clears or seeds the tables each test uses. The fee dictionary
 * copy replaces one unit's local rows and leaves other units alone. The receipt sync for a date
 * range keeps vouched local records, removes unvouched ones and copies the rest from HIS. It also
 * checks the cash mapping save and reload with custom items, and the JSON of custom items for one
 * category.
 */
package com.welvitix.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.ApplicationSupport;
import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.bean.pojo.AcctMaster;
import com.welvitix.bean.pojo.AcctSubjInfo;
import com.welvitix.bean.pojo.Rcptfee;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The outpatient receipt services as the program's context wires them: the HIS side on the HIS
 * stand-in, the local side on the SQL Server stand-in.
 */
public class OutpatientServicesTest {

    /**
     * The context, HIS template and local template are set up once in startProgram and shared by
     * all tests.
     */
    static ApplicationContext ctx;
    static JdbcTemplate his;
    static JdbcTemplate local;

    @BeforeClass
    public static void startProgram() throws Exception {
        WebAppFixture.start();
        ctx = ApplicationSupport.getContext();
        // HIS data is read through the hisDataSource bean and local data through dataSource;
        // seeding uses the same two beans the services read.
        his = new JdbcTemplate((DataSource) ctx.getBean("hisDataSource"));
        local = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));
    }

    @Test
    public void feeDictionaryReplacesTheUnitsRows() {
        his.update("DELETE FROM YYGL.V_OUTP_RCPT_FEE_DICT");
        his.update("INSERT INTO YYGL.V_OUTP_RCPT_FEE_DICT VALUES (2, 'XY', 'West', 'xy', 'xw'), (1, 'ZL', 'Care', 'zl', 'zw')");
        // The f1 row OLD should be replaced by the copy; the f2 row KEEP belongs to another unit
        // and must survive.
        local.update("INSERT INTO OUTP_RCPT_FEE_DICT VALUES (9, 'OLD', 'Old', '', '', 'f1', '001')");
        local.update("INSERT INTO OUTP_RCPT_FEE_DICT VALUES (9, 'KEEP', 'Other unit', '', '', 'f2', '001')");

        // Returns the number of HIS rows copied, here both dictionary rows.
        int n = ((IRcptfeeService) ctx.getBean("rcptfeeService")).insertRcptfeesToLocal("f1", "001");

        assertEquals(2, n);
        // Ordered by serial number, ZL (1) comes before XY (2), and OLD is gone from unit f1.
        assertEquals("[ZL, XY]", local.queryForList(
                "SELECT FEE_CLASS_CODE FROM OUTP_RCPT_FEE_DICT WHERE comp_code = 'f1' ORDER BY SERIAL_NO", String.class).toString());
        assertEquals(1, local.queryForInt("SELECT COUNT(*) FROM OUTP_RCPT_FEE_DICT WHERE comp_code = 'f2'"));
    }

    @Test
    public void receiptsSyncKeepsVouchedAndReplacesTheRest() {
        his.update("DELETE FROM YYGL.V_OUTP_ACCT_MASTER");
        his.update("DELETE FROM YYGL.V_OUTP_ACCT_DETAIL");
        his.update("DELETE FROM YYGL.V_OUTP_ACCT_MONEY");
        his.update("DELETE FROM YYGL.V_DW_GG_RY");
        // Operator names come from V_DW_GG_RY; 007 maps to Li, whose name appears on the synced
        // record below.
        his.update("INSERT INTO YYGL.V_DW_GG_RY VALUES ('007', 'Li'), ('003', 'Wang')");
        // A1 and A2 fall in March; A9 is in April, outside the requested range, and is not copied.
        his.update("INSERT INTO YYGL.V_OUTP_ACCT_MASTER (ACCT_NO, OPERATOR_NO, ACCT_DATE, RCPTS_NUM, TOTAL_CHARGES) VALUES "
                + "('A1', '007', '2026-03-02 10:00:00', 3, 30.5), ('A2', '007', '2026-03-03 10:00:00', 1, 9), "
                + "('A9', '007', '2026-04-02 10:00:00', 1, 1)");
        his.update("INSERT INTO YYGL.V_OUTP_ACCT_DETAIL VALUES ('A1', 'XY', 20, 20.5), ('A2', 'ZL', 9, 9)");
        his.update("INSERT INTO YYGL.V_OUTP_ACCT_MONEY VALUES ('A1', 'cash', 30.5), ('A2', 'cash', 9)");
        // Local A2 has voucher V8 and must be kept; A3 has an empty vouch_no and is not in HIS.
        local.update("INSERT INTO outp_acct_master (ACCT_NO, OPERATOR_NO, ACCT_DATE, vouch_no, comp_code, copy_code) VALUES "
                + "('A2', '007', '2026-03-03 10:00:00', 'V8', 'm1', '001'), ('A3', '007', '2026-03-05 10:00:00', '', 'm1', '001')");

        // Range from March 1 to April 1 for operator 007 in unit m1, set 001.
        Map result = ((IAcctRcptfeeService) ctx.getBean("acctRcptfeeService")).updateAcctRcptfees("m1", "001", "007",
                Timestamp.valueOf("2026-03-01 00:00:00"), Timestamp.valueOf("2026-04-01 00:00:00"));

        // The "1" entry holds two lists: the records taken from HIS and the vouched records kept
        // as they are.
        List lists = (List) result.get("1");
        List updated = (List) lists.get(0);
        assertEquals(1, updated.size());
        assertEquals("Li", ((AcctMaster) updated.get(0)).getOperatorName());
        assertEquals("V8", ((AcctMaster) ((List) lists.get(1)).get(0)).getVouchNo());
        // A3 was removed, A1 was added and A2 stayed, so unit m1 ends with A1 and A2.
        assertEquals("[A1, A2]", local.queryForList(
                "SELECT ACCT_NO FROM outp_acct_master WHERE comp_code = 'm1' ORDER BY ACCT_NO", String.class).toString());
        // Only A1's detail is copied; A2 is kept as vouched, so its HIS detail is not written
        // locally.
        assertEquals("[A1]", local.queryForList(
                "SELECT ACCT_NO FROM outp_acct_detail WHERE comp_code = 'm1'", String.class).toString());
        assertEquals(30.5, local.queryForObject(
                "SELECT INCOME_AMOUNT FROM outp_acct_money WHERE comp_code = 'm1'", Double.class), 0.001);

        String persons = ((IAcctRcptfeeService) ctx.getBean("acctRcptfeeService")).loadRcptfeePersonJson();
        // Persons are listed by code, so 003 Wang comes before 007 Li at the end of the JSON.
        assertTrue(persons, persons.endsWith("{\"text\":\"003 Wang\",\"value\":\"003\"},{\"text\":\"007 Li\",\"value\":\"007\"}]}"));
    }

    @Test
    public void cashTypeMappingIsWrittenAndReadWithItsCustomItems() {
        // Subject 1001 has check type Project, which links it to the Project custom category
        // seeded next.
        local.update("INSERT INTO acct_subj (comp_code, copy_code, acct_year, acct_subj_code, acct_subj_name, subj_nature_code, is_check, check_type1) "
                + "VALUES ('s1', '001', '2026', '1001', 'Cash', '02', 1, 'Project'), ('s1', '001', '2026', '1002', 'Bank', '03', 0, NULL)");
        local.update("INSERT INTO acct_self_type VALUES ('s1', '001', 't1', 'Project')");
        local.update("INSERT INTO acct_self_item VALUES ('s1', '001', 't1', 'P1', 'Ward'), ('s1', '001', 't1', 'P2', 'Lab')");
        IAcctSubjInfoService service = (IAcctSubjInfoService) ctx.getBean("acctSubjInfoService");
        // Eight item slots, with only the first filled with p2; the JSON below returns it as
        // itemId p2 with name Lab.
        String[] items = { "p2", "", "", "", "", "", "", "" };

        // First saved on subject 1002 with summary " cash ", then updated to subject 1001 with
        // summary till.
        service.inertCashTypeMapping("s1", "001", "2026", "1002", "VHXJ", " cash ", items);
        service.updateCashTypeMapping("s1", "001", "2026", "1001", "VHXJ", "till", items);

        // Only one row exists for unit s1, so the update changed the inserted row instead of
        // adding a second one.
        assertEquals("till", local.queryForObject("SELECT summary FROM acct_subj_cash_map WHERE comp_code = 's1'", String.class));
        assertEquals("{\"data\":[{\"itemId\":\"p2\",\"itemName\":\"Lab\"}]}",
                service.loadCashTypeMappingItemsJson("s1", "001", "2026", "1001", "VHXJ"));
        // The lookup key is a Rcptfee with only serial_no 100 set, and it finds the subject 1001
        // saved under VHXJ.
        Map mappings = service.getAllCashTypeCodeMappings("s1", "001", "2026");
        Rcptfee cash = new Rcptfee();
        cash.setSerial_no(100);
        assertEquals("1001", ((AcctSubjInfo) mappings.get(cash)).getAcct_subj_code());
        // VHZP has no mapping saved, so the item list is empty.
        assertEquals("{\"data\":[]}", service.loadCashTypeMappingItemsJson("s1", "001", "2026", "1001", "VHZP"));
    }

    @Test
    public void customCategoryItemsAsSelectJson() {
        local.update("INSERT INTO acct_self_type VALUES ('c1', '001', 't7', 'Fund')");
        // F3 is in set 002 and must not appear for set 001.
        local.update("INSERT INTO acct_self_item VALUES ('c1', '001', 't7', 'F1', 'Grant'), ('c1', '001', 't7', 'F2', 'Loan'), "
                + "('c1', '002', 't7', 'F3', 'Other set')");

        String json = ((IAuxiliaryAccountCategoryService) ctx.getBean("auxiliaryAccountCategoryService"))
                .loadItemsJsonByCategoryName("c1", "001", "Fund");

        // Codes and names both appear in the JSON; items of other sets are excluded.
        assertTrue(json, json.contains("F1") && json.contains("Loan") && !json.contains("F3"));
    }
}
