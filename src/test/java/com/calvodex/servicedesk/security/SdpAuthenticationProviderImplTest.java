/*
 * Exercises API authentication two ways: over real HTTP against the Jetty server that TestServer
 * boots once, and directly on a provider instance built with a proxied request. The class setup
 * has to run first, because the keyed call expects technician 100 and its hashed key to be in the
 * test database already. The HTTP test checks status codes and the JSON error body. The second
 * test checks which address is reported as the caller.
 */
package com.calvodex.servicedesk.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calvodex.servicedesk.testutil.TestServer;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** API authentication, as the security filter (web.xml, security settings) asks the provider, over real HTTP. */
public class SdpAuthenticationProviderImplTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        // Stores the SHA-256 of "test-technician-key" for technician 100, which the 200 case below
        // depends on; its inserts skip conflicts, so other classes can call it again.
        TestServer.technicianKey();
    }

    @Test
    void apiCallsNeedAKeyExceptKeyedDownloads() throws Exception {
        HttpURLConnection anonymous = TestServer.request("GET", "/api/v3/sections", Collections.emptyMap());
        assertEquals(401, anonymous.getResponseCode());
        // The error detail sits in response_status.messages[0], whose status_code is expected to
        // repeat the HTTP 401.
        JSONObject message = new JSONObject(TestServer.body(anonymous)).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(401, message.getInt("status_code"));

        assertEquals(200, TestServer.request("GET", "/api/v3/sections", Map.of("TECHNICIAN_KEY", "test-technician-key")).getResponseCode());
        // The same header with an unknown value still gets 401, so the value is checked and not
        // merely its presence.
        assertEquals(401, TestServer.request("GET", "/api/v3/sections", Map.of("TECHNICIAN_KEY", "wrong-key")).getResponseCode());

        // a download URL with its token key passes authentication (the servlet then decides)
        String download = "/api/v3/requests/5/attachments/6/_download";
        assertEquals(401, TestServer.request("GET", download, Collections.emptyMap()).getResponseCode());
        // Only "not 401" is asserted, because what the download servlet then answers for an
        // unknown token is not an authentication matter.
        assertNotEquals(401, TestServer.request("GET", download + "?key=sometoken", Collections.emptyMap()).getResponseCode());
    }

    /**
     * getRemoteAddr returns the peer and getHeader("X-Forwarded-For") returns the header; every
     * other method returns null, which would throw for a primitive return type.
     */
    private static HttpServletRequest forwarded(String peer, String forwardedFor) {
        return (HttpServletRequest) Proxy.newProxyInstance(SdpAuthenticationProviderImplTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? peer
                        : "getHeader".equals(method.getName()) && "X-Forwarded-For".equals(args[0]) ? forwardedFor : null);
    }

    @Test
    void onlyAProxyOnThisMachineNamesTheCaller() {
        SdpAuthenticationProviderImpl provider = new SdpAuthenticationProviderImpl();
        assertEquals("10.9.8.7", provider.getRemoteAddr(forwarded("127.0.0.1", "10.9.8.7, 10.0.0.1"), "127.0.0.1"));
        // From a non-loopback peer the header is ignored and the peer's own address comes back.
        assertEquals("192.0.2.5", provider.getRemoteAddr(forwarded("192.0.2.5", "10.9.8.7"), "192.0.2.5"));
    }
}
