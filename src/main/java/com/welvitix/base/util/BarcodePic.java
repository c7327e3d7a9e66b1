package com.welvitix.base.util;

import java.io.File;

import org.apache.log4j.Logger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode picture into upload/equi/barcode under the web root.
 */
public class BarcodePic {
    private static Logger log = Logger.getLogger(BarcodePic.class);

    private static final String DIR = "upload/equi/barcode/";
    private static final int WIDTH = 446;
    private static final int HEIGHT = 242;

    /**
     * Writes code as a barcode of the given type (a ZXing format name with or without '_', in any
     * case: "pdf417", "code128", "qr_code") in image format fmt ("jpg", "png").
     * @param path web root directory
     * @return the picture path relative to the web root
     */
    public String generatePic(String path, String code, String fmt, String type) {
        String fileName = DIR + code.replaceAll("[^A-Za-z0-9_-]", "_") + "." + fmt;
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(code, format(type), WIDTH, HEIGHT);
            File file = new File(path, fileName);
            file.getParentFile().mkdirs();
            MatrixToImageWriter.writeToPath(matrix, fmt, file.toPath());
        } catch (Exception e) {
            log.error("生成条码图片失败：" + code, e);
            throw new RuntimeException("生成条码图片失败：" + e.getMessage(), e);
        }
        return fileName;
    }

    private static BarcodeFormat format(String type) {
        String name = type.replace("_", "").toUpperCase();
        for (BarcodeFormat f : BarcodeFormat.values()) {
            if (f.name().replace("_", "").equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("不支持的条码类型：" + type);
    }
}
