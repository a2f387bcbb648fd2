// Replaces the data-access framework's XML-to-DataObject reader for configuration files. The format here:
// a root element holding one element per row, named by its table, with the columns as attributes. A
// generated key column whose value is not a number holds a pattern (a name for the generated value):
// every column carrying the same pattern gets the same key (from the known pattern values when given,
// else one generated at add time), and with addUVHRows each pattern is also recorded as a UVHValues row.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * All four transform overloads hand an InputSource to read, which rejects DOCTYPE declarations,
 * turns any parse failure into a DataAccessException, and then copies each attribute of the root's
 * child elements, in document order, into a Row of that element's table. For a BIGINT or INTEGER
 * column with a non-numeric value, the pattern is looked up first in patternValues and then among
 * keys already set in this document. Failing both, it takes the row's own column value when the
 * column has unique value generation (remembering it for UVHValues), or else the first primary-key
 * column of a fresh Row. getPatternVsValue reads back the UVHValues rows of one FILEID as a
 * pattern-to-value map.
 */
public final class Xml2DoConverter {

    private Xml2DoConverter() {
    }

    public static DataObject transform(String path) throws DataAccessException {
        return read(new InputSource(new File(path).toURI().toString()), false, null);
    }

    public static DataObject transform(URL url, boolean addUVHRows) throws DataAccessException {
        return read(new InputSource(url.toString()), addUVHRows, null);
    }

    public static DataObject transform(URL url, boolean addUVHRows, Map patternValues) throws DataAccessException {
        return read(new InputSource(url.toString()), addUVHRows, patternValues);
    }

    public static DataObject transform(InputSource source, URL url, boolean addUVHRows, Map patternValues) throws DataAccessException {
        return read(source, addUVHRows, patternValues);
    }

    private static boolean isNumber(String s) {
        return s.matches("-?\\d+");
    }

    private static DataObject read(InputSource source, boolean addUVHRows, Map patternValues) throws DataAccessException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(source);
        } catch (Exception e) {
            throw new DataAccessException("Cannot read configuration XML: " + e.getMessage(), e);
        }
        DataObject d = new WritableDataObject();
        Map<String, Object> generated = new HashMap<>();
        Map<String, String[]> uvh = new LinkedHashMap<>();
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            Row row = new Row(e.getTagName());
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(e.getTagName());
            NamedNodeMap attrs = e.getAttributes();
            for (int k = 0; k < attrs.getLength(); k++) {
                String col = attrs.item(k).getNodeName();
                String value = attrs.item(k).getNodeValue();
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col);
                boolean numeric = cd != null && ("BIGINT".equals(cd.getDataType()) || "INTEGER".equals(cd.getDataType()));
                if (numeric && !isNumber(value)) {
                    Object key = patternValues != null ? patternValues.get(value) : null;
                    if (key == null) {
                        key = generated.get(value);
                    }
                    if (key == null && cd.getUniqueValueGeneration() != null) {
                        key = row.get(col);
                        uvh.put(value, new String[] {td.getTableName(), cd.getColumnName()});
                    }
                    if (key == null) {
                        key = new Row(td.getTableName()).get(td.getPrimaryKey().getColumnList().get(0));
                    }
                    generated.put(value, key);
                    row.set(col, key);
                } else {
                    row.set(col, value);
                }
            }
            d.addRow(row);
        }
        if (addUVHRows && MetaDataUtil.getTableDefinitionByName("UVHValues") != null) {
            for (Map.Entry<String, String[]> u : uvh.entrySet()) {
                Row r = new Row("UVHValues");
                r.set("TABLE_NAME", u.getValue()[0]);
                r.set("COLUMN_NAME", u.getValue()[1]);
                r.set("GENVALUES", generated.get(u.getKey()));
                r.set("PATTERN", u.getKey());
                d.addRow(r);
            }
        }
        return d;
    }

    /** Pattern -> generated value recorded for the configuration file. */
    public static Map<String, Object> getPatternVsValue(Long fileId) throws DataAccessException {
        Map<String, Object> out = new HashMap<>();
        DataObject d = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), fileId, QueryConstants.EQUAL));
        for (Iterator<Row> it = d.getRows("UVHValues"); it.hasNext();) {
            Row r = it.next();
            out.put(r.getString("PATTERN"), r.get("GENVALUES"));
        }
        return out;
    }
}
