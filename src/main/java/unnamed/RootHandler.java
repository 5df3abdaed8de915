package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;

import org.json.JSONArray;

/**
 * The development server's outermost handler. It keeps the debug console lines for each IDE client,
 * which fetches (and clears) its lines with GET "/console"; it sends "/" to rootPath when one is set, and
 * takes basePath off the front of request paths before the wrapped handlers see them.
 */
public class RootHandler extends HandlerWrapper {
    public String rootPath;
    public String basePath;
    /** Pending console lines by client address; a client is known from its first "/console" request. */
    public final Map<String, List<String>> consoles = new HashMap<>();

    public void setHandlers(HandlerCollection handlers) {
        setHandler(handlers);
    }

    /**
     * Adds a console line for one client (by address), or for every known client when client is null;
     * each client keeps only its last max lines (all of them when max is negative).
     */
    public synchronized void append(String msg, String client, int max) {
        for (Map.Entry<String, List<String>> entry : consoles.entrySet()) {
            if (client == null || client.equals(entry.getKey())) {
                List<String> lines = entry.getValue();
                lines.add(msg);
                while (max >= 0 && lines.size() > max) {
                    lines.remove(0);
                }
            }
        }
    }

    /** Returns the client's pending lines and empties its list. */
    public synchronized List<String> takeLines(String client) {
        List<String> lines = consoles.put(client, new ArrayList<String>());
        return lines != null ? lines : new ArrayList<String>();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        if (target.equals("/console")) {
            baseRequest.setHandled(true);
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setContentType("application/json");
            response.setCharacterEncoding("utf-8");
            response.getWriter().print(new JSONArray(takeLines(request.getRemoteAddr())).toString());
            return;
        }
        if (target.equals("/") && rootPath != null) {
            baseRequest.setHandled(true);
            response.sendRedirect(rootPath);
            return;
        }
        String prefix = basePath != null && basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        if (prefix != null && !prefix.isEmpty() && (target.equals(prefix) || target.startsWith(prefix + "/"))) {
            target = target.length() == prefix.length() ? "/" : target.substring(prefix.length());
            baseRequest.setPathInfo(target);
        }
        super.handle(target, baseRequest, request, response);
    }
}
