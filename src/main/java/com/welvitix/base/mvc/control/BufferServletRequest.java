package com.welvitix.base.mvc.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose body is the given content instead of the original stream, so one browser
 * request can be forwarded to several actions, each reading its own body. The forward to
 * name + parameter sets the path and the query parameters on the request.
 */
public class BufferServletRequest extends HttpServletRequestWrapper {

    private String content;

    public BufferServletRequest(HttpServletRequest request, String name, String parameter, String content) {
        super(request);
        this.content = content;
    }

    public ServletInputStream getInputStream() throws IOException {
        return new BufferServletInputStream(content);
    }

    /**
     * Reads the UTF-8 bytes of a string, the encoding the actions decode request bodies with.
     */
    public static class BufferServletInputStream extends ServletInputStream {
        private ByteArrayInputStream in;

        public BufferServletInputStream(String content) {
            in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        }

        public int read() throws IOException {
            return in.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }
    }
}
