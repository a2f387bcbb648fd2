package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Attachments of records, served by the v3 API, and the temporary files made while serving them.
 */
public class AttachmentAPIUtil {

    /**
     * The path of an attachment's download: "/api/v3/<module path>/attachments/<id>/_download". A GET of it with a
     * "key" parameter is authorised by the key, without a signed-in session.
     */
    public static final Pattern ATTACHMENT_URL_PATTERN = Pattern.compile("/api/v3/[a-z0-9_/]+/attachments/[0-9]+/_download");

    private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

    private AttachmentAPIUtil() {
    }

    public static AttachmentAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The file the user uploaded as that attachment and that waits to be used (TempAttachments, for example an
     * import file); FileNotFoundException when there is no such upload of the user or its file is gone.
     */
    public File getUploadedTmpFile(Long attachmentId, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("TempAttachments", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("TempAttachments", "OWNERID"), userId, QueryConstants.EQUAL));
        Row upload = DataAccessUtil.getInstance().get("TempAttachments", criteria).getRow("TempAttachments");
        File file = upload == null ? null : new File(upload.getString("FILEPATH"));
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("No uploaded file " + attachmentId);
        }
        return file;
    }

    /**
     * Of the attachment ids, those the user uploaded for the entity (TempAttachments.ENTITY, for example
     * "user_import"). The last flag (attachments of records rather than uploads) is not used by the uploads.
     */
    public ArrayList<Long> checkAttachmentCriteria(ArrayList<Long> attachmentIds, Long userId, String entity, boolean isRecordAttachment) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("TempAttachments", "ATTACHMENTID"), attachmentIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("TempAttachments", "OWNERID"), userId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("TempAttachments", "ENTITY"), entity, QueryConstants.EQUAL));
        ArrayList<Long> allowed = new ArrayList<>();
        Iterator<?> rows = DataAccessUtil.getInstance().get("TempAttachments", criteria).getRows("TempAttachments");
        while (rows.hasNext()) {
            allowed.add(((Row) rows.next()).getLong("ATTACHMENTID"));
        }
        return allowed;
    }

    /**
     * Deletes a temporary (decrypted) file. True when it was a plain file and is gone; false for a folder, which
     * deleteUnzippedFile removes.
     */
    public static boolean deleteTmpFile(File file) throws IOException {
        if (!file.isFile()) {
            return false;
        }
        return Files.deleteIfExists(file.toPath());
    }

    /**
     * Deletes a folder into which an archive was unzipped, with everything in it.
     */
    public static void deleteUnzippedFile(File folder) throws IOException {
        if (!folder.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * How many uploaded files a user may hold that are not yet attached to a record, when the attachment field
     * sets no limit.
     */
    public static long getUnassociatedFileTupleLimit() {
        return 50;
    }

    /**
     * Moves the content of an HTML field marked "save as attachment" (e.g. a long description) to a file when a
     * record is written: the content of the field's column in the DataObject goes to
     * fileAttachments/<portal>/<entity>/<id range>/<id>/<field>_<time>.html under the attachment folder, kept as a
     * TempAttachments row (ENTITY "<entity>_<field>"), whose id the field's attachment column takes; the caller writes
     * the DataObject. Nothing is moved when there is no content, or when an update leaves the content (oldValue) as
     * it was.
     */
    public void moveContentToFile(com.calvodex.sdpod.v3api.entity.Entity entity, com.calvodex.sdpod.v3api.entity.Field field, String oldValue,
            com.adventnet.persistence.DataObject dobj, com.calvodex.sdpod.v3api.EntityOperation operation) throws Exception {
        Row row = dobj.getRow(field.getTableName());
        Object content = row == null ? null : row.get(field.getColumnName());
        if (content == null || (operation == com.calvodex.sdpod.v3api.EntityOperation.UPDATE && content.equals(oldValue)
                && row.get(field.getAttachmetColumnName()) != null)) {
            return;
        }
        com.calvodex.sdpod.v3api.entity.Field idField = entity.getIdentifierField();
        Long id = (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
        File folder = new File(com.adventnet.servicedesk.kbase.util.AttachmentUtil.getInstance().getRecordAttachmentFolder(entity.getName(), id));
        folder.mkdirs();
        File file = new File(folder, field.getName() + "_" + System.currentTimeMillis() + ".html");
        Files.write(file.toPath(), content.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Row upload = new Row("TempAttachments");
        upload.set("FILENAME", file.getName());
        upload.set("FILEPATH", file.getPath());
        upload.set("ENTITY", entity.getName() + "_" + field.getName());
        upload.set("OWNERID", com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId());
        upload.set("ADDEDTIME", System.currentTimeMillis());
        com.adventnet.persistence.DataObject uploadDO = DataAccessUtil.getInstance().constructDataObject();
        uploadDO.addRow(upload);
        DataAccessUtil.getInstance().add(uploadDO);
        row.set(field.getAttachmetColumnName(), uploadDO.getFirstValue("TempAttachments", "ATTACHMENTID"));
        dobj.updateRow(row);
    }

    /**
     * Whether the content file of a "save as attachment" field (its TempAttachments id) is there; true when the
     * field has none.
     */
    public boolean hasContentFile(Object attachmentId) throws Exception {
        if (attachmentId == null) {
            return true;
        }
        Row upload = DataAccessUtil.getInstance().get("TempAttachments",
                new Criteria(Column.getColumn("TempAttachments", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)).getRow("TempAttachments");
        return upload != null && new File(upload.getString("FILEPATH")).isFile();
    }

    /**
     * Deletes the uploaded files (TempAttachments rows and their files) of the deleted record's HTML fields.
     */
    public void deleteHTMLAttachment(java.util.List<Long> attachmentIds) throws Exception {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("TempAttachments", "ATTACHMENTID"), attachmentIds.toArray(), QueryConstants.IN);
        Iterator<?> rows = DataAccessUtil.getInstance().get("TempAttachments", criteria).getRows("TempAttachments");
        while (rows.hasNext()) {
            String path = ((Row) rows.next()).getString("FILEPATH");
            if (path != null) {
                deleteTmpFile(new File(path));
            }
        }
        DataAccessUtil.getInstance().delete(criteria);
    }
}
