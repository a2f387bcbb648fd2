// Replaces the data-access framework's QueryUtil: a SelectQuery stored as one row of table SelectQuery
// (QUERYID generated, QUERYOBJ = the serialized query, Base64) and read back by its id.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public final class QueryUtil {

    private QueryUtil() {
    }

    /** Adds the query's row to the DataObject (written by the caller's add) and returns it. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws DataAccessException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(query);
        } catch (IOException e) {
            throw new DataAccessException("Cannot store query: " + e.getMessage(), e);
        }
        Row row = new Row("SelectQuery");
        row.set("QUERYOBJ", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        dataObject.addRow(row);
        return row;
    }

    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
        DataObject d = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
        Row row = d.getFirstRow("SelectQuery");
        if (row == null) {
            throw new DataAccessException("No stored query " + queryId);
        }
        byte[] data = Base64.getDecoder().decode(row.getString("QUERYOBJ"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (SelectQuery) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new DataAccessException("Cannot read stored query " + queryId + ": " + e.getMessage(), e);
        }
    }
}
