package com.calvodex.servicedesk.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The tests' one helper: the install layout under target/test-home (its own database, servicedesk_test, and the
 * bundled cache server linked to Debian's redis-server), and the program started in Jetty on the project's own
 * web.xml, on a free port.
 */
public class TestServer {
    public static final String TEST_DATABASE = "servicedesk_test";

    private static Server server;
    private static int port;

    /** The project's root: surefire runs the tests in target/test-home/bin, the layout's working directory. */
    public static final File BASEDIR = new File(System.getProperty("basedir", ".")).getAbsoluteFile();

    private static File home;

    /** Lays out target/test-home and resets the test database, once for all tests. */
    public static synchronized File installLayout() throws IOException {
        if (home != null) {
            return home;
        }
        File home = new File(BASEDIR, "target/test-home");
        new File(home, "conf").mkdirs();
        new File(home, "bin").mkdirs();
        new File(home, "logs").mkdirs();
        File redis = new File(home, "redis-8.2.2");
        new File(redis, "src").mkdirs();
        Files.copy(new File(BASEDIR, "redis-8.2.2/redis.conf").toPath(), new File(redis, "redis.conf").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Path server = new File(redis, "src/redis-server").toPath();
        if (!Files.exists(server, LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(server, Paths.get("/usr/bin/redis-server"));
        }
        Properties params = new Properties();
        try (InputStream in = Files.newInputStream(new File(BASEDIR, "conf/database_params.conf").toPath())) {
            params.load(in);
        }
        params.setProperty("url", "jdbc:postgresql://localhost:5432/" + TEST_DATABASE);
        try (OutputStream out = new FileOutputStream(new File(home, "conf/database_params.conf"))) {
            params.store(out, "test database");
        }
        // a fresh test database for each run: the program creates its tables and seed rows on first use
        try (Connection connection = DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"),
                params.getProperty("password")); Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA public CASCADE");
            statement.execute("CREATE SCHEMA public");
        } catch (SQLException e) {
            throw new IOException("The test database " + TEST_DATABASE + " could not be reset", e);
        }
        System.setProperty("server.home", home.getPath());
        System.setProperty("server.dir", home.getPath());
        TestServer.home = home;
        return home;
    }

    /** Starts the web application once for all tests; extra servlets stand behind the filters as probes. */
    public static synchronized int start(Map<String, HttpServlet> probes) throws Exception {
        if (server == null) {
            installLayout();
            server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            WebAppContext context = new WebAppContext();
            context.setContextPath("/");
            context.setResourceBase(new File(BASEDIR, "src/main/webapp").getPath());
            context.setDescriptor(new File(BASEDIR, "src/main/webapp/WEB-INF/web.xml").getPath());
            context.setParentLoaderPriority(true);
            for (Map.Entry<String, HttpServlet> probe : probes.entrySet()) {
                context.addServlet(new ServletHolder(probe.getValue()), probe.getKey());
            }
            server.setHandler(context);
            server.start();
            port = connector.getLocalPort();
        }
        return port;
    }

    public static HttpURLConnection request(String method, String path, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    public static String body(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
