package com.welvitix.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers.
 */
public class WebUtils {

    /**
     * Reads the whole request body as text, in the request's character encoding or, when it has
     * none, UTF-8 (as BaseVO reads request XML).
     */
    public static String getContentFromRequest(HttpServletRequest request) throws IOException {
        InputStream in = request.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len = in.read(buf);
        while (len > 0) {
            out.write(buf, 0, len);
            len = in.read(buf);
        }
        String enc = request.getCharacterEncoding();
        return out.toString(enc == null ? "UTF-8" : enc);
    }
}
