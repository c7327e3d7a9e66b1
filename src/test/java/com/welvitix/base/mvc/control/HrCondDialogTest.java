/*
 * Checks the five-part answer of the query-condition dialog actions, posted as XML for unit H1,
 * copy 001 and year 2026. The parts are, in order: tables, fields, code lists, table kinds and
 * common conditions, joined by "####". seed logs in once and inserts the kinds, tables, field
 * structures, code tables, one common condition, one time item and the table and field rights of
 * user hrt7 and its group hrg1. Every test shares that client and those rows. lists turns each
 * answer into the five strings, so the tests only compare list text for user "0" or user hrt7.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

/**
 * The data of the query-condition dialogs, five lists joined by "####", through ActionServlet
 * on the stand-in.
 */
public class HrCondDialogTest {

    /**
     * Logged in once by seed and used by every test, so all requests run in the same session.
     */
    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        client = HrLogin.login();
        // hr_emp_edu.degree points at code table hrt_degree, which is why its field entry ends in
        // hrt_degree@degree_code@degree_name. hrt_post (level 2) keeps an H0 part and an H1 part
        // in its memo. hrt7 gets sys_emp with 1 and hr_emp_edu with 0, and sys_dept only through
        // group hrg1. The second test expects sys_emp and sys_dept but not hr_emp_edu.
        HrLogin.sql("INSERT INTO sys_hr_table_kind VALUES ('hr_emp', '人员信息', 1), ('hr_dpt', '部门信息', 2), ('hr_dty', '职务信息', 3)",
                "INSERT INTO sys_hr_table_content (table_id, table_name, table_kind_id, table_index) VALUES"
                        + " ('sys_emp', '人员基本信息', 'hr_emp', 1), ('hr_emp_edu', '学历信息', 'hr_emp', 2), ('sys_dept', '部门', 'hr_dpt', 1)",
                "INSERT INTO sys_hr_table_structure (table_id, field_id, field_name, field_kind, code_id, field_index) VALUES"
                        + " ('sys_emp', 'emp_code', '编号', '字符型', null, 1), ('sys_emp', 'birthday', '出生日期', '日期型', null, 2),"
                        + " ('sys_emp', 'comp_code', '单位', '字符型', null, 3), ('hr_emp_edu', 'degree', '学历', '字符型', 'hrt_degree', 1)",
                "INSERT INTO sys_table (table_id, hr_kind_id, code_field, name_field, hr_code_memo, table_level) VALUES"
                        + " ('hrt_degree', 'hr_emp', 'degree_code', 'degree_name', '<hrt_degree>1,01,本科,0*</>', 1),"
                        + " ('hrt_post', 'hr_emp', 'post_code', 'post_name', '<H0>9,99,外单位,0*</><H1>1,01,护士,0*</>', 2)",
                "INSERT INTO sys_hr_user_common_cond VALUES ('hrc1', 'hrt7', '在职', '在职人员', 'sys_emp', 'is_stop=0')",
                "INSERT INTO slry_time_item VALUES ('u1', 'c1', '加班', '01', 'H1', '001', '2026')",
                "INSERT INTO sys_hr_user_table VALUES ('hrt7', 'H1', null, 'sys_emp', 1), ('hrt7', 'H1', null, 'hr_emp_edu', 0)",
                "INSERT INTO sys_user_group VALUES ('hrg1', 'hrt7')",
                "INSERT INTO sys_hr_user_group_table VALUES ('hrg1', 'H1', '001', 'sys_dept', 1)",
                "INSERT INTO sys_hr_user_field VALUES ('hrt7', 'H1', null, 'sys_emp', 'emp_code', 1)");
    }

    private static String[] lists(String action, String userId) throws Exception {
        return lists(action, userId, "<search_type>emp</search_type>");
    }

    /**
     * searchType is pasted in as raw XML, so an empty string sends a request with no search_type
     * element at all.
     */
    private static String[] lists(String action, String userId, String searchType) throws Exception {
        Response r = client.post("/" + action + ".viewhigh", "text/xml", "<root><comp_code>H1</comp_code><copy_code>001</copy_code>"
                + "<acct_year>2026</acct_year><user_id>" + userId + "</user_id>" + searchType + "</root>");
        // trim drops surrounding whitespace so it does not end up in the last list. The limit -1
        // keeps trailing empty parts: "a####b####c####d####" still gives 5 parts, the last "",
        // where a plain split would give 4 and fail the count.
        String[] parts = r.body.trim().split("####", -1);
        // The whole body is the failure message, so a wrong split shows the raw answer.
        assertEquals(r.body, 5, parts.length);
        return parts;
    }

    @Test
    public void administratorGetsEveryTableFieldCodeAndKind() throws Exception {
        // The three dialog actions must give identical lists for the same request.
        for (String action : new String[] { "DyDataCondInputParaAction", "DyDataCondInputPara2Action", "DyDataCondInputPara3Action" }) {
            String[] p = lists(action, "0");
            // Entries are kind@table@name^, in the order of the seeded kind index and then
            // table_index: sys_emp (1) and hr_emp_edu (2) under hr_emp (1), then sys_dept under
            // hr_dpt (2).
            assertEquals(action, "hr_emp@sys_emp@人员基本信息^hr_emp@hr_emp_edu@学历信息^hr_dpt@sys_dept@部门^", p[0]);
            // Entries are table@field@name@type@code table@code field@name field^. The seeded 字符型
            // shows as s and 日期型 as d, with the three code parts empty when code_id is null.
            // startsWith leaves room for entries after this prefix.
            assertTrue(action + p[1], p[1].startsWith("sys_emp@emp_code@编号@s@@@^sys_emp@birthday@出生日期@d@@@^"
                    + "hr_emp_edu@degree@学历@s@hrt_degree@degree_code@degree_name^"));
            // level 1: the whole list; level 2: the part of the unit only
            assertTrue(action + p[2], p[2].contains("<hrt_degree>1,01,本科,0*</>") && p[2].contains("<hrt_post>1,01,护士,0*</>"));
            // 外单位 sits only in the H0 part of hrt_post, so its absence shows the other unit's part
            // is dropped. dvhyesno is not seeded by this class and still appears.
            assertTrue(action + p[2], !p[2].contains("外单位") && p[2].contains("<dvhyesno>0,1,是,1*0,2,否,0*</>"));
            // The time item row for H1/001/2026 comes last, its fields joined by commas and closed
            // by "*".
            assertTrue(action + p[2], p[2].endsWith("<slry_time_item>u1,c1,加班,01*</>"));
            // hr_dty is left out under the emp search type.
            assertEquals(action, "hr_emp@人员信息^hr_dpt@部门信息^", p[3]);
            // User "0" gets an empty fifth list although hrc1 exists for hrt7; the -1 split keeps
            // it as "".
            assertEquals(action, "", p[4]);
            // without a search type every table is listed, and so is every kind
            assertEquals(action, "hr_emp@人员信息^hr_dpt@部门信息^hr_dty@职务信息^", lists(action, "0", "")[3]);
        }
    }

    @Test
    public void userGetsTheTablesAndFieldsOfItsOwnAndItsGroupsRights() throws Exception {
        // hrt7 holds rights through its own rows and through group hrg1.
        String[] p = lists("DyDataCondInputParaAction", "hrt7");

        assertEquals("hr_emp@sys_emp@人员基本信息^hr_dpt@sys_dept@部门^", p[0]);
        // Only emp_code, the one field granted in sys_hr_user_field, although sys_emp has three
        // seeded fields.
        assertEquals("sys_emp@emp_code@编号@s@@@^", p[1]);
        // Common conditions are name@description@table@condition, with no trailing ^ for a single
        // entry.
        assertEquals("在职@在职人员@sys_emp@is_stop=0", p[4]);
    }

    @Test
    public void targetDialogListsTheIndicatorsOfTheYear() throws Exception {
        // Indicator 03 belongs to 2025, so the 2026 request must not list it; 02 refers to code
        // table hrt_degree.
        HrLogin.sql("INSERT INTO hr_title_tar_dict VALUES ('01', '论文数', null, 'H1', '001', '2026'),"
                + " ('02', '职称等级', 'hrt_degree', 'H1', '001', '2026'), ('03', '旧指标', null, 'H1', '001', '2025')");

        // Uses the emp search type by default, like the other dialog requests.
        String[] p = lists("DyDataCondInputPara_target_Action", "0");

        // The target dialog answers with the single table hr_title_tar_dict under kind hr_title.
        assertEquals("hr_title@hr_title_tar_dict@指标数据^", p[0]);
        // Each indicator becomes field item_ plus its code; 01 has no code table and shows type n.
        assertTrue(p[1], p[1].contains("hr_title_tar_dict@item_01@论文数@n@"));
        assertTrue(p[1], p[1].contains("hr_title_tar_dict@item_02@职称等级@s@hrt_degree@degree_code@degree_name^"));
        // item_03 from the other year is absent.
        assertTrue(p[1], !p[1].contains("item_03"));
    }
}
