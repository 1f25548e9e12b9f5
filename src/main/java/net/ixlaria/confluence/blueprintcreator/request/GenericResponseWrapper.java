/*
 * Both getOutputStream and getWriter feed one ByteArrayOutputStream, and each is created on first
 * call and then reused. A filter passes the wrapper down the chain, then reads the body with
 * getCaptureAsBytes or getCaptureAsString and writes its own version to the wrapped response.
 */
package net.ixlaria.confluence.blueprintcreator.request;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures all that is written to the response, through the writer or the output stream, so a
 * filter can change it before it reaches the wrapped response. Headers still go to the wrapped
 * response, except the content length, which belongs to the captured body, not the one the filter
 * writes.
 */
public class GenericResponseWrapper extends HttpServletResponseWrapper {
    private final ByteArrayOutputStream capture = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    public GenericResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        if (outputStream == null) {
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) {
                    capture.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    capture.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    // Writes go to memory and never block, so the stream always reports ready and
                    // ignores write listeners.
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws UnsupportedEncodingException {
        if (writer == null) {
            // The writer fixes the response's character encoding when it is created, so text
            // written through it stays in that encoding.
            writer = new PrintWriter(new OutputStreamWriter(capture, getCharacterEncoding()));
        }
        return writer;
    }

    @Override
    public void flushBuffer() {
        // Only the writer is flushed, and super is not called, so nothing is passed on to the
        // wrapped response early. The output stream already writes straight into capture.
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public void setContentLength(int len) {
    }

    @Override
    public void setContentLengthLong(long len) {
    }

    public byte[] getCaptureAsBytes() {
        // Flushing first pushes text still buffered in the PrintWriter into capture; without it,
        // text written through getWriter could be missing.
        flushBuffer();
        return capture.toByteArray();
    }

    public String getCaptureAsString() throws UnsupportedEncodingException {
        return new String(getCaptureAsBytes(), getCharacterEncoding());
    }
}
