package com.calvodex.servicedesk.mailutils.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * With application access (client credentials) there is no signed-in user, so Graph answers
 * nothing under /me. When a user context (a mailbox address) is set, this interceptor rewrites
 * the /me path segment of each request to /users/{address}; without one requests pass unchanged.
 */
public class GraphInterceptor implements Interceptor {

    private final String userContext;

    private GraphInterceptor(String userContext) {
        this.userContext = userContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (userContext == null || userContext.trim().isEmpty()) {
            return chain.proceed(request);
        }
        HttpUrl url = request.url();
        List<String> segments = url.pathSegments();
        int meIndex = segments.indexOf("me");
        if (meIndex < 0) {
            return chain.proceed(request);
        }
        List<String> newSegments = new ArrayList<>(segments);
        newSegments.set(meIndex, "users");
        newSegments.add(meIndex + 1, userContext.trim());
        HttpUrl.Builder urlBuilder = url.newBuilder();
        for (int i = segments.size() - 1; i >= 0; i--) {
            urlBuilder.removePathSegment(i);
        }
        for (String segment : newSegments) {
            urlBuilder.addPathSegment(segment);
        }
        return chain.proceed(request.newBuilder().url(urlBuilder.build()).build());
    }

    public static class Builder {

        private String userContext;

        public Builder withUserContext(String userContext) {
            this.userContext = userContext;
            return this;
        }

        public GraphInterceptor build() {
            return new GraphInterceptor(userContext);
        }
    }
}
