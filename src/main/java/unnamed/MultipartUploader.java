/*
 * Builds a multipart/form-data POST step by step. The constructor opens the connection and its
 * output stream, each addFile writes one part, and finish writes the closing boundary and reads
 * the reply. Header text goes through writer, while file bytes go straight to out, so each must be
 * flushed before the other writes to keep the body in order. Call addFile any number of times,
 * then finish once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Posts files to a URL as a multipart/form-data request and returns the server's reply. */
public class MultipartUploader {
    public static final String LINE = "\r\n";
    /**
     * Every part is separated by this marker. The millisecond time only makes a clash with file
     * content unlikely.
     */
    public final String boundary = "----Upload" + System.currentTimeMillis();
    public final String charset;
    public final HttpURLConnection connection;
    public final OutputStream out;
    public final Writer writer;

    /** Opens the connection; the request body is written as the parts are added. */
    public MultipartUploader(String url, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream commits the request settings, so they must all be set before
        // this point.
        out = connection.getOutputStream();
        writer = new OutputStreamWriter(out, charset);
    }

    public void addFile(String fieldName, File file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        writer.append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(file.getName()).append('"').append(LINE)
                .append("Content-Type: ").append(type != null ? type : "application/octet-stream").append(LINE)
                .append("Content-Transfer-Encoding: binary").append(LINE).append(LINE);
        // The buffered header text must reach out before the raw file bytes, or the content would
        // land ahead of its header.
        writer.flush();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        out.flush();
        // The line break ends the part's content before the next boundary.
        writer.append(LINE).flush();
    }

    /** Ends the request and returns the reply body; an HTTP error status throws an IOException. */
    public String finish() throws IOException {
        // The final boundary ends with "--". Closing the writer also closes out, which completes
        // the body.
        writer.append("--").append(boundary).append("--").append(LINE).close();
        try {
            int status = connection.getResponseCode();
            // A status of 400 or above gives the error stream, and that stream can be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // A 404, for example, throws with the server's reply text. The finally block still
            // disconnects.
            if (status >= 400) {
                throw new IOException("Server returned HTTP " + status + ": " + body.toString(charset));
            }
            return body.toString(charset);
        } finally {
            connection.disconnect();
        }
    }
}
