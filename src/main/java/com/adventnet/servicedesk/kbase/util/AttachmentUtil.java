package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Attachment file helpers: the Content-disposition value of a download and a fresh temporary folder.
 */
public class AttachmentUtil {

    private static AttachmentUtil instance = null;

    public static synchronized AttachmentUtil getInstance() {
        if (instance == null) {
            instance = new AttachmentUtil();
        }
        return instance;
    }

    /**
     * The Content-disposition value for the file: "inline" for a preview, else "attachment", with the name
     * in plain ASCII (quotes and line breaks dropped) and, for other browsers than old Internet Explorer,
     * also as UTF-8 (RFC 5987).
     */
    public String getFileName(String fileName, String userAgent, boolean isPreview) {
        String disposition = isPreview ? "inline" : "attachment";
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"))) {
            return disposition + "; filename=\"" + encoded + "\"";
        }
        String plain = fileName.replaceAll("[\"\\r\\n]", "").replaceAll("[^\\x20-\\x7E]", "_");
        return disposition + "; filename=\"" + plain + "\"; filename*=UTF-8''" + encoded;
    }

    /**
     * A new, not yet created folder under the system temporary folder, unique for each call.
     */
    public String getUniqueAttachmentTempDirectory() {
        return System.getProperty("java.io.tmpdir") + File.separator + "sdp_attachments" + File.separator + UUID.randomUUID();
    }

    /**
     * The folder of the files of the entity's record: fileAttachments/<portal>/<entity>/<id range>/<id> under the
     * attachment folder (the server home when the attachment folder is absent).
     */
    public String getRecordAttachmentFolder(String entityName, Long id) {
        String home = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getAttachmentPath();
        if (!new File(home).exists()) {
            home = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getServerHomeDir();
        }
        return home + File.separator + "fileAttachments" + File.separator + com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getPortalBasedPath()
                + entityName + File.separator + getFolderNameForID(id) + File.separator + id;
    }

    /**
     * The folder that groups the files of records by id range: records 0-999 in "0", 1000-1999 in "1000", ...
     */
    public String getFolderNameForID(Long id) {
        return String.valueOf((id / 1000) * 1000);
    }

    /**
     * How many files the user uploaded for the entity (TempAttachments, ENTITY the entity's name) that wait to be
     * attached to a record.
     */
    public long countUnassociatedAttachments(Long userId, com.calvodex.sdpod.v3api.entity.Entity entity,
            com.calvodex.sdpod.v3api.handler.NavigationInfo navigationInfo) throws Exception {
        com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("TempAttachments", "OWNERID"), userId, com.adventnet.ds.query.QueryConstants.EQUAL)
                .and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("TempAttachments", "ENTITY"), entity.getName(),
                        com.adventnet.ds.query.QueryConstants.EQUAL));
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("TempAttachments", criteria).size("TempAttachments");
    }

    /**
     * Uploads files (the multipart parts of the request, transient value "files") for the entity (convenience
     * operation "upload"). With a record id (an update of the record) each file is stored under the attachment
     * folder (fileAttachments/<portal>/<entity>/<id range>/<id>) as a row of Attachment for the record, whose
     * has_attachments is then set; otherwise (for a record being added) it waits in a fresh temporary folder as
     * a TempAttachments row of the user. Answers the stored files {id, name, size, content_type}; 4012 when the
     * request carries no file.
     */
    public com.calvodex.sdpod.v3api.APIResult handleAttachments(com.calvodex.sdpod.v3api.APIRequest apiRequest,
            com.calvodex.sdpod.v3api.entity.Entity entity) throws com.calvodex.sdpod.v3api.SDPAPIException {
        java.util.List<javax.servlet.http.Part> files = (java.util.List<javax.servlet.http.Part>) apiRequest.getTransientValue("files");
        if (files == null || files.isEmpty()) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException(4012, "input_file");
        }
        Long recordId = apiRequest.inputData.getEntityId();
        try {
            String folder = recordId != null ? getRecordAttachmentFolder(entity.getName(), recordId) : getUniqueAttachmentTempDirectory();
            new File(folder).mkdirs();
            String table = recordId != null ? "Attachment" : "TempAttachments";
            com.calvodex.sdpod.v3api.EntityOrRelationshipResponse er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse("files");
            org.json.JSONObject[] stored = new org.json.JSONObject[files.size()];
            for (int i = 0; i < files.size(); i++) {
                javax.servlet.http.Part part = files.get(i);
                String fileName = new File(part.getSubmittedFileName().replace('\\', '/')).getName();
                File file = new File(folder, System.currentTimeMillis() + "_" + UUID.randomUUID() + "_" + fileName);
                try (java.io.InputStream in = part.getInputStream()) {
                    java.nio.file.Files.copy(in, file.toPath());
                }
                com.adventnet.persistence.Row row = new com.adventnet.persistence.Row(table);
                row.set("FILENAME", fileName);
                row.set("FILEPATH", file.getPath());
                row.set("ENTITY", entity.getName());
                row.set(recordId != null ? "ADDEDBY" : "OWNERID", apiRequest.userId);
                row.set("ADDEDTIME", System.currentTimeMillis());
                if (recordId != null) {
                    row.set("ENTITYID", recordId);
                    row.set("CONTENT_TYPE", part.getContentType());
                    row.set("FILESIZE", file.length());
                }
                com.adventnet.persistence.DataObject dobj = com.adventnet.persistence.DataAccess.constructDataObject();
                dobj.addRow(row);
                com.adventnet.persistence.DataAccess.add(dobj);
                stored[i] = new org.json.JSONObject().put("id", dobj.getFirstValue(table, "ATTACHMENTID")).put("name", fileName)
                        .put("size", file.length()).put("content_type", part.getContentType() == null ? org.json.JSONObject.NULL : part.getContentType());
            }
            com.calvodex.sdpod.v3api.entity.Field hasAttachments = entity.getFieldByName("has_attachments");
            if (recordId != null && hasAttachments != null) {
                com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl(hasAttachments.getTableName());
                update.setUpdateColumn(hasAttachments.getColumnName(), Boolean.TRUE);
                com.calvodex.sdpod.v3api.entity.Field idField = entity.getIdentifierField();
                update.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(idField.getTableName(), idField.getColumnName()),
                        recordId, com.adventnet.ds.query.QueryConstants.EQUAL));
                com.adventnet.persistence.DataAccess.update(update);
            }
            er.setData(stored);
            er.addMessages(new com.calvodex.sdpod.v3api.message.EntityMessages());
            return new com.calvodex.sdpod.v3api.APIResult(er);
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(AttachmentUtil.class.getName()).log(java.util.logging.Level.SEVERE, "Upload failed", e);
            throw new com.calvodex.sdpod.v3api.SDPAPIException(4004);
        }
    }
}
