/*
 * Each servlet instance is bound to one action class. Init creates a single instance of that
 * class, and every request to the servlet shares it. For each request, service looks up the named
 * method by reflection and invokes it with a fresh mapping and a null form. It then redirects or
 * forwards as the returned ActionForward says.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the action URLs (*.do) of one action class (init parameter "action"): the request parameter "method" names the
 * dispatch method, called as method(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse); the browser
 * then goes where the returned ActionForward points (a redirect or a forward; nothing more when it is null).
 */
public class ActionServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ActionServlet.class.getName());

    private Object action;

    @Override
    public void init() throws ServletException {
        try {
            action = Class.forName(getInitParameter("action")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException("The action class " + getInitParameter("action") + " could not be loaded", e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Method method;
        try {
            // A missing "method" parameter becomes the name "null". getMethod finds only public
            // methods, inherited ones included, and any mismatch gives a 404.
            method = action.getClass().getMethod(String.valueOf(request.getParameter("method")), ActionMapping.class, ActionForm.class,
                    HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ActionForward forward;
        try {
            // The mapping is built from the servlet path alone and holds no forwards, so the
            // action's findForward calls return null.
            forward = (ActionForward) method.invoke(action, new ActionMapping(request.getServletPath()), null, request, response);
        } catch (InvocationTargetException e) {
            // The action's own exception is unwrapped so that the log and the ServletException
            // show it, not the reflection wrapper.
            LOGGER.log(Level.SEVERE, "The action " + method.getName() + " failed", e.getCause());
            throw new ServletException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
        // A committed response, for example one the action already redirected, cannot be forwarded
        // or redirected again.
        if (forward == null || response.isCommitted()) {
            return;
        }
        if (forward.getRedirect()) {
            String path = forward.getPath();
            // A path such as "/Home.do" under context "/sd" becomes "/sd/Home.do"; full URLs and
            // relative paths pass unchanged.
            response.sendRedirect(path.startsWith("/") ? request.getContextPath() + path : path);
        } else {
            request.getRequestDispatcher(forward.getPath()).forward(request, response);
        }
    }
}
