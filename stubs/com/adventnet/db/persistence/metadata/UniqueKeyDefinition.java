// Replaces the data-access framework's UniqueKeyDefinition: a named UNIQUE column group.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private final List<String> columns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getColumns() {
        return columns;
    }
}
