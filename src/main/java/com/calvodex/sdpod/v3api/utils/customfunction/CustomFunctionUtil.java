package com.calvodex.sdpod.v3api.utils.customfunction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Custom functions (scripts an administrator attaches to custom operations of a module), stored in table
 * CustomFunction. The script engine that runs them is not part of this installation, so a run reports failure.
 */
public class CustomFunctionUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomFunctionUtil.class.getName());

    private CustomFunctionUtil() {
    }

    /**
     * The custom function as JSON: id, name, is_active. 4007 when there is no such function.
     */
    public static JSONObject getCustomFunctionByID(Long functionId) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("CustomFunction",
                new Criteria(Column.getColumn("CustomFunction", "FUNCTION_ID"), functionId, QueryConstants.EQUAL));
        Row row = dobj.getRow("CustomFunction");
        if (row == null) {
            throw new SDPAPIException(4007);
        }
        return new JSONObject().put("id", row.get("FUNCTION_ID")).put("name", row.get("NAME"))
                .put("is_active", Boolean.TRUE.equals(row.get("IS_ACTIVE")));
    }

    /**
     * Runs the custom function with the arguments (e.g. "customModuleObj": the record as a JSON string) and gives
     * {"result": "success"|"failure", "errorMessage": ...}. No script engine is present here: always "failure".
     */
    public static JSONObject executeScript(Long functionId, JSONObject arguments) {
        LOGGER.log(Level.WARNING, "Custom function {0} not run: no script engine is available", functionId);
        return new JSONObject().put("result", "failure").put("errorMessage", "Custom function scripts cannot be run on this server");
    }
}
