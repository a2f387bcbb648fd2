// Replaces the data-access framework's UniqueValueGeneration: marks a generated key column; the generator
// name has the form "Table.COLUMN".
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class UniqueValueGeneration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }
}
