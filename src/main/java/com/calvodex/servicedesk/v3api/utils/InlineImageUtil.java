package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Inline images of rich-text fields, served by the v3 API.
 */
public class InlineImageUtil {

    /**
     * The path of an inline image inside the web application: "/api/v3/<module path>/_images/<token>.<type>", or of
     * a portal's logo "/api/v3/portals/<id>/images/<media id>" (MDHSettings.getPortalLogoPath). A GET of it with a
     * "key" parameter is authorised by the key, without a signed-in session.
     */
    public static final Pattern INLINE_IMAGE_URL_PATTERN = Pattern.compile("/api/v3/([a-z0-9_/]+/_images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp)|portals/[0-9]+/images/[0-9]+)");

    private static final Logger LOGGER = Logger.getLogger(InlineImageUtil.class.getName());
    private static final InlineImageUtil INSTANCE = new InlineImageUtil();

    private InlineImageUtil() {
    }

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The URL of a cached media content (an icon or image, MediaDetails row mediaId) of a record of the entity
     * path: "/api/v3/<entityPath>/<id>/_media/<mediaId>/_content".
     */
    public String getCacheContentURL(String entityPath, Long id, Long mediaId) {
        return "/api/v3/" + entityPath + "/" + id + "/_media/" + mediaId + "/_content";
    }

