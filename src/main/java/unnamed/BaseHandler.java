package unnamed;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet of the development server: GET requests go to process, POST requests to handle. */
public abstract class BaseHandler extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response);
    }

    public abstract void process(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public abstract void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
