/*
 * Tests the table rendering paths. With the __tc* query parameters, an action's XML answer is
 * followed by SEP and then by an HTML table built from the named XSL of the web root. A
 * serverConvert comment at the head of the request body makes the action answer HTML instead.
 * XmlToHtmlServlet transforms a posted stylesheet against a posted document, and a *.vhjs path
 * joins scripts into one cached answer that carries a date. The setup stores items G6a and G6b,
 * and every request uses the one shared client except the check on a non-action name, which logs
 * in separately.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An action's answer rendered with an XSL of the web root (the __tc* parameters, the
 * serverConvert flag of the request, XmlToHtmlServlet) and script bundles (*.vhjs).
 */
public class TableRenderingTest {

    /**
     * The text the answer places between the action's XML and the rendered HTML; the tests split
     * on it and expect exactly two parts, so it must match what the server writes byte for byte.
     */
    private static final String SEP = "__=__3ff51ca139496acb__=_SEP_";

    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        client = GenLogin.login(true);
        GenLogin.sql("insert into gen_item(code, name) values ('G6a', 'Apple'), ('G6b', 'Pear')");
    }

    @Test
    public void tableParametersRenderTheAnswerWithTheXsl() throws Exception {
        // __tcan_ names the action to run, __tcxf_ names the XSL under the web root, and __tcid_
        // gives the table id, so t1 becomes t1_body. With __tcann_=title,,Fruit, every rendered
        // cell shows Fruit before code/name.
        Response r = client.post("/genItems.viewhigh?__tcan_=genItems&__tcxf_=gen/items.xsl&__tcid_=t1&__tcann_=title,,Fruit",
                "text/xml", "<root><code>G6%</code></root>");

        String[] parts = r.body.split(SEP);
        // Exactly one separator must appear: the raw XML first, the HTML second.
        assertEquals(r.body, 2, parts.length);
        assertTrue(parts[0], parts[0].contains("<td>G6a</td><td>Apple</td>"));
        assertTrue(parts[1], parts[1].startsWith("<table id=\"_mainDataTable\""));
        assertTrue(parts[1], parts[1].contains("<tbody id=\"t1_body\""));
        assertTrue(parts[1], parts[1].contains("<td>Fruit:G6a/Apple</td>"));
        assertTrue(parts[1], parts[1].contains("<td>Fruit:G6b/Pear</td>"));
    }

    @Test
    public void tableParametersWithAMissingXslAnswerAnError() throws Exception {
        Response missing = client.post("/genItems.viewhigh?__tcan_=genItems&__tcxf_=gen/none.xsl&__tcid_=t1",
                "text/xml", "<root><code>G6%</code></root>");
        // A path that climbs out of the web root must also answer an error, and the body must
        // contain none of the content of the file the path names.
        Response outside = client.post("/genItems.viewhigh?__tcan_=genItems&__tcxf_=../../etc/passwd&__tcid_=t1",
                "text/xml", "<root><code>G6%</code></root>");

        assertTrue(missing.body, missing.body.contains("<error>") && missing.body.contains("none.xsl"));
        assertTrue(outside.body, outside.body.contains("<error>") && !outside.body.contains("root:"));
    }

    @Test
    public void emptyTableRendersTheXslAlone() throws Exception {
        // The action name "empty" gives an XML part with an empty root, thead and tbody; the XSL
        // still renders a table, and its tbody takes the id t2_body.
        Response r = client.post("/__tableCtn_S_.viewhigh?__tcan_=empty&__tcxf_=gen/items.xsl&__tcid_=t2", "text/xml", "<root/>");

        assertTrue(r.body, r.body.startsWith("<?xml version='1.0' encoding='GBK'?><root><thead/><tbody/></root>" + SEP));
        assertTrue(r.body, r.body.contains("<tbody id=\"t2_body\""));
    }

    @Test
    public void tableOfAnythingButAnActionAnswersAnError() throws Exception {
        // __tcan_ names a file under WEB-INF followed by an encoded question mark; the answer must
        // be an error that does not echo that file's servlet text.
        Response r = GenLogin.login(false, "__tableCtn_S_").post("/__tableCtn_S_.viewhigh?__tcan_=WEB-INF/web.xml%3F&__tcxf_=gen/items.xsl",
                "text/xml", "<root/>");

        assertTrue(r.body, r.body.contains("<error>") && !r.body.contains("servlet"));
    }

    @Test
    public void serverConvertFlagAnswersHtml() throws Exception {
        // The leading comment carries the flags as name=value pairs, each ended by a semicolon;
        // xlsPath names the template under the web root.
        Response r = client.post("/genItems.viewhigh", "text/xml",
                "<!-- serverConvert=true; xlsPath=gen/conv.html; --><root><code>G6%</code></root>");

        assertTrue(r.body, r.body.contains("<table class=\"main\"><thead><tr><th>Code</th><th>Name</th></tr></thead>"
                + "<tbody><tr><td>G6a</td><td>Apple</td></tr><tr><td>G6b</td><td>Pear</td></tr></tbody></table>"));
        assertTrue(r.body, r.body.trim().endsWith("<!-- PK -->"));
    }

    @Test
    public void xmlToHtmlServletTransformsTheSentXml() throws Exception {
        String xsl = "<?xml version=\"1.0\"?><xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"html\"/><xsl:template match=\"/\"><ul><xsl:for-each select=\"root/i\"><li><xsl:value-of select=\".\"/></li>"
                + "</xsl:for-each></ul></xsl:template></xsl:stylesheet>";
        // The body is the stylesheet, then the separator |^-^|^-^|^-^|, then the document. The
        // Chinese text must come through unchanged, which is compared after all whitespace is
        // removed.
        Response r = client.post("/XmlToHtmlServlet", "text/plain", xsl + "|^-^|^-^|^-^|<?xml version='1.0'?><root><i>空</i><i>占用</i></root>");
        // The unclosed root makes the document malformed; the servlet must still answer a
        // non-empty body, and that body must contain no list items.
        Response bad = client.post("/XmlToHtmlServlet", "text/plain", xsl + "|^-^|^-^|^-^|<root><i>a</i>");

        assertEquals("<ul><li>空</li><li>占用</li></ul>", r.body.replaceAll("\\s", ""));
        assertTrue(bad.body, bad.body.length() > 0 && !bad.body.contains("<li>"));
    }

    @Test
    public void bundleJoinsTheListedScriptsAndAnswersNotModifiedAfterwards() throws Exception {
        // Uses HttpURLConnection directly so the status codes and headers are seen exactly as
        // sent; WebAppFixture.start() gives the base URL.
        HttpURLConnection first = (HttpURLConnection) new URL(WebAppFixture.start() + "/gen/bundle.vhjs").openConnection();
        assertEquals(200, first.getResponseCode());
        // The bundle is the listed scripts joined in order, each keeping its own trailing newline.
        assertEquals("var genA = 1;\nvar genB = 2;\n", read(first.getInputStream()));
        long lastModified = first.getLastModified();
        assertEquals(1, first.getHeaderFields().get("Last-Modified").size());
        assertTrue(lastModified > 0 && lastModified <= System.currentTimeMillis());

        HttpURLConnection again = (HttpURLConnection) new URL(WebAppFixture.start() + "/gen/bundle.vhjs").openConnection();
        // Sending back the date of the first answer must give 304, so the server compares against
        // the same time it sent in Last-Modified.
        again.setIfModifiedSince(lastModified);
        assertEquals(304, again.getResponseCode());

        // the joined text stays cached until a request asks to clear it
        Files.write(new File(WebAppFixture.webRoot(), "gen/a.js").toPath(), "var genA = 3;\n".getBytes("UTF-8"));
        // a.js has just been rewritten with genA = 3, but this answer still carries the old text.
        HttpURLConnection cached = (HttpURLConnection) new URL(WebAppFixture.start() + "/gen/bundle.vhjs").openConnection();
        assertEquals("var genA = 1;\nvar genB = 2;\n", read(cached.getInputStream()));
        // c=true clears the cached text, so this answer rereads a.js and shows its new value while
        // b.js is unchanged.
        HttpURLConnection cleared = (HttpURLConnection) new URL(WebAppFixture.start() + "/gen/bundle.vhjs?c=true").openConnection();
        assertEquals("var genA = 3;\nvar genB = 2;\n", read(cleared.getInputStream()));
    }

    /**
     * Reads 1024 bytes at a time until read returns -1 at the end of the stream, closes the stream
     * and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
