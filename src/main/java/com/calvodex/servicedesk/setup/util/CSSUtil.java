/*
 * Builds a stylesheet from a CSS template by replacing "@key" placeholders with values from a JSON
 * object. It writes the result to a per-helpdesk file under the root directory's custom/style
 * folder and records a UI timestamp and the font family in global config. It also reads theme and
 * font settings from the GlobalPersonalize table through a cached DataObject, falling back to
 * fixed defaults when a row or field is absent. A user's personal font choice, when set, overrides
 * the admin's.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CSSUtil {

    /**
     * Static and reassigned on every getInstance call, so all callers share the most recently
     * resolved object.
     */
    private static CSSUtil util = null;

    private static Logger logger = Logger.getLogger(CSSUtil.class.getName());

    public static final String UI_PERSONALIZE_CACHE = "UI_PERSONALIZE_CACHE";

    public static final ArrayList<String> UI_PERSONALIZE_KEYS = new ArrayList();

    static {
        UI_PERSONALIZE_KEYS.add("theme_settings");
        UI_PERSONALIZE_KEYS.add("organize_tab");
        UI_PERSONALIZE_KEYS.add("browser_title");
    }

    /**
     * Prefers an implementation registered with ServiceDeskUtil under "CSSUTIL" and otherwise
     * builds a plain CSSUtil. If the lookup throws, the exception is only logged and the previous
     * value of util is returned, which is null on a first call.
     */
    public static CSSUtil getInstance() {
        try {
            ServiceDeskUtil.getInstance();
            util = (CSSUtil) ServiceDeskUtil.getUtilClassInstance("CSSUTIL", null);
            if(util == null){
                util = new CSSUtil();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting Css Util Instance");
        }
        return util;
    }

    /**
     * Steps run in order: read template, substitute, write file, update config. Any exception
     * yields {"success":false} instead of propagating. A colors object without "font_family" fails
     * at the second config call, after the file and timestamp are already written.
     */
    public String applyCustomizedCssSettings(JSONObject colors) throws Exception {
        JSONObject result = new JSONObject();

        try {
            String templateCss = getCssFromTemplate();
            templateCss = replaceTemplateValues(templateCss, colors);
            writeCssFile(templateCss, colors);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("timestamp", "UI", "" + System.currentTimeMillis());
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("font-family", "rta", colors.getString("font_family"));
            result.put("success", true);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("success", false);
        }
        return result.toString();

    }

    private String replaceTemplateValues(String templateCss, JSONObject colors) throws Exception {
        Iterator iter = colors.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            // Non-string values are turned into text, so 12 becomes "12" and true becomes "true".
            String value = colors.get(key).toString();
            templateCss = templateCss.replace("@" + key, value);
        }

        return templateCss;
    }

    private void writeCssFile(String userCss, JSONObject colors) throws Exception {
        String user_css_name = getUserCSSName(colors);
        File cssFile = new File(user_css_name);
        // The FileOutputStream truncates an existing file, so each call replaces the whole
        // stylesheet. The custom/style directory must already exist for createNewFile to succeed.
        cssFile.createNewFile();
        FileOutputStream stream = new FileOutputStream(cssFile);
        OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
        try {
            writer.write(userCss);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while writing to Custom properties file");
            ex.printStackTrace();
            throw ex;
        } finally {
            // Closing the writer first flushes its buffered characters into the stream before the
            // stream itself is closed.
            writer.close();
            stream.close();
        }

    }

    /**
     * base_path already ends with a separator and another is appended, so a root of "/opt/sd"
     * gives "/opt/sd//custom/style/user_styles.css". A non-default helpdesk 5 gives
     * "user_styles_5.css", while the default helpdesk or no helpdesk in the thread keeps the
     * shared name.
     */
    protected String getUserCSSName(JSONObject colors) {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String user_css_name = custom_path + "user_styles.css";
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        if (helpdeskID != null && !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)) {
            user_css_name = custom_path + "user_styles_" + helpdeskID + ".css";
        }

        return user_css_name;
    }

    /**
     * readLine strips line terminators, so the template lines are joined with no newlines between
     * them. A missing template throws from the FileInputStream constructor, outside the try, and
     * the caller turns that into a failure result.
     */
    private String getCssFromTemplate() throws Exception {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String template_file_name = custom_path + "user_styles_template.css";
        File template_file = new File(template_file_name);
        FileInputStream templateStream = new FileInputStream(template_file);
        StringBuilder templateContent = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(templateStream, "UTF-8"));
            for (String lineText = reader.readLine(); lineText != null; lineText = reader.readLine()) {
                templateContent.append(lineText);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while parsing user_styles_template.css {0}", ex.getMessage());
            throw ex;
        }finally {
            templateStream.close();
        }
        return templateContent.toString();
    }

    /**
     * Defaults to allowing user customization when there is no theme_settings row or flag.
     */
    public boolean getUserAllowedCustomizeTheme(){
        JSONObject data = getUICustomization("theme_settings");
        if(data != null && data.has("allow_user_customization")){
            return data.getBoolean("allow_user_customization");
        }
        return true;
    }

    /**
     * Defaults to "Blue" when no css_type is stored.
     */
    public String getThemeType(){
        JSONObject data = getUICustomization("theme_settings");
        if(data != null && data.has("css_type")){
            return data.getString("css_type");
        }
        return "Blue";
    }

    /**
     * "font_family" may be a nested object whose "style" holds the value, or a plain string. Any
     * missing piece falls back to "Roboto, Arial".
     */
    public String getAdminSetFontFamily(){
        JSONObject data = getUICustomization("theme_settings");
        if(data != null && data.has("font_family")){
            if(data.get("font_family") instanceof JSONObject){
                JSONObject data_font_family = new JSONObject(data.get("font_family").toString());
                if(data_font_family != null && data_font_family.has("style")){
                    return data_font_family.getString("style");
                }else{
                    return "Roboto, Arial";
                }
            }else{
                return data.getString("font_family");
            }
        }else{
            return "Roboto, Arial";
        }
    }

    /**
     * A non-empty user "userTheme"/"fontFamily" value wins. A lookup failure keeps the admin font.
     */
    public String getFontFamily(){
        String fontFamily = getAdminSetFontFamily();
        try{
            String userFontFamily = PersonalizationUtil.getInstance().getUserPersonalization("userTheme", "fontFamily");
            if(userFontFamily != null && !userFontFamily.equals("")){
                fontFamily = userFontFamily;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return fontFamily;
    }

    /**
     * Finds the row by KEY in the cached table and parses its DATA as JSON. It returns null for a
     * missing row and for any failure, including unparsable DATA or a null cache result.
     */
    public JSONObject getUICustomization(String key){
        try{
            DataObject dObj = getGlobalPersonalizeCache();
            Criteria criteria = new Criteria(Column.getColumn("GlobalPersonalize","KEY"),key,QueryConstants.EQUAL);
            Row row = dObj.getRow("GlobalPersonalize",criteria);
            if(row==null){
                return null;
            }
            String data= row.getString("DATA");
            return new JSONObject(data);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Loads every GlobalPersonalize row once and caches it under "GLOBAL_PERSONALIZE", registered
     * against that table name. If the query fails, nothing is cached and null is returned.
     */
    public static DataObject getGlobalPersonalizeCache() {

        DataObject dObj = null;
        dObj = (DataObject) CacheUtil.getFromCache("GLOBAL_PERSONALIZE");

        try {
            if (dObj == null) {
                SelectQuery query = new SelectQueryImpl(new Table("GlobalPersonalize"));
                query.addSelectColumn(new Column("GlobalPersonalize", "ID"));
                query.addSelectColumn(new Column("GlobalPersonalize", "KEY"));
                query.addSelectColumn(new Column("GlobalPersonalize", "DATA"));

                dObj = DataAccessUtil.getInstance().get(query);

                ArrayList tables = new ArrayList();
                tables.add("GlobalPersonalize");
                CacheUtil.addToCache("GLOBAL_PERSONALIZE", dObj, tables);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dObj;
    }
}
