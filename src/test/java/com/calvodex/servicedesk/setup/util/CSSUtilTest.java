/*
 * Checks CSSUtil's theme handling against the files and database of the test install layout. The
 * first test writes user_styles.css from the template in custom/style, then moves that template
 * aside to get the failure result. The second test reads theme settings from the defaults, then
 * from a stored GlobalPersonalize row, then from a UserPersonalize row for the thread's user. Rows
 * added here stay in the database for the whole run, so the default values asserted first only
 * hold before this test's own inserts.
 */
package com.calvodex.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Theme CSS and theme reads (CSSUtil), on the layout's files and database. */
public class CSSUtilTest {

    /**
     * The layout's custom/style folder, which holds both the template and the generated
     * stylesheet.
     */
    private static File style;

    @BeforeAll
    static void layout() throws Exception {
        TestServer.start(java.util.Collections.emptyMap());
        style = new File(TestServer.installLayout(), "custom/style");
    }

    /**
     * Inserts one row through the program's persistence layer. Values alternate column name and
     * value, so ("KEY", "theme_settings", "DATA", json) sets two columns; an odd-length list fails
     * on values[i + 1].
     */
    private static void add(String table, Object... values) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    @Test
    void themeCssIsWrittenFromTheShippedTemplate() throws Exception {
        JSONObject colors = new JSONObject().put("font_family", "Verdana");

        String result = CSSUtil.getInstance().applyCustomizedCssSettings(colors);

        assertTrue(new JSONObject(result).getBoolean("success"));
        String css = Files.readString(new File(style, "user_styles.css").toPath(), StandardCharsets.UTF_8);
        // The output must contain the font line and no '@' anywhere; the CSS text itself is passed
        // as the failure message.
        assertTrue(css.contains("font-family: Verdana;") && !css.contains("@"), css);
        // The chosen font is also expected as the global config value font-family in the rta
        // category.
        assertEquals("Verdana", GlobalConfigUtil.getInstance().getGlobalConfigValue("font-family", "rta", null));

        // no template: the result says so
        File template = new File(style, "user_styles_template.css");
        File aside = new File(style, "template.aside");
        // Moving the template aside rather than deleting it lets the finally block restore it, so
        // later tests still find it.
        Files.move(template.toPath(), aside.toPath());
        try {
            assertFalse(new JSONObject(CSSUtil.getInstance().applyCustomizedCssSettings(colors)).getBoolean("success"));
        } finally {
            Files.move(aside.toPath(), template.toPath());
        }
    }

    @Test
    void themeSettingsAreReadWithDefaultsAndTheUsersFont() throws Exception {
        CSSUtil util = CSSUtil.getInstance();
        assertEquals("Blue", util.getThemeType());
        assertTrue(util.getUserAllowedCustomizeTheme());
        assertEquals("Roboto, Arial", util.getAdminSetFontFamily());

        add("GlobalPersonalize", "KEY", "theme_settings", "DATA",
                "{\"css_type\":\"Green\",\"allow_user_customization\":false,\"font_family\":{\"style\":\"Tahoma\"}}");
        assertEquals("Green", util.getThemeType());
        assertFalse(util.getUserAllowedCustomizeTheme());
        assertEquals("Tahoma", util.getFontFamily());

        add("UserPersonalize", "USERID", 7L, "KEY", "userTheme", "DATA", "{\"fontFamily\":\"Georgia\"}");
        // Without a user on the thread, getFontFamily gives the admin's Tahoma. With user 7 set,
        // that user's own fontFamily, Georgia, wins. The finally block clears the user for later
        // tests on this thread.
        MDHThreadLocal.setUserId(7L);
        try {
            assertEquals("Georgia", util.getFontFamily());
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }
}
