// Replaces the data-access framework's ForeignKeyColumnDefinition: one local -> referenced column pair.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import org.json.JSONObject;

public class ForeignKeyColumnDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String localColumnName;
    private final String referencedColumnName;

    public ForeignKeyColumnDefinition(String localColumnName, String referencedColumnName) {
        this.localColumnName = localColumnName;
        this.referencedColumnName = referencedColumnName;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("localcolumnname", localColumnName);
        json.put("referencedcolumnname", referencedColumnName);
        return json;
    }
}
