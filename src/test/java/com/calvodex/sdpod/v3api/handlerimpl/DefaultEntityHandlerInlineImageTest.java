/*
 * Checks that an image embedded as a data URL in a solution's HTML description is turned into a
 * media file when the solution is added or edited. The stored description must then point at an
 * image URL that is served over HTTP. Requests go through the shared V3Client. storedMedia parses
 * the media id out of a description and cross-checks the database rows and the file on disk. image
 * performs a raw GET and leaves the response's content type and disposition in two fields for the
 * caller to inspect.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import com.calvodex.servicedesk.testutil.TestServer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An image embedded in an HTML field (solution description) becomes a media file on add and edit over HTTP. */
public class DefaultEntityHandlerInlineImageTest {
    /**
     * Fixed bytes that every stored file and every served image must equal byte for byte.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
    }

    /**
     * Wraps the text in a paragraph, followed by an img tag whose src is a data URL carrying IMAGE
     * in Base64.
     */
    private static String html(String text) {
        return "<p>" + text + "</p><img alt=\"x\" src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(IMAGE) + "\">";
    }

    /** The media id of the URL the description points at, after checking the stored file and the media rows. */
    private static long storedMedia(String description, long solutionId) throws Exception {
        // The description must reference this record's images path and keep no data: URL. The id
        // is read from just after the prefix up to the next double quote; for example,
        // src="/api/v3/solutions/7/images/42" gives 42. The query then requires a media row for
        // the solution module flagged as entity-associated, exactly one solutionimages link, and a
        // file under server.home/custom/customimages whose bytes equal IMAGE.
        String prefix = "src=\"/api/v3/solutions/" + solutionId + "/images/";
        assertTrue(description.contains(prefix) && !description.contains("data:"), description);
        int start = description.indexOf(prefix) + prefix.length();
        long mediaId = Long.parseLong(description.substring(start, description.indexOf('"', start)));
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT f.name, m.module, m.is_entity_associated, (SELECT COUNT(*) FROM solutionimages s WHERE s.mediaid = m.mediaid AND s.solutionid = "
                        + solutionId + ") FROM mediadetails m JOIN fileinfo f ON f.fileid = m.fileid WHERE m.mediaid = " + mediaId)) {
            assertTrue(rs.next());
            assertEquals("solution", rs.getString(2));
            assertTrue(rs.getBoolean(3));
            assertEquals(1, rs.getLong(4));
            File file = new File(System.getProperty("server.home"), "custom/customimages/" + rs.getString(1));
            assertArrayEquals(IMAGE, Files.readAllBytes(file.toPath()));
        }
        return mediaId;
    }

    /**
     * Content-Type and Content-Disposition of the most recent image call; each call overwrites
     * both.
     */
    private String contentType;
    private String disposition;

    /** The bytes a GET of the path answers (with the technician's key, or none). */
    private byte[] image(String path, boolean withKey) throws Exception {
        // With withKey false, no headers are sent at all, so access must come from a key in the
        // path's query string. Any status other than 200 fails the test before the body is read.
        java.net.HttpURLConnection connection = TestServer.request("GET", "/api/v3" + path, withKey
                ? java.util.Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", "test-technician-key") : java.util.Map.of());
        assertEquals(200, connection.getResponseCode());
        contentType = connection.getContentType();
        disposition = connection.getHeaderField("Content-Disposition");
        return connection.getInputStream().readAllBytes();
    }

    @Test
    void inlineImagesByTokenAndPortalLogosAnswerTheImage() throws Exception {
        long id = api.call("POST", "/solutions", new JSONObject().put("solution",
                new JSONObject().put("title", "Token image").put("description", html("Token"))).toString()).getJSONObject("solution").getLong("id");
        // Reads the single media id linked to the newly added solution.
        long mediaId = V3Client.count("SELECT mediaid FROM solutionimages WHERE solutionid = " + id);
        image("/solutions/" + id + "/images/" + mediaId, true);
        // The stored file name is the text between the first and last double quote of
        // Content-Disposition; for example, filename="a.png" gives a.png.
        String name = disposition.substring(disposition.indexOf('"') + 1, disposition.lastIndexOf('"'));
        // A token for this solution record, passed as key on a GET by file name without headers,
        // must return the same bytes.
        String token = com.calvodex.servicedesk.v3api.utils.InlineImageUtil.getInstance().getImageToken("solution", id, null);
        assertArrayEquals(IMAGE, image("/solutions/_images/" + name + "?key=" + token, false));

        // Upserts on helpdeskid, so helpdesk 1 points at this media whether or not a logo row
        // already exists.
        V3Client.sql("INSERT INTO helpdesklogo (helpdeskid, mediaid) VALUES (1, " + mediaId + ") ON CONFLICT (helpdeskid) DO UPDATE SET mediaid = " + mediaId);
        assertArrayEquals(IMAGE, image("/portals/1/images/" + mediaId, true));
        // the logo URL MDHSettings.getPortalLogoPath gives a caller without a user: its key stands for the session
        assertArrayEquals(IMAGE, image("/portals/1/images/" + mediaId + "?key=" + com.calvodex.servicedesk.v3api.utils.InlineImageUtil.getInstance().getImageToken("portal", 1L, null), false));
    }

    @Test
    void embeddedImagesBecomeMediaOnAddAndEdit() throws Exception {
        JSONObject added = api.call("POST", "/solutions", new JSONObject().put("solution",
                new JSONObject().put("title", "Printer setup 26000").put("description", html("Steps"))).toString());
        assertEquals(201, api.status, api.text);
        long id = added.getJSONObject("solution").getLong("id");
        // the stored record points at the media, and the media URL answers the media record
        JSONObject solution = api.call("GET", "/solutions/" + id, null).getJSONObject("solution");
        long mediaId = storedMedia(solution.getString("description"), id);
        assertEquals(mediaId, solution.getJSONArray("images").getJSONObject(0).getLong("id"));
        assertArrayEquals(IMAGE, image("/solutions/" + id + "/images/" + mediaId, true));
        assertEquals("image/png", contentType);
        // The same media id under another entity's path must answer 404, so the image is reachable
        // only through the record it belongs to.
        api.call("GET", "/sections/1/images/" + mediaId, null);
        assertEquals(404, api.status);

        // an edit stores a new embedded image; plain content stays as it is
        api.call("PUT", "/solutions/" + id, new JSONObject().put("solution", new JSONObject().put("description", html("More steps"))).toString());
        assertEquals(200, api.status, api.text);
        String description = api.call("GET", "/solutions/" + id, null).getJSONObject("solution").getString("description");
        // A description carrying a new data URL must produce a fresh media id rather than reuse
        // the first one; storedMedia re-checks the file and link rows for it.
        assertTrue(storedMedia(description, id) != mediaId);
        api.call("PUT", "/solutions/" + id, new JSONObject().put("solution", new JSONObject().put("description", "<p>Plain</p>")).toString());
        // A description with no embedded image is stored and returned unchanged.
        assertEquals("<p>Plain</p>", api.call("GET", "/solutions/" + id, null).getJSONObject("solution").getString("description"));
    }
}
