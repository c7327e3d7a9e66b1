/*
 * Posts contract documents to the contract upload action with a contract_no, a show_name and the
 * client's file_name. It checks the message, the equi_contract_file rows and the files under
 * upload/equi. The tests cover a duplicate show name, a file_name without a directory, and a
 * Chinese show name sent the way a GBK page's query string reaches the action. Contract numbers
 * HT1 to HT3 keep the tests apart.
 */
package com.welvitix.hbos.equi.contract.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Contract documents: a show name is used once within a contract. */
public class UploadFileTest {

    @Test
    public void storesContractDocumentsUnderDistinctShowNames() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        Client client = BudgTestSupport.login();
        // file_name carries the client's Windows folder, C:\docs\ once decoded; each upload
        // appends its own file name.
        String path = "/equi_contract_manage_UploadFile.viewhigh?contract_no=HT1&file_name=C:%5Cdocs%5C";

        assertTrue(BudgTestSupport.upload(client, path + "terms.pdf&show_name=terms", "terms.pdf", "t").body.contains("文件上传成功！"));
        assertTrue(BudgTestSupport.upload(client, path + "annex.pdf&show_name=annex", "annex.pdf", "a").body.contains("文件上传成功！"));
        String answer = BudgTestSupport.upload(client, path + "other.pdf&show_name=terms", "other.pdf", "o").body;

        // The third upload reuses the show name terms within HT1, so afterwards only two rows
        // exist.
        assertTrue(answer, answer.contains("该类型显示名称不能重复！"));
        assertEquals(2, db.queryForObject("select count(*) from equi_contract_file where contract_no = 'HT1'", Integer.class).intValue());
        // The stored name is read from the row rather than assumed and then checked on disk.
        String stored = db.queryForObject("select file_name from equi_contract_file where show_name = 'annex'", String.class);
        assertTrue(new File(new File(WebAppFixture.webRoot(), "upload/equi"), stored).exists());
    }

    @Test
    public void keepsABareFileNameSentWithoutAPath() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        String answer = BudgTestSupport.upload(BudgTestSupport.login(),
                "/equi_contract_manage_UploadFile.viewhigh?contract_no=HT2&file_name=scope.pdf&show_name=scope", "scope.pdf", "s").body;

        assertTrue(answer, answer.contains("文件上传成功！"));
        // A name sent without a path separator is stored and written as it came.
        assertEquals("scope.pdf", db.queryForObject("select file_name from equi_contract_file where contract_no = 'HT2'", String.class));
        assertTrue(new File(new File(WebAppFixture.webRoot(), "upload/equi"), "scope.pdf").exists());
    }

    @Test
    public void refusesAChineseShowNameUsedTwice() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        Client client = BudgTestSupport.login();
        // a GBK page's "合同", as the container (ISO8859-1 query decoding) hands it to the action
        String name = URLEncoder.encode(new String("合同".getBytes("GBK"), "ISO8859-1"), "UTF-8");
        String path = "/equi_contract_manage_UploadFile.viewhigh?contract_no=HT3&show_name=" + name + "&file_name=C:%5Cdocs%5C";

        assertTrue(BudgTestSupport.upload(client, path + "deal.pdf", "deal.pdf", "d").body.contains("文件上传成功！"));
        String answer = BudgTestSupport.upload(client, path + "deal2.pdf", "deal2.pdf", "e").body;

        // The second upload carries the same encoded name, so the duplicate check must see the
        // decoded value as equal.
        assertTrue(answer, answer.contains("该类型显示名称不能重复！"));
        assertEquals("合同", db.queryForObject("select show_name from equi_contract_file where contract_no = 'HT3'", String.class));
    }
}
