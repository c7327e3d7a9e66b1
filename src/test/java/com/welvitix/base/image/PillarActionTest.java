/*
 * Posts a code pattern to the pillar chart actions and compares the whole XML answer, so the order
 * of items, the attributes and the GBK header all have to match exactly. The seed adds two items,
 * G7a and G7bb, which become the two chart labels. The subFunc=total variants run a second
 * definition that has fewer value rows than labels. The expected numbers are fixed strings tied to
 * the definitions the requests name, so changing those definitions means changing these strings.
 */
package com.welvitix.base.image;

import static org.junit.Assert.assertEquals;

import com.welvitix.base.mvc.control.GenLogin;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chart data, labels from the definition NAME_name and values from NAME, row by row.
 */
public class PillarActionTest {

    /**
     * Logged in once in seed and shared by every test in the class.
     */
    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        client = GenLogin.login(true);
        // The inserted rows are never removed, so these tests depend only on codes starting with
        // G7, and other test classes must not use that prefix.
        GenLogin.sql("insert into gen_item(code, name) values ('G7a', 'Apple'), ('G7bb', 'Fig')");
    }

    @Test
    public void pillarPairsLabelsWithValues() throws Exception {
        // G7% is a LIKE pattern that matches both seeded codes, Apple before Fig.
        Response r = client.post("/genPillar.viewhigh", "text/xml", "<root><code>G7%</code></root>");

        assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><root><item><name>Apple</name><value>13</value></item>"
                + "<item><name>Fig</name><value>14</value></item></root>", r.body.trim());
    }

    @Test
    public void pillarGroupGivesEveryColumnOfTheRow() throws Exception {
        Response r = client.post("/genPillarGroup.viewhigh", "text/xml", "<root><code>G7%</code></root>");

        assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><root><item name=\"Apple\"><item value=\"3\"/><item value=\"5\"/></item>"
                + "<item name=\"Fig\"><item value=\"4\"/><item value=\"3\"/></item></root>", r.body.trim());
    }

    @Test
    public void pillarStopsWhenTheValuesRunOut() throws Exception {
        // Only Apple appears: the value rows run out after one, so the plain pillar writes no item
        // for Fig even though Fig is a label.
        Response r = client.post("/genPillar.viewhigh?subFunc=total", "text/xml", "<root><code>G7%</code></root>");

        assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><root><item><name>Apple</name><value>2</value></item></root>",
                r.body.trim());
    }

    @Test
    public void pillarGroupGivesALabelWithoutValueRowAnEmptyItem() throws Exception {
        // Unlike genPillar, the group form still writes an item for Fig when its value row is
        // missing, just with no children.
        Response r = client.post("/genPillarGroup.viewhigh?subFunc=total", "text/xml", "<root><code>G7%</code></root>");

        assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><root><item name=\"Apple\"><item value=\"2\"/><item value=\"5\"/></item>"
                + "<item name=\"Fig\"></item></root>", r.body.trim());
    }

    @Test
    public void noLabelsOrAFailingQueryGiveAnEmptyChart() throws Exception {
        // none% matches no label at all.
        Response none = client.post("/genPillar.viewhigh", "text/xml", "<root><code>none%</code></root>");
        // An empty root gives the group definition no code, and that failure is answered with the
        // same empty chart rather than an error element.
        Response failing = client.post("/genPillarGroup.viewhigh", "text/xml", "<root/>");

        assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>", none.body.trim());
        assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>", failing.body.trim());
    }
}
