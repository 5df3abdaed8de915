/*
 * Handles file uploads over HTTP. doPost turns on multipart parsing for the request, builds the
 * target folder from the init parameter and the request parameters, and refuses any path
 * containing "..". It then copies each part that carries a filename into that folder and answers
 * with a small JSON status giving the count. fileName reads the name from each part's
 * Content-Disposition header, which decides which parts count as files.
 */
package unnamed;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IOIOScript;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Request;

/**
 * Saves the files of a multipart/form-data POST into the folder named by the "dir" parameter: under the
 * apps folder "/sdcard/appName" (plus the "devpath" parameter) for the IDE (init parameter IsIDE=yes),
 * otherwise under the running app's folder.
 */
public class UploadServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setContentType("text/plain");
        // Jetty parses multipart bodies only when this attribute is set, so it must come before
        // getParts; parts are buffered under the system temp folder.
        request.setAttribute(Request.__MULTIPART_CONFIG_ELEMENT,
                new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        Iterable<Part> parts = request.getParts();
        String dir = request.getParameter("dir");
        String devPath = request.getParameter("devpath");
        // Example: appName A, devpath /x and dir img give /sdcard/A/x/img. Without dir, the path
        // ends in a bare slash.
        String base = "yes".equals(getInitParameter("IsIDE"))
                ? "/sdcard/" + IOIOScript.appName + (ChromeClient.ignoreDevPath || devPath == null ? "" : devPath)
                : IOIOScript.appPath;
        String path = base + "/" + (dir != null ? dir : "");
        // Any ".." in the joined path, even inside a name such as a..b, refuses the whole upload
        // before any file is written.
        if (path.contains("..")) {
            response.getWriter().println("{\"status\":\"access denied\"}");
            return;
        }
        int count = 0;
        for (Part part : parts) {
            String name = fileName(part.getHeader("Content-Disposition"));
            if (name == null) {
                continue;
            }
            // getName keeps only the last segment of the client's name, so C:\tmp\a.txt (turned
            // into C:/tmp/a.txt by fileName) is saved as a.txt in the target folder.
            File target = new File(ScriptUtils.resolvePath(path, ""), new File(name).getName());
            target.getParentFile().mkdirs();
            try (InputStream in = part.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Removes the part's buffered temporary data once it has been copied.
            part.delete();
            count++;
        }
        response.getWriter().println("{\"status\":\"ok\", \"files\":" + count + "}");
    }

    /** The filename of a part's Content-Disposition header, or null for a plain form field. */
    public static String fileName(String disposition) {
        int at = disposition != null ? disposition.indexOf("filename=") : -1;
        if (at < 0) {
            return null;
        }
        // 9 is the length of "filename=". A quoted value ends at its closing quote, so filename="a
        // b.txt" gives a b.txt; an unquoted value ends at the next ';'.
        String name = disposition.substring(at + 9).trim();
        if (name.startsWith("\"")) {
            name = name.substring(1, name.indexOf('"', 1));
        } else if (name.contains(";")) {
            name = name.substring(0, name.indexOf(';'));
        }
        // An empty name is treated as a plain field.
        return name.isEmpty() ? null : name.replace('\\', '/');
    }
}
