package com.calvodex.servicedesk.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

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
    /** The tests' own database; -Dtest.database names another (a second checkout running tests at the same time). */
    public static final String TEST_DATABASE = System.getProperty("test.database", "servicedesk_test");

    private static Server server;
    private static WebAppContext context;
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
        // a fresh layout for each run, as on a clean checkout; bin/ itself stays: it is the tests' working directory
        Path bin = new File(home, "bin").toPath();
        if (home.exists()) {
            try (Stream<Path> files = Files.walk(home.toPath())) {
                for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    if (!file.equals(home.toPath()) && !file.equals(bin)) {
                        Files.delete(file);
                    }
                }
            }
        }
        Path conf = new File(BASEDIR, "conf").toPath();
        // the shipped settings (conf/) and product tour content (custom/ProductTour)
        for (String shipped : new String[]{"conf", "custom/ProductTour"})
        try (Stream<Path> files = Files.walk(new File(BASEDIR, shipped).toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = new File(home, shipped).toPath().resolve(new File(BASEDIR, shipped).toPath().relativize(file));
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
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
        try (InputStream in = Files.newInputStream(conf.resolve("database_params.conf"))) {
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
            context = new WebAppContext();
            context.setContextPath("/");
            context.setResourceBase(new File(BASEDIR, "src/main/webapp").getPath());
            context.setDescriptor(new File(BASEDIR, "src/main/webapp/WEB-INF/web.xml").getPath());
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
            port = connector.getLocalPort();
            // the program's shutdown (the listener stops the cache server it started) when the tests end
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    server.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        }
        for (Map.Entry<String, HttpServlet> probe : probes.entrySet()) {
            context.getServletHandler().addServletWithMapping(new ServletHolder(probe.getValue()), probe.getKey());
        }
        return port;
    }

    /** A JDBC connection to the test database, for setting up a test's data as an administrator would. */
    public static Connection connection() throws IOException, SQLException {
        Properties params = new Properties();
        try (InputStream in = Files.newInputStream(new File(installLayout(), "conf/database_params.conf").toPath())) {
            params.load(in);
        }
        return DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"));
    }

    /**
     * A technician of the default help desk with an API key, as an administrator would set one up; returns the key.
     * The program keeps the key's SHA-256 in TechnicianKeyDefinition.
     */
    public static synchronized String technicianKey() throws Exception {
        String key = "test-technician-key";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder hash = new StringBuilder();
        for (byte b : digest) {
            hash.append(String.format("%02x", b));
        }
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO aaauser (user_id, first_name) VALUES (100, 'Tech One') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO sduser (userid, status, typeid) VALUES (100, 'ACTIVE', 2) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (100, 'techone', '-', 100) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO techniciankeydefinition (techniciankey, login_id) VALUES ('" + hash + "', 100) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO portalusers (id, userid, helpdeskid, status) VALUES (100, 100, 1, 'ACTIVE') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (100, 100, 1) ON CONFLICT DO NOTHING");
        }
        return key;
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