    /**
     * Whether an inline image of a record may be copied into a notification mail: the image
     * (MediaDetails row mediaId) must exist, not be deleted and belong to the record's module
     * (the parent entity of the image URL).
     */
    public boolean canCopyInlineMediaForNotification(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken,
            NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
        Row mediaRow = DataAccessUtil.getInstance().get("MediaDetails",
                new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaId, 0)).getRow("MediaDetails");
        if (mediaRow == null || Boolean.TRUE.equals(mediaRow.getBoolean("ISDELETED"))) {
            LOGGER.log(Level.INFO, "Inline image {0} not found for user {1}", new Object[]{mediaId, userId});
            return false;
        }
        String module = mediaRow.getString("MODULE");
        String parentEntity = mediaNavigationInfo == null || mediaNavigationInfo.getParentEntity() == null ? null : mediaNavigationInfo.getParentEntity().getName();
        return module == null || parentEntity == null || module.equalsIgnoreCase(parentEntity);
    }

    /**
     * A token that lets an image of the entity (module "portal": a helpdesk's logo) be fetched without a signed-in
     * user, as the "key" parameter of its URL. The token is random and remembered (cache "INLINE_IMAGE_TOKEN_<token>"
     * holds "<module>_<entity id>_<user id>") for the image service to check.
     */
    public String getImageToken(String module, Long entityId, Long userId) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        com.adventnet.servicedesk.util.CacheUtil.addToCommonCache("INLINE_IMAGE_TOKEN_" + token, module + "_" + entityId + "_" + userId, null);
        return token;
    }

    /** The folder of the media files (custom/customimages under the server home). */
    public static java.io.File getMediaFolder() {
        return new java.io.File(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getServerHomeDir(), "custom" + java.io.File.separator + "customimages");
    }

    /** Whether the key is an image token that getImageToken gave for an image whose "<module>_<entity id>_" starts with the prefix. */
    public static boolean isImageTokenFor(Object key, String prefix) {
        Object granted = key == null ? null : com.adventnet.servicedesk.util.CacheUtil.getFromCommonCache("INLINE_IMAGE_TOKEN_" + key, null, false);
        return granted != null && String.valueOf(granted).startsWith(prefix);
    }

    /**
     * The inline image file of the entity's records named in an image URL ("/api/v3/<path>/_images/<name>"): a medium
     * of the entity's module (custom/customimages/<name>, not deleted), for a signed-in user or a "key" that
     * getImageToken gave for the module. 4002 for another key, 4007 for no such image.
     */
    public com.calvodex.sdpod.v3api.FileResponse getInlineImage(com.calvodex.sdpod.v3api.entity.Entity entity, String name, String key, Long userId)
            throws Exception {
        if (userId == null && !isImageTokenFor(key, entity.getName() + "_")) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException(4002);
        }
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("MediaDetails"));
        query.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        query.addSelectColumn(Column.getColumn("FileInfo", "*"));
        query.addJoin(new com.adventnet.ds.query.Join("MediaDetails", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("FileInfo", "NAME"), name, 0).and(new Criteria(Column.getColumn("MediaDetails", "MODULE"), entity.getName(), 0))
                .and(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, 0)));
        java.io.File image = new java.io.File(getMediaFolder(), new java.io.File(name).getName());
        if (DataAccessUtil.getInstance().get(query).getRow("FileInfo") == null || !image.isFile()) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException(4007);
        }
        return new com.calvodex.sdpod.v3api.FileResponse(image, image.getName(), java.net.URLConnection.guessContentTypeFromName(image.getName()));
    }

    /**
     * Marks the primary image among the record's images. No image of this schema carries a primary flag, so
     * nothing is marked (the handlers keep the marking off).
     */
    public void handlePrimaryImages(com.calvodex.sdpod.v3api.APIRequest apiRequest, com.adventnet.persistence.DataObject entityDO) {
        // no primary-image flag in this schema
    }

    /**
     * Rewrites the inline-image URLs of a template's HTML default value so that they point under the path of the
     * allowed-values request (reqPath): ".../_images/<token>.<type>" becomes "<reqPath>/_images/<token>.<type>".
     */
    public String convertTemplateToAllowedValuesUrl(String content, String reqPath) {
        if (content == null || reqPath == null) {
            return content;
        }
        String base = reqPath.endsWith("/") ? reqPath.substring(0, reqPath.length() - 1) : reqPath;
        java.util.regex.Matcher matcher = Pattern.compile("/api/v3/[a-z0-9_/]+?(/_images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp))").matcher(content);
        StringBuffer converted = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(converted, java.util.regex.Matcher.quoteReplacement(base + matcher.group(1)));
        }
        matcher.appendTail(converted);
        return converted.toString();
    }

    /**
     * An image the HTML content embeds: the src attribute of an img tag holding a data: URL of an image
     * ("data:image/<type>;base64,<data>").
     */
    private static final Pattern DATA_URL_IMAGE_PATTERN = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])data:image/(png|jpeg|jpg|gif|bmp);base64,([A-Za-z0-9+/=\\s]+)\\2",
            Pattern.CASE_INSENSITIVE);

    /**
     * The HTML content of a record's field as it is stored: each image the content embeds (a data: URL) becomes a
     * media file, "custom/customimages/<name>" under the install root (FileInfo row NAME, MediaDetails row of the
     * entity's module, tied to the record), and the content points at it instead: "/api/v3<path>/images/<media id>",
     * path being the record's API path ("/solutions/5"). The record's media go into the mapping table of its
     * "images" field when it has one, and the field's column of the DataObject takes the new content; the caller
     * writes the DataObject. Content without embedded images is returned unchanged.
     */
    public static String handleHTMLContent(com.adventnet.persistence.DataObject dobj, com.calvodex.sdpod.v3api.entity.Entity entity, Long entityId,
            com.calvodex.sdpod.v3api.entity.Field field, long userId, String content, String path) throws Exception {
        java.util.regex.Matcher matcher = DATA_URL_IMAGE_PATTERN.matcher(content);
        if (!matcher.find()) {
            return content;
        }
        com.calvodex.sdpod.v3api.entity.Field imagesField = entity.getFieldByName("images");
        boolean mapped = imagesField != null && getInstance().isApiMediaField(imagesField) && imagesField.getColumnName() != null;
        java.io.File folder = getMediaFolder();
        folder.mkdirs();
        StringBuffer converted = new StringBuffer();
        do {
            String type = matcher.group(3).toLowerCase();
            byte[] image = java.util.Base64.getMimeDecoder().decode(matcher.group(4));
            String name = "inline_" + java.util.UUID.randomUUID().toString().replace("-", "") + "." + type;
            java.nio.file.Files.write(new java.io.File(folder, name).toPath(), image);
            com.adventnet.persistence.DataObject mediaDO = DataAccessUtil.getInstance().constructDataObject();
            Row fileRow = new Row("FileInfo");
            fileRow.set("NAME", name);
            mediaDO.addRow(fileRow);
            Row mediaRow = new Row("MediaDetails");
            mediaRow.set("FILEID", fileRow.get("FILEID"));
            mediaRow.set("ADDEDBY", userId);
            mediaRow.set("ADDEDON", System.currentTimeMillis());
            mediaRow.set("HELPDESKID", com.calvodex.mdh.MDHThreadLocal.getHelpdesk());
            mediaRow.set("MODULE", entity.getName());
            mediaRow.set("ISDELETED", false);
            mediaRow.set("IS_ENTITY_ASSOCIATED", mapped);
            mediaDO.addRow(mediaRow);
            Long mediaId = DataAccessUtil.getInstance().add(mediaDO).getFirstRow("MediaDetails").getLong("MEDIAID");
            if (mapped) {
                getInstance().populateMappingTable(dobj, entity, entityId, mediaId, "images");
            }
            String url = "/api/v3" + path + "/images/" + mediaId;
            matcher.appendReplacement(converted, java.util.regex.Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + url + matcher.group(2)));
            LOGGER.log(Level.FINE, "Inline image of {0} {1} stored as media {2}", new Object[]{entity.getName(), entityId, mediaId});
        } while (matcher.find());
        matcher.appendTail(converted);
        String result = converted.toString();
        Row row = field.getColumnName() == null ? null : dobj.getRow(field.getTableName());
        if (row != null) {
            row.set(field.getColumnName(), result);
            dobj.updateRow(row);
        }
        return result;
    }

    /**
     * Whether the field holds media (images) of the v3 API: it refers to the "media" entity.
     */
    public boolean isApiMediaField(com.calvodex.sdpod.v3api.entity.Field field) {
        return field.getRefEntity() != null && "media".equals(field.getRefEntity().getName());
    }

    /**
     * The image fields of the entity: its fields that refer to media.
     */
    public java.util.List<com.calvodex.sdpod.v3api.entity.Field> getImageTypeFields(com.calvodex.sdpod.v3api.entity.Entity entity) {
        java.util.List<com.calvodex.sdpod.v3api.entity.Field> imageFields = new java.util.ArrayList<>();
        for (com.calvodex.sdpod.v3api.entity.Field field : com.calvodex.sdpod.v3api.entity.EntityFields.getFields(entity)) {
            if (isApiMediaField(field)) {
                imageFields.add(field);
            }
        }
        return imageFields;
    }

    /**
     * Adds to the DataObject a row of the images field's table tying the medium to the record: the field's column
     * holds the media id, the column of its foreign key to the entity's table the record id.
     */
    public void populateMappingTable(com.adventnet.persistence.DataObject dataObject, com.calvodex.sdpod.v3api.entity.Entity entity, Long entityId,
            long mediaId, String imagesFieldName) throws Exception {
        com.calvodex.sdpod.v3api.entity.Field imagesField = entity.getFieldByName(imagesFieldName);
        String mappingTable = imagesField.getTableName();
        String entityTable = entity.getIdentifierField().getTableName();
        Row row = new Row(mappingTable);
        row.set(imagesField.getColumnName(), mediaId);
        for (Object fk : com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(mappingTable).getForeignKeyList()) {
            com.adventnet.db.persistence.metadata.ForeignKeyDefinition definition = (com.adventnet.db.persistence.metadata.ForeignKeyDefinition) fk;
            if (entityTable.equalsIgnoreCase(definition.getMasterTableName())) {
                row.set((String) definition.getFkColumns().get(0), entityId);
            }
        }
        dataObject.addRow(row);
    }

    /**
     * Marks the media as tied to a record (MediaDetails.IS_ENTITY_ASSOCIATED).
     */
    public void markAsAssociated(java.util.List<Long> mediaIds) throws Exception {
        com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("MediaDetails");
        update.setUpdateColumn("IS_ENTITY_ASSOCIATED", true);
        update.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(), com.adventnet.ds.query.QueryConstants.IN));
        DataAccessUtil.getInstance().update(update);
    }

    /**
     * Whether an inline image of a record may be copied into another record; see
     * canCopyInlineMediaForNotification.
     */
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken,
            NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
        return canCopyInlineMediaForNotification(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
    }

    /**
     * Removes the inline media of the deleted record's HTML fields. The media handleHTMLContent makes are held by
     * the record's "images" field, whose media markAssociatedFilesAsDeleted marks deleted, so nothing more is
     * removed here.
     */
    public void deleteHTMLContent(NavigationInfo navigationInfo, com.calvodex.sdpod.v3api.entity.Entity entity, Long id) {
        LOGGER.log(Level.FINE, "No inline media files for {0} {1}", new Object[]{entity.getName(), id});
    }

    /**
     * Marks the media held by the record's image fields as deleted (MediaDetails.ISDELETED), before the record is
     * deleted.
     */
    public void markAssociatedFilesAsDeleted(Long id, com.calvodex.sdpod.v3api.entity.Entity entity) throws Exception {
        java.util.List<com.calvodex.sdpod.v3api.entity.Field> imageFields = getImageTypeFields(entity);
        if (id == null || imageFields.isEmpty()) {
            return;
        }
        com.calvodex.sdpod.v3api.bean.EntityBeanObject bean = ((com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler) entity.getHandlerInstance()).get(id);
        if (bean == null) {
            return;
        }
        java.util.List<Long> mediaIds = new java.util.ArrayList<>();
        for (com.calvodex.sdpod.v3api.entity.Field field : imageFields) {
            Object value = bean.opt(field.getName());
            org.json.JSONArray values = value instanceof org.json.JSONArray ? (org.json.JSONArray) value : new org.json.JSONArray().put(value == null ? org.json.JSONObject.NULL : value);
            for (int i = 0; i < values.length(); i++) {
                org.json.JSONObject media = values.optJSONObject(i);
                if (media != null && media.has("id")) {
                    mediaIds.add(media.getLong("id"));
                }
            }
        }
        if (!mediaIds.isEmpty()) {
            com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("MediaDetails");
            update.setUpdateColumn("ISDELETED", true);
            update.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(), com.adventnet.ds.query.QueryConstants.IN));
            DataAccessUtil.getInstance().update(update);
        }
    }
}
