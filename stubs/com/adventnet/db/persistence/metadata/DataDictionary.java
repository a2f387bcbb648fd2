// Replaces the data-access framework's DataDictionary: a set of table definitions. Here a dictionary is
// read from the project's plain DDL (the schema file's format: one CREATE TABLE per table, one column
// per line, PRIMARY KEY / UNIQUE / FOREIGN KEY lines, BIGSERIAL for generated keys) and written back as
// CREATE TABLE statements, either in the code's spelling or as PostgreSQL names.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.adapter.SQLGenerator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataDictionary {

    private static final Pattern CREATE = Pattern.compile(
            "(?is)^CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\"?(\\w+)\"?\\s*\\((.*)\\)\\s*$");
    private static final Pattern COLUMN = Pattern.compile(
            "(?is)^\"?(\\w+)\"?\\s+(DOUBLE\\s+PRECISION|CHARACTER\\s+VARYING|TIMESTAMP\\s+WITHOUT\\s+TIME\\s+ZONE|\\w+)"
            + "(?:\\s*\\(\\s*(\\d+)\\s*(?:,\\s*\\d+\\s*)?\\))?(.*)$");
    private static final Pattern DEFAULT = Pattern.compile(
            "(?is)\\bDEFAULT\\s+('(?:[^']|'')*'|-?[\\w.]+(?:\\s*\\([^)]*\\))?)");
    private static final Pattern FK = Pattern.compile(
            "(?is)^FOREIGN\\s+KEY\\s*\\(([^)]*)\\)\\s*REFERENCES\\s+\"?(\\w+)\"?\\s*\\(([^)]*)\\)(.*)$");
    private static final Pattern REFERENCES = Pattern.compile(
            "(?is)\\bREFERENCES\\s+\"?(\\w+)\"?\\s*\\(([^)]*)\\)(.*)$");
    private static final Pattern ON_DELETE = Pattern.compile("(?is)ON\\s+DELETE\\s+(CASCADE|SET\\s+NULL|RESTRICT|NO\\s+ACTION)");

    private final List<TableDefinition> tableDefinitions = new ArrayList<>();
    private final List<String> otherStatements = new ArrayList<>();

    public List<TableDefinition> getTableDefinitions() {
        return tableDefinitions;
    }

    /** Statements of the text that are not CREATE TABLE (e.g. CREATE INDEX), to be run as written. */
    public List<String> getOtherStatements() {
        return otherStatements;
    }

    public static DataDictionary parse(String ddl) {
        DataDictionary dd = new DataDictionary();
        for (String stmt : splitStatements(ddl)) {
            Matcher m = CREATE.matcher(stmt);
            if (m.matches()) {
                dd.tableDefinitions.add(parseTable(m.group(1), m.group(2)));
            } else {
                dd.otherStatements.add(stmt);
            }
        }
        return dd;
    }

    /** Splits SQL text on semicolons outside quotes and drops "--" comments. */
    public static List<String> splitStatements(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuote = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!inQuote && c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
                cur.append('\n');
                continue;
            }
            if (c == '\'') {
                inQuote = !inQuote;
            }
            if (c == ';' && !inQuote) {
                if (cur.toString().trim().length() > 0) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    private static List<String> splitTopLevel(String body) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean inQuote = false;
        StringBuilder cur = new StringBuilder();
        for (char c : body.toCharArray()) {
            if (c == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote && c == '(') {
                depth++;
            } else if (!inQuote && c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0 && !inQuote) {
                parts.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            parts.add(cur.toString().trim());
        }
        return parts;
    }

    private static List<String> names(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) {
            if (s.trim().length() > 0) {
                out.add(s.trim().replace("\"", ""));
            }
        }
        return out;
    }

    private static TableDefinition parseTable(String tableName, String body) {
        TableDefinition td = new TableDefinition(tableName);
        List<String> pk = new ArrayList<>();
        for (String part : splitTopLevel(body)) {
            String constraintName = null;
            Matcher cm = Pattern.compile("(?is)^CONSTRAINT\\s+\"?(\\w+)\"?\\s+(.*)$").matcher(part);
            if (cm.matches()) {
                constraintName = cm.group(1);
                part = cm.group(2).trim();
            }
            String upper = part.toUpperCase();
            if (upper.startsWith("PRIMARY KEY")) {
                pk.addAll(names(part.substring(part.indexOf('(') + 1, part.lastIndexOf(')'))));
                if (constraintName != null) {
                    td.getPrimaryKey().setName(constraintName);
                }
            } else if (upper.startsWith("UNIQUE")) {
                UniqueKeyDefinition uk = new UniqueKeyDefinition();
                uk.setName(constraintName != null ? constraintName : tableName + "_UK" + (td.getUniqueKeys().size() + 1));
                uk.getColumns().addAll(names(part.substring(part.indexOf('(') + 1, part.lastIndexOf(')'))));
                td.getUniqueKeys().add(uk);
            } else if (upper.startsWith("FOREIGN KEY")) {
                Matcher fm = FK.matcher(part);
                if (fm.matches()) {
                    addFk(td, constraintName, names(fm.group(1)), fm.group(2), names(fm.group(3)), fm.group(4));
                }
            } else if (upper.startsWith("CHECK")) {
                continue;
            } else {
                Matcher m = COLUMN.matcher(part);
                if (!m.matches()) {
                    throw new IllegalArgumentException("Cannot read column of " + tableName + ": " + part);
                }
                ColumnDefinition cd = new ColumnDefinition();
                cd.setColumnName(m.group(1));
                String sqlType = m.group(2).toUpperCase().replaceAll("\\s+", " ");
                cd.setDataType(dataType(sqlType));
                cd.setMaxLength(m.group(3) != null ? Integer.parseInt(m.group(3)) : -1);
                String rest = m.group(4);
                String restUpper = rest.toUpperCase();
                cd.setNullable(!restUpper.contains("NOT NULL") && !restUpper.contains("PRIMARY KEY"));
                Matcher dm = DEFAULT.matcher(rest);
                if (dm.find()) {
                    cd.setDefaultValue(dm.group(1));
                }
                if (sqlType.equals("BIGSERIAL") || sqlType.equals("SERIAL")) {
                    cd.setUniqueValueGeneration(new UniqueValueGeneration(tableName + "." + cd.getColumnName()));
                    cd.setNullable(false);
                }
                td.addColumnDefinition(cd);
                if (restUpper.contains("PRIMARY KEY")) {
                    pk.add(cd.getColumnName());
                }
                if (restUpper.matches("(?s).*\\bUNIQUE\\b.*")) {
                    UniqueKeyDefinition uk = new UniqueKeyDefinition();
                    uk.setName(tableName + "_UK" + (td.getUniqueKeys().size() + 1));
                    uk.getColumns().add(cd.getColumnName());
                    td.getUniqueKeys().add(uk);
                }
                Matcher rm = REFERENCES.matcher(rest);
                if (rm.find()) {
                    List<String> local = new ArrayList<>();
                    local.add(cd.getColumnName());
                    addFk(td, null, local, rm.group(1), names(rm.group(2)), rm.group(3));
                }
            }
        }
        for (String col : pk) {
            ColumnDefinition cd = td.getColumnDefinitionByName(col);
            td.getPrimaryKey().getColumnList().add(cd != null ? cd.getColumnName() : col);
            if (cd != null) {
                cd.setKey(true);
                cd.setNullable(false);
            }
        }
        return td;
    }

    private static void addFk(TableDefinition td, String name, List<String> local, String master, List<String> ref, String rest) {
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(name != null ? name : td.getTableName() + "_FK" + (td.getForeignKeyList().size() + 1));
        fk.setSlaveTableName(td.getTableName());
        fk.setMasterTableName(master);
        for (String c : local) {
            ColumnDefinition cd = td.getColumnDefinitionByName(c);
            fk.childColumnNames().add(cd != null ? cd.getColumnName() : c);
        }
        fk.parentColumnNames().addAll(ref);
        Matcher om = ON_DELETE.matcher(rest == null ? "" : rest);
        if (om.find()) {
            fk.setOnDelete(om.group(1).toUpperCase().replaceAll("\\s+", " "));
        }
        td.getForeignKeyList().add(fk);
    }

    static String dataType(String sqlType) {
        switch (sqlType) {
            case "BIGSERIAL": case "BIGINT": case "INT8":
                return "BIGINT";
            case "SERIAL": case "INTEGER": case "INT": case "INT4": case "SMALLINT":
                return "INTEGER";
            case "BOOLEAN": case "BOOL":
                return "BOOLEAN";
            case "DATE":
                return "DATE";
            case "TIMESTAMP": case "TIMESTAMP WITHOUT TIME ZONE":
                return "DATETIME";
            case "DOUBLE PRECISION": case "REAL": case "FLOAT": case "DOUBLE":
                return "DOUBLE";
            case "NUMERIC": case "DECIMAL":
                return "DECIMAL";
            default:
                return "CHAR";
        }
    }

    static String sqlType(ColumnDefinition cd) {
        boolean generated = cd.getUniqueValueGeneration() != null;
        String type = cd.getDataType() == null ? "CHAR" : cd.getDataType().toUpperCase();
        switch (type) {
            case "BIGINT":
                return generated ? "BIGSERIAL" : "BIGINT";
            case "INTEGER": case "INT": case "TINYINT":
                return generated ? "SERIAL" : "INTEGER";
            case "BOOLEAN":
                return "BOOLEAN";
            case "DATE":
                return "DATE";
            case "DATETIME": case "TIMESTAMP":
                return "TIMESTAMP";
            case "DOUBLE": case "FLOAT":
                return "DOUBLE PRECISION";
            case "DECIMAL":
                return "NUMERIC";
            default:
                return cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "TEXT";
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS text for a definition. With forPostgres the names are lower-cased and
     * quoted where needed; otherwise they keep the code's spelling (the schema file's format). Foreign
     * keys to tables outside {@code knownTables} (when given) are left out.
     */
    public static String toCreateSQL(TableDefinition td, boolean forPostgres, Collection<String> knownTables) {
        UnaryOperator<String> n = forPostgres ? SQLGenerator::name : s -> s;
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(n.apply(td.getTableName())).append(" (\n");
        List<String> lines = new ArrayList<>();
        for (ColumnDefinition cd : td.getColumnList()) {
            StringBuilder l = new StringBuilder("    ").append(n.apply(cd.getColumnName())).append(' ').append(sqlType(cd));
            if (!cd.isNullable() && cd.getUniqueValueGeneration() == null) {
                l.append(" NOT NULL");
            }
            if (cd.getDefaultValue() != null && cd.getUniqueValueGeneration() == null) {
                l.append(" DEFAULT ").append(cd.getDefaultValue());
            }
            lines.add(l.toString());
        }
        if (!td.getPrimaryKey().getColumnList().isEmpty()) {
            lines.add("    PRIMARY KEY (" + join(td.getPrimaryKey().getColumnList(), n) + ")");
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            lines.add("    UNIQUE (" + join(uk.getColumns(), n) + ")");
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            if (knownTables != null && !containsIgnoreCase(knownTables, fk.getMasterTableName())) {
                continue;
            }
            lines.add("    " + (fk.getName() != null ? "CONSTRAINT " + n.apply(fk.getName()) + " " : "")
                    + "FOREIGN KEY (" + join(fk.getFkColumns(), n) + ") REFERENCES " + n.apply(fk.getMasterTableName())
                    + " (" + join(fk.getFkRefColumns(), n) + ")" + (fk.getOnDelete() != null ? " ON DELETE " + fk.getOnDelete() : ""));
        }
        sb.append(String.join(",\n", lines)).append("\n)");
        return sb.toString();
    }

    static boolean containsIgnoreCase(Collection<String> names, String name) {
        for (String s : names) {
            if (s.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String join(List<String> names, UnaryOperator<String> n) {
        List<String> out = new ArrayList<>();
        for (String s : names) {
            out.add(n.apply(s));
        }
        return String.join(", ", out);
    }

    /** The column line of an ALTER TABLE ... ADD COLUMN, PostgreSQL names. */
    public static String columnSQL(ColumnDefinition cd) {
        StringBuilder l = new StringBuilder(SQLGenerator.name(cd.getColumnName())).append(' ').append(sqlType(cd));
        if (!cd.isNullable() && cd.getDefaultValue() != null) {
            l.append(" NOT NULL");
        }
        if (cd.getDefaultValue() != null) {
            l.append(" DEFAULT ").append(cd.getDefaultValue());
        }
        return l.toString();
    }
}
