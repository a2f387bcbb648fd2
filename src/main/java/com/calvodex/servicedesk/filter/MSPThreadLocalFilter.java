package com.calvodex.servicedesk.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

/**
 * Puts the request being served into MSPThreadLocal under "15", where CSRFDetectionUtil looks for it
 * when the persistence layer shows it a write, and takes it out again when the request is done.
 */
public class MSPThreadLocalFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        MSPThreadLocal.get().put("15", request);
        try {
            chain.doFilter(request, response);
        } finally {
            MSPThreadLocal.get().remove("15");
        }
    }
}
