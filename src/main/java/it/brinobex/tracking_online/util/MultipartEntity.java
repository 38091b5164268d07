/*
 * Builds a multipart/form-data body in memory and sends it while reporting progress. addPart
 * appends each file part to a buffer; the first later call to getContentLength, getContent or
 * writeTo appends the closing boundary once, and writeTo then streams the buffer in 4096-byte
 * blocks, telling the listener the total written so far.
 */
package it.brinobex.tracking_online.util;

import android.os.RecoverySystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Corpo multipart/form-data per l'upload delle foto: comunica al listener i byte gia' scritti.
 */
public class MultipartEntity extends AbstractHttpEntity {

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final int BLOCCO = 4096;

    /**
     * The current time makes the boundary differ between entities; the constructor puts it in the
     * Content-Type header.
     */
    private final String boundary = "----TrackingOnline" + System.currentTimeMillis();
    private final ByteArrayOutputStream corpo = new ByteArrayOutputStream();
    private final RecoverySystem.ProgressListener listener;
    /**
     * Becomes true once the closing boundary is in the buffer; every part must be added before
     * that.
     */
    private boolean chiuso = false;

    public MultipartEntity(RecoverySystem.ProgressListener listener) {
        this.listener = listener;
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    public void addPart(String name, String fileName, InputStream fin) {
        try {
            scrivi("--" + boundary + "\r\n");
            scrivi("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n");
            // Every part is declared as raw binary, whatever the file holds.
            scrivi("Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n");
            byte[] buf = new byte[BLOCCO];
            int n;
            while ((n = fin.read(buf)) != -1) {
                corpo.write(buf, 0, n);
            }
            scrivi("\r\n");
        } catch (IOException e) {
            // A read error leaves a partial part in the body; the error is only printed.
            e.printStackTrace();
        } finally {
            try {
                // The input stream is closed here in every case, so the entity takes ownership of
                // it.
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void scrivi(String s) throws IOException {
        corpo.write(s.getBytes(ASCII));
    }

    private byte[] bytes() {
        // The flag keeps the closing boundary from being written twice when the length is asked
        // for before writeTo.
        if (!chiuso) {
            try {
                scrivi("--" + boundary + "--\r\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
            chiuso = true;
        }
        return corpo.toByteArray();
    }

    @Override
    public long getContentLength() {
        return bytes().length;
    }

    @Override
    public boolean isRepeatable() {
        // The body is held in memory, so it can be written more than once with the same bytes.
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(bytes());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] dati = bytes();
        int scritti = 0;
        // A 10000-byte body goes out as 4096, 4096 and 1808 bytes, with progress reported as 4096,
        // 8192 and 10000.
        while (scritti < dati.length) {
            int n = Math.min(BLOCCO, dati.length - scritti);
            out.write(dati, scritti, n);
            scritti += n;
            listener.onProgress(scritti);
        }
        out.flush();
    }
}
