package com.welvitix.hbos.rep;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpSession;

import org.springframework.jdbc.core.JdbcTemplate;

/** What the report, payment-control, workflow and performance tests share. */
public class RepTestSupport {

    /** A browser whose session holds the values login sets (an administrator of unit C01, set 001, year 2024). */
    public static Client login() throws Exception {
        Client client = WebAppFixture.login("rep", true, "C01", "001", "2024");
        HttpSession session = client.session();
        session.setAttribute("userId", "1");
        session.setAttribute("user_id", "1");
        session.setAttribute("empCode", "E01");
        return client;
    }

    public static JdbcTemplate db() throws Exception {
        return WebAppFixture.db();
    }

    /** A file under the running program's web root. */
    public static File file(String path) throws Exception {
        return new File(WebAppFixture.webRoot(), path);
    }

    public static String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
    }

    public static void write(String path, String content) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
    }
}
