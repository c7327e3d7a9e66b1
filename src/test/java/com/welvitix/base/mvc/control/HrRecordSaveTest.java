/*
 * Checks the checks the HR save actions make before sending their batch: the required pk_ key,
 * uniqueness rules from hr_data_unique, dates and years against earlier records, and duty code
 * rules. Requests go over HTTP through one shared client. Keys have the form rid##table, with an
 * empty rid for an insert. DyData4Action adds the employee as a third part, and the duty keys use
 * parent###table to add a child. seed adds a table with two cards and one rule; the other tests
 * seed what they need themselves.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.welvitix.base.mvc.control.WebAppFixture.Client;

/**
 * What the HR saves check before their T-SQL batch (which needs SQL Server itself):
 * the pk_ rule, the uniqueness rules, the date and year checks against earlier records and the
 * duty code rules, sent through ActionServlet on the stand-in.
 */
public class HrRecordSaveTest {

    /**
     * Logged in once by seed; every save in the class goes through it.
     */
    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        client = HrLogin.login();
        // With IDENTITY(1,1) the rows get rid 1 (E1, 110) and rid 2 (E2, 120); the update tests
        // address them by these numbers. The rule row has 0 in its fifth value, where the
        // unit-scoped rule in the next test has 1.
        HrLogin.sql("CREATE TABLE hr_test_emp_card (rid int IDENTITY(1,1) PRIMARY KEY, empid varchar(40), id_card varchar(20))",
                "INSERT INTO hr_test_emp_card (empid, id_card) VALUES ('E1', '110'), ('E2', '120')",
                "INSERT INTO hr_data_unique VALUES ('hru1', 'hr_test_emp_card', 'id_card', '身份证号重复', 0, 0, 'H1', null)");
    }

    /**
     * Wraps the fields in root and returns the raw body, so tests look for message substrings.
     */
    private static String save(String action, String body) throws Exception {
        return client.post("/" + action + ".viewhigh", "text/xml", "<root>" + body + "</root>").body;
    }

    @Test
    public void recordSaveChecksUniquenessOnInsertAndUpdate() throws Exception {
        // insert (empty rid before ##): the value is taken by another record of the employee
        String r = save("DyDataAction", "<pk_rid>##hr_test_emp_card</pk_rid><empid>E1</empid><id_card>110</id_card>");
        // The rule message is followed by ";", which the check requires.
        assertTrue(r, r.contains("<error>身份证号重复;"));
        // the third part of DyData4Action's key is the employee of the new record
        r = save("DyData4Action", "<pk_rid>##hr_test_emp_card##E1</pk_rid><id_card>110</id_card>");
        // No empid element is sent; the employee E1 comes only from the key.
        assertTrue(r, r.contains("<error>身份证号重复;"));
        // update of record 1 keeping its own value: no uniqueness message, the batch is sent on
        r = save("DyDataAction", "<pk_rid>1##hr_test_emp_card</pk_rid><id_card>110</id_card>");
        // Record 1 already holds 110, so keeping it is not a duplicate.
        assertFalse(r, r.contains("身份证号重复"));
        // update of record 2 to the value of record 1 of another employee: allowed, rules are per employee
        r = save("DyDataAction", "<pk_rid>2##hr_test_emp_card</pk_rid><id_card>110</id_card>");
        assertFalse(r, r.contains("身份证号重复"));
    }

    @Test
    public void aRuleScopedByUnitCountsOnlyTheRecordsOfTheUnit() throws Exception {
        // E1 holds 130 under unit H2 and 140 under unit H1; the rule (fifth value 1) is tied to
        // H1.
        HrLogin.sql("CREATE TABLE hr_test_comp_card (rid int IDENTITY(1,1) PRIMARY KEY, empid varchar(40), id_card varchar(20), comp_code varchar(20))",
                "INSERT INTO hr_test_comp_card (empid, id_card, comp_code) VALUES ('E1', '130', 'H2'), ('E1', '140', 'H1')",
                "INSERT INTO hr_data_unique VALUES ('hru2', 'hr_test_comp_card', 'id_card', '本单位身份证号重复', 1, 0, 'H1', null)");

        // 130 exists only under H2, so the H1-scoped rule finds no duplicate.
        String r = save("DyDataAction", "<pk_rid>##hr_test_comp_card</pk_rid><empid>E1</empid><id_card>130</id_card>");
        assertFalse(r, r.contains("本单位身份证号重复"));
        // 140 exists under H1, so the same insert is refused.
        r = save("DyDataAction", "<pk_rid>##hr_test_comp_card</pk_rid><empid>E1</empid><id_card>140</id_card>");
        assertTrue(r, r.contains("<error>本单位身份证号重复;"));
    }

    @Test
    public void saveWithoutKeyAnswersTheProgramsMessage() throws Exception {
        // No pk_ element is sent, so each of the four actions must refuse before checking anything
        // else.
        for (String action : new String[] { "DyDataAction", "DyData4Action", "DyDataMemberAwayAction", "DyDataJobSetAction" }) {
            String r = save(action, "<id_card>110</id_card>");
            assertTrue(action + r, r.contains("<error>本页面提交的数据缺少关键信息，无法进行操作!</error>"));
        }
    }

    @Test
    public void changeEventsCheckDatesAndYearsAgainstTheLatestRecord() throws Exception {
        // E9's latest salary change is 2024-05-01 and its latest evaluation year is 2025.
        HrLogin.sql("INSERT INTO hr_slr_change (empid, comp_code, copy_code, deal_date) VALUES ('E9', 'H1', '001', '2024-03-01'),"
                + " ('E9', 'H1', '001', '2024-05-01')",
                "INSERT INTO hr_emp_evaluate VALUES ('E9', '2023', '合格'), ('E9', '2025', '合格')");

        // 2024-04-01 is after the first change but before the latest one, so the refusal shows the
        // comparison uses the latest date.
        String r = save("DyDataMemberAwayAction", "<pk_rid>##hr_emp_away</pk_rid><empid>E9</empid>"
                + "<leave_day>2024-04-01</leave_day><dealwith_day>2024-06-01</dealwith_day>");
        assertTrue(r, r.contains("<error>录入的离职时间必须大于薪酬变动信息中已有的办理时间！</error>"));
        // Without leave_day the action asks for it before comparing dates.
        r = save("DyDataMemberAwayAction", "<pk_rid>##hr_emp_away</pk_rid><empid>E9</empid><dealwith_day>2024-06-01</dealwith_day>");
        assertTrue(r, r.contains("<error>请录入离职时间！</error>"));
        // E0 has no salary change rows, so no comparison is possible and the action refuses.
        r = save("DyDataMemberAwayAction", "<pk_rid>##hr_emp_away</pk_rid><empid>E0</empid><leave_day>2024-04-01</leave_day>");
        assertTrue(r, r.contains("<error>该人员以前未进行工资核定，请在【变动维护】中先进行相关操作！</error>"));
        // 2024 lies between the two earlier years: compared with the latest (2025) it is refused
        for (String action : new String[] { "DyDataNormalSalForPromAction", "DyDataOneTimeBonusAction" }) {
            r = save(action, "<pk_rid>##hr_emp_evaluate</pk_rid><empid>E9</empid><evaluate_year>2024</evaluate_year>");
            assertTrue(action + r, r.contains("<error>录入的考核年度必须大于已有的考核年度！</error>"));
        }
    }

    @Test
    public void dutyDictionaryChecksCodeAndParent() throws Exception {
        // D01 is not last (is_last 0) and D02 is last (is_last 1); both are in H1.
        HrLogin.sql("INSERT INTO sys_emp_duty (duty_code, comp_code, duty_level, is_last) VALUES ('D01', 'H1', 1, 0),"
                + " ('D02', 'H1', 1, 1)");

        // A key of the form 2##sys_emp_duty##O reusing the existing code D01 is refused with the
        // 保存失败 prefix.
        String r = save("DyDataJobSetAction", "<pk_dutyid>2##sys_emp_duty##O</pk_dutyid><duty_code>D01</duty_code>");
        assertTrue(r, r.contains("<error>保存失败:输入的编码规则重复，请重新输入!</error>"));
        // An empty part before ### is a top-level add; D01 already exists, so it is refused with
        // the 添加失败 prefix.
        r = save("DyDataJobSetAction", "<pk_dutyid>###sys_emp_duty</pk_dutyid><duty_code>D01</duty_code>");
        assertTrue(r, r.contains("<error>添加失败:输入的编码规则重复，请重新输入!</error>"));
        // The part before ### names the parent; D09 does not exist.
        r = save("DyDataJobSetAction", "<pk_dutyid>D09###sys_emp_duty</pk_dutyid><duty_code>D0901</duty_code>");
        assertTrue(r, r.contains("<error>添加失败:职位编码没有父级节点,不能添加,请重新输入!</error>"));
        // D02 exists but is last, so it cannot take child D0201.
        r = save("DyDataJobSetAction", "<pk_dutyid>D02###sys_emp_duty</pk_dutyid><duty_code>D0201</duty_code>");
        assertTrue(r, r.contains("<error>添加失败:职位编码上级不能是末级,不能添加,请重新输入</error>"));
    }

    @Test
    public void codeStringWithoutTableAnswersTheProgramsMessage() throws Exception {
        // An empty table_id must answer the generic failure message.
        String r = save("DyDataGenCurCdStrAction", "<a>1</a><b>2</b><c>3</c><table_id></table_id>");
        assertTrue(r, r.contains("<error>操作失败</error>"));
    }
}
