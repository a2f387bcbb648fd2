package com.calvodex.externalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bundled cache server started and stopped as the program's start and shutdown hooks call it, on a port
 * of this test's own (GlobalConfig RedisCache/REDIS_PORT) so that other runs on the seeded port don't interfere.
 */
public class ExternalCacheServerStartUpTest {

    private static final String CATEGORY = "RedisCache";
    private static File home;
    private static String savedPort;
    private static String savedPassword;

    @BeforeAll
    static void setUp() throws Exception {
        home = TestServer.installLayout();
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        savedPort = config.getGlobalConfigValue("REDIS_PORT", CATEGORY);
        savedPassword = config.getGlobalConfigValue("REDIS_PASSWORD", CATEGORY);
    }

    @AfterAll
    static void tearDown() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        config.updateGlobalConfigValue("REDIS_PORT", CATEGORY, savedPort);
        config.updateGlobalConfigValue("REDIS_PASSWORD", CATEGORY, savedPassword);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends Redis inline commands and returns the given number of answer lines, each ended by ';'. */
    private static String send(int port, int lines, String... commands) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            for (String command : commands) {
                out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder answers = new StringBuilder();
            for (int i = 0; i < lines; i++) {
                answers.append(in.readLine()).append(';');
            }
            return answers.toString();
        }
    }

    @Test
    void startsAndStopsTheBundledCacheServer() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        int port = freePort();
        config.updateGlobalConfigValue("REDIS_PORT", CATEGORY, String.valueOf(port));
        try {
            assertTrue(ExternalCacheServerStartUp.startRedisServer());
            String password = config.getGlobalConfigValue("REDIS_PASSWORD", CATEGORY);
            assertNotNull(password);
            assertEquals(36, password.length());
            // the generated conf with the password is gone once the server is up
            assertFalse(new File(home, "redis-8.2.2/redis_conf.conf").exists());
            assertFalse(new File(home, "redis-8.2.2/tempredis_conf.conf").exists());
            // the server asks for the fresh password and knows it
            assertTrue(send(port, 1, "PING").startsWith("-NOAUTH"));
            // maxmemory is the seeded REDIS_MAX_MEMORY (64 MB) in bytes
            assertEquals("+OK;+PONG;*2;$9;maxmemory;$8;67108864;",
                    send(port, 7, "AUTH " + password, "PING", "CONFIG GET maxmemory"));
        } finally {
            assertTrue(ExternalCacheServerStartUp.stopRedisServer());
        }
        Thread.sleep(500);
        assertThrows(IOException.class, () -> send(port, 1, "PING"));
    }

    @Test
    void leavesAPortOfAnotherProgramAlone() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        try (ServerSocket other = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            config.updateGlobalConfigValue("REDIS_PORT", CATEGORY, String.valueOf(other.getLocalPort()));
            config.updateGlobalConfigValue("REDIS_PASSWORD", CATEGORY, "before");
            // the port is held by something that is not our cache server: no server, no new password
            ExternalCacheServerStartUp.startRedisServer();
            assertEquals("before", config.getGlobalConfigValue("REDIS_PASSWORD", CATEGORY));
        }
        // a missing START_REDIS_SERVER setting is a failed start
        config.deleteGlobalconfigRow("START_REDIS_SERVER", CATEGORY);
        try {
            assertFalse(ExternalCacheServerStartUp.startRedisServer());
        } finally {
            config.addOrUpdateGlobalConfig("START_REDIS_SERVER", CATEGORY, "true");
        }
    }
}
