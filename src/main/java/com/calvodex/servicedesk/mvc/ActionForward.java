package com.calvodex.servicedesk.mvc;

/**
 * Where an action sends the browser next: a path inside the application (or a full URL), reached
 * by a client redirect when redirect is true, else by a server-side forward.
 */
public class ActionForward {

    private String name;
    private String path;
    private boolean redirect;

    public ActionForward(String path, boolean redirect) {
        this(null, path, redirect);
    }

    public ActionForward(String name, String path, boolean redirect) {
        this.name = name;
        this.path = path;
        this.redirect = redirect;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean getRedirect() {
        return redirect;
    }
}
