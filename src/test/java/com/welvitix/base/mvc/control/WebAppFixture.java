package com.welvitix.base.mvc.control;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import com.welvitix.core.web.DefaultSessionManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the program once per JVM as web.xml joins it: Jetty on a fresh copy of src/main/webapp
 * (the files the jobs write stay out of the source tree) with the SQL Server stand-in (Spring
 * profile "standin"). The classes come from the test class path
 * (target/classes, target/test-classes, the dependencies) ahead of the web application's own
 * loader, so tests see the same statics (ConnectionPool, ActionServlet) as the program.
 */
public class WebAppFixture {

    private static Server server;

    private static String baseUrl;

    private static WebAppContext context;

    private static File webRoot;

    /** The web root the running program uses. */
    public static File webRoot() throws Exception {
        start();
        return webRoot;
    }

    /** Starts the program if it is not running yet; returns its base URL, e.g. http://localhost:40123 */
    public static synchronized String start() throws Exception {
        if (server == null) {
            WebAppContext webapp = new WebAppContext();
            webapp.setContextPath("/");
            webRoot = Files.createTempDirectory("hbos-webroot").toFile();
            copy(Paths.get("src/main/webapp"), webRoot.toPath());
            // the tests' own SQL definitions and registrations (the deployment's business logic)
            copy(Paths.get("src/test/webapp"), webRoot.toPath());
            webapp.setResourceBase(webRoot.getAbsolutePath());
            webapp.setParentLoaderPriority(true);
            webapp.setInitParameter("spring.profiles.active", "standin");
            webapp.setThrowUnavailableOnStartupException(true);
            Server s = new Server(0);
            s.setHandler(webapp);
            s.setStopAtShutdown(true);
            s.start();
            baseUrl = "http://localhost:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort();
            server = s;
            context = webapp;
        }
        return baseUrl;
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.exists(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * A browser behind login: its session holds the values MenuAction's login sets for user (the
     * dongle stand-in refuses the login itself) and the unit, account set and year it chose.
     */
    public static Client login(String user, boolean admin, String compCode, String copyCode, String acctYear)
            throws Exception {
        Client c = new Client();
        HttpSession s = c.session();
        s.setAttribute("userCode", user);
        s.setAttribute("userId", user);
        s.setAttribute("name", user);
        s.setAttribute("empCode", user);
        s.setAttribute("empName", user);
        s.setAttribute("user_id", user);
        s.setAttribute("user_name", user);
        s.setAttribute("isAdmin", Boolean.valueOf(admin));
        s.setAttribute("loginDate", "2026-01-01");
        s.setAttribute("userSuperId", "0");
        s.setAttribute("emp_id", "1");
        s.setAttribute(DefaultSessionManager.SESSION_KEY, new ActionSession(-1, user, user));
        s.setAttribute("CompCode", compCode);
        s.setAttribute("CopyCode", copyCode);
        s.setAttribute("acct_year", acctYear);
        return c;
    }

    /** The program's database. */
    public static JdbcTemplate db() throws Exception {
        start();
        return new JdbcTemplate((DataSource) ApplicationSupport.getContext().getBean("dataSource"));
    }

    /** An answer of the program. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final String body;

        Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A browser: sends requests to the running program and keeps the cookies (the session) it sets. */
    public static class Client {
        private final Map<String, String> cookies = new LinkedHashMap<String, String>();

        /**
         * The program's session of this browser, made by a first request if there is none yet; a
         * test sets on it the values that login sets (the dongle stand-in refuses every login).
         */
        public HttpSession session() throws Exception {
            if (!cookies.containsKey("JSESSIONID")) {
                post("/login.viewhigh", "text/xml", "<root><subfunction>user</subfunction></root>");
            }
            SessionHandler handler = context.getSessionHandler();
            return handler.getSession(handler.getSessionIdManager().getId(cookies.get("JSESSIONID")));
        }

        public Response get(String path) throws Exception {
            return send("GET", path, null, null);
        }

        /** POST of a text body sent as UTF-8, e.g. the XML a page sends to an action. */
        public Response post(String path, String contentType, String body) throws Exception {
            return send("POST", path, contentType + "; charset=UTF-8", body.getBytes("UTF-8"));
        }

        public Response send(String method, String path, String contentType, byte[] body) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(false);
            if (!cookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> c : cookies.entrySet()) {
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(c.getKey()).append('=').append(c.getValue());
                }
                conn.setRequestProperty("Cookie", sb.toString());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                for (String c : setCookies) {
                    String pair = c.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            String type = conn.getContentType();
            String charset = "UTF-8";
            if (type != null && type.toLowerCase().contains("charset=")) {
                charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
            }
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            return new Response(status, type, in == null ? "" : new String(readAll(in), charset));
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
    }
}
