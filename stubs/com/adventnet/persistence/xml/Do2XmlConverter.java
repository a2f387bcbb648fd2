// Replaces the data-access framework's DataObject-to-XML writer for configuration files (the format of
// Xml2DoConverter). Values that a UVH map names ("Table:COLUMN:value" -> pattern), directly or through a
// foreign key, are written as their pattern.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Do2XmlConverter {

    private Do2XmlConverter() {
    }

    public static void transform(DataObject dataObject, String path, boolean writeNulls) throws DataAccessException {
        transform(dataObject, path, writeNulls, new HashMap<String, String>(), false);
    }

    public static void transform(DataObject dataObject, String path, boolean writeNulls, Map<String, String> uvhMap,
            boolean flag) throws DataAccessException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("data");
            doc.appendChild(root);
            for (String table : dataObject.getTableNames()) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
                for (Iterator<Row> it = dataObject.getRows(table); it.hasNext();) {
                    Row r = it.next();
                    Element e = doc.createElement(r.getOriginalTableName());
                    for (String col : r.getColumns()) {
                        Object v = r.get(col);
                        if (v == null && !writeNulls) {
                            continue;
                        }
                        String text = v == null ? "" : v.toString();
                        String pattern = uvhMap == null || v == null ? null : uvhMap.get(r.getOriginalTableName() + ":" + col + ":" + v);
                        if (pattern == null && uvhMap != null && v != null && td != null) {
                            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                                int i = fk.getFkColumns().indexOf(col);
                                if (i >= 0) {
                                    TableDefinition master = MetaDataUtil.getTableDefinitionByName(fk.getMasterTableName());
                                    String m = master == null ? fk.getMasterTableName() : master.getTableName();
                                    pattern = uvhMap.get(m + ":" + fk.getFkRefColumns().get(i) + ":" + v);
                                }
                            }
                        }
                        e.setAttribute(col, pattern != null ? pattern : text);
                    }
                    root.appendChild(e);
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(new File(path)));
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Cannot write configuration XML " + path + ": " + e.getMessage(), e);
        }
    }

    /** "Table:COLUMN:generated value" -> pattern recorded for the configuration file. */
    public static Map<String, String> getUVHMap(Long fileId) throws DataAccessException {
        Map<String, String> out = new HashMap<>();
        DataObject d = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), fileId, QueryConstants.EQUAL));
        for (Iterator<Row> it = d.getRows("UVHValues"); it.hasNext();) {
            Row r = it.next();
            out.put(r.get("TABLE_NAME") + ":" + r.get("COLUMN_NAME") + ":" + r.get("GENVALUES"), r.getString("PATTERN"));
        }
        return out;
    }
}
