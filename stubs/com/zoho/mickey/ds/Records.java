// Replaces the query entry of the maker's in-memory record store: runs a SelectQuery and hands its rows
// back as Records (column label -> value, as the driver reads it).
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class Records {

    private Records() {
    }

    public static TypedQuery query(Query query) {
        return new TypedQuery(query);
    }

    /** A query to be read as records. */
    public static final class TypedQuery {
        private final Query query;

        TypedQuery(Query query) {
            this.query = query;
        }

        public TypedQuery type(Record.Type type) {
            return this;
        }

        private List<Record> fetch() {
            List<Record> out = new ArrayList<>();
            try (Connection c = RelationalAPI.getInstance().getConnection();
                    DataSet ds = RelationalAPI.getInstance().executeQuery(query, c)) {
                int n = ds.getColumnCount();
                while (ds.next()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) {
                        m.put(ds.getColumnName(i), ds.getValue(i));
                    }
                    out.add(new Record(m));
                }
            } catch (SQLException | com.adventnet.ds.query.QueryConstructionException e) {
                throw new IllegalStateException("Record query failed: " + e.getMessage(), e);
            }
            return out;
        }

        /** The records (read when called). */
        public Stream<Record> stream() {
            return fetch().stream();
        }

        /** Hands all records to the consumer as one set. */
        public void forAll(Consumer<List<Record>> consumer) {
            consumer.accept(fetch());
        }
    }
}
