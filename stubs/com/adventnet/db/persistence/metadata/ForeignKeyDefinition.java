// Replaces the data-access framework's ForeignKeyDefinition: FK of the slave (child) table's columns to
// the master (parent) table's columns, in the same order. Both naming families callers use are served.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String slaveTableName;
    private String masterTableName;
    private ArrayList<String> fkColumns = new ArrayList<>();
    private ArrayList<String> fkRefColumns = new ArrayList<>();
    private String onDelete;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public String childTableName() {
        return slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String parentTableName() {
        return masterTableName;
    }

    public List<String> getFkColumns() {
        return fkColumns;
    }

    public ArrayList<String> childColumnNames() {
        return fkColumns;
    }

    public List<String> getFkRefColumns() {
        return fkRefColumns;
    }

    public ArrayList<String> parentColumnNames() {
        return fkRefColumns;
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        List<ForeignKeyColumnDefinition> list = new ArrayList<>();
        for (int i = 0; i < fkColumns.size(); i++) {
            list.add(new ForeignKeyColumnDefinition(fkColumns.get(i), fkRefColumns.get(i)));
        }
        return list;
    }

    /** ON DELETE action (CASCADE, SET NULL) or null. */
    public String getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(String onDelete) {
        this.onDelete = onDelete;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ForeignKeyDefinition clone() {
        try {
            ForeignKeyDefinition f = (ForeignKeyDefinition) super.clone();
            f.fkColumns = (ArrayList<String>) fkColumns.clone();
            f.fkRefColumns = (ArrayList<String>) fkRefColumns.clone();
            return f;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + ": " + slaveTableName + fkColumns + " -> " + masterTableName + fkRefColumns;
    }
}
