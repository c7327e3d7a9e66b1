package com.welvitix.hbos.budg;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpSession;

import org.springframework.jdbc.core.JdbcTemplate;

/** What the budget, equipment and vendor job tests share: a logged-in browser, the database, uploads. */
public class BudgTestSupport {

    private static final String BOUNDARY = "----budgTestBoundary";

    /** A browser whose session holds the values login sets (an administrator of unit C01, set 001). */
    public static Client login() throws Exception {
        Client client = WebAppFixture.login("budg", true, "C01", "001", "2024");
        HttpSession session = client.session();
        session.setAttribute("userId", "1");
        session.setAttribute("user_id", "1");
        session.setAttribute("empCode", "E01");
        return client;
    }

    public static JdbcTemplate db() throws Exception {
        return WebAppFixture.db();
    }

    /** Sends one file as a browser's multipart form does. */
    public static Response upload(Client client, String path, String fileName, String content) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(content.getBytes("UTF-8"));
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return client.send("POST", path, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
    }
}
