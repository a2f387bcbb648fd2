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
     * Uploads files to a record (convenience operation "upload"). The request parser of this installation reads
     * no multipart bodies, so no file can arrive: 4007.
     */
    public com.calvodex.sdpod.v3api.APIResult handleAttachments(com.calvodex.sdpod.v3api.APIRequest apiRequest,
            com.calvodex.sdpod.v3api.entity.Entity entity) throws com.calvodex.sdpod.v3api.SDPAPIException {
        throw new com.calvodex.sdpod.v3api.SDPAPIException(4007);
    }
}
