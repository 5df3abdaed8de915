// Stand-in for jetty-servlet's ServletHolder (the jetty-servlet module is not on the class path).
package unnamed;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/** A servlet class with its init parameters; the servlet is made and initialised on first use. */
public class ServletBinding {
    public final Class<? extends Servlet> servletClass;
    public final Map<String, String> initParams = new HashMap<>();
    public Servlet servlet;

    public ServletBinding(Class<? extends Servlet> servletClass) {
        this.servletClass = servletClass;
    }

    public synchronized Servlet getServlet(final ServletContext context) throws ServletException {
        if (servlet == null) {
            Servlet made;
            try {
                made = servletClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            }
            made.init(new ServletConfig() {
                @Override
                public String getServletName() {
                    return servletClass.getName();
                }

                @Override
                public ServletContext getServletContext() {
                    return context;
                }

                @Override
                public String getInitParameter(String name) {
                    return initParams.get(name);
                }

                @Override
                public Enumeration<String> getInitParameterNames() {
                    return Collections.enumeration(initParams.keySet());
                }
            });
            servlet = made;
        }
        return servlet;
    }
}
