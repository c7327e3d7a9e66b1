/*
 * Logs in once, makes sure the files_barcode table exists, and then posts XML save requests to
 * filesBarCodeSave. The first test checks the saved row and decodes the written JPEG with ZXing to
 * prove that the picture carries the code. The second test sends an unsupported barType and checks
 * both the error text and that no row was written. Both tests share one static client set in the
 * BeforeClass method.
 */
package com.welvitix.hbos.equi.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.welvitix.base.mvc.control.GenLogin;
import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BarCodeSaveAction: the barCode value is drawn as a picture under upload/equi/barcode and the
 * request's SQL gets the picture's path bound before the code.
 */
public class BarCodeSaveActionTest {

    /**
     * Set once in login and shared by both tests.
     */
    private static Client client;

    @BeforeClass
    public static void login() throws Exception {
        client = GenLogin.login(true);
        // IF NOT EXISTS lets the setup pass when the table is already there.
        GenLogin.sql("CREATE TABLE IF NOT EXISTS files_barcode (pic NVARCHAR(200), bar_code NVARCHAR(50), equi_name NVARCHAR(50))");
    }

    @Test
    public void drawsTheCodeAndSavesItsPicturePath() throws Exception {
        Response r = client.post("/filesBarCodeSave.viewhigh", "text/xml",
                "<root><barType>code128</barType><barCode>EQ-0001</barCode><equi_name>床</equi_name></root>");

        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        // The picture path is the barCode plus .jpg under upload/equi/barcode. It is stored next
        // to the request's equi_name and compared as pic|equi_name.
        assertEquals(Arrays.asList("upload/equi/barcode/EQ-0001.jpg|床"),
                GenLogin.rows("SELECT pic, equi_name FROM files_barcode WHERE bar_code = 'EQ-0001'"));
        File pic = new File(WebAppFixture.webRoot(), "upload/equi/barcode/EQ-0001.jpg");
        // Reading the image back with ZXing checks the drawn content, not just that a file exists.
        String read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(pic))))).getText();
        assertEquals("EQ-0001", read);
    }

    @Test
    public void anUnknownBarTypeAnswersTheError() throws Exception {
        Response r = client.post("/filesBarCodeSave.viewhigh", "text/xml",
                "<root><barType>abc</barType><barCode>EQ-0002</barCode><equi_name>柜</equi_name></root>");

        assertTrue(r.body, r.body.contains("<error>生成条码图片失败：不支持的条码类型：abc</error>"));
        // An unknown bar type must fail before any row is written.
        assertTrue(GenLogin.rows("SELECT * FROM files_barcode WHERE bar_code = 'EQ-0002'").isEmpty());
    }
}
