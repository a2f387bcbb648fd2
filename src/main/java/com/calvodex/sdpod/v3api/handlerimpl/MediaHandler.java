package com.calvodex.sdpod.v3api.handlerimpl;

import java.io.File;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

/**
 * The handler of media (MediaDetails): an image of a record, read under the record
 * ("/api/v3/solutions/5/images/7", a portal's logo "/api/v3/portals/1/images/3"), answers the image file
 * (custom/customimages/<FileInfo NAME> under the server home) with its content type. The image must be the record's:
 * a row of the mapping table of the record's image field, or, for a record without one, a medium of the record's
 * module (MediaDetails.MODULE). Without a signed-in user the "key" parameter must be an image token of the record.
 * Other reads answer the media record.
 */
public class MediaHandler extends DefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(MediaHandler.class.getName());

    public MediaHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        APIResult result = super.getEntity(id, apiRequest);
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        if (navigationInfo == null || navigationInfo.getParentId() == null || apiRequest.er.getData() == null) {
            return result;
        }
        try {
            Row media = DataAccess.get("MediaDetails", new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), id, QueryConstants.EQUAL)).getRow("MediaDetails");
            if (Boolean.TRUE.equals(media.get("ISDELETED")) || !isMediaOfRecord(media, navigationInfo)) {
                throw new SDPAPIException(4007);
            }
            // without a user, only the "key" that InlineImageUtil.getImageToken gave for the record (a portal's logo)
            if (apiRequest.userId == null && !InlineImageUtil.isImageTokenFor(apiRequest.inputData.getParams().get("key"),
                    navigationInfo.getParentEntity().getName() + "_" + navigationInfo.getParentId() + "_")) {
                throw new SDPAPIException(4002);
            }
            Row file = DataAccess.get("FileInfo", new Criteria(Column.getColumn("FileInfo", "FILEID"), media.get("FILEID"), QueryConstants.EQUAL)).getRow("FileInfo");
            File image = file == null ? null : new File(InlineImageUtil.getMediaFolder(), String.valueOf(file.get("NAME")));
            if (image == null || !image.isFile()) {
                throw new SDPAPIException(4007);
            }
            return new APIResult(new FileResponse(image, image.getName(), URLConnection.guessContentTypeFromName(image.getName())));
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Image " + id + " not answered", e);
            EntityMessages messages = new EntityMessages(id);
            messages.addFailure(e instanceof SDPAPIException ? e : new SDPAPIException(4007));
            apiRequest.er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse(entity.getName());
            apiRequest.er.addMessages(messages);
            return new APIResult(apiRequest.er);
        }
    }

    private boolean isMediaOfRecord(Row media, NavigationInfo navigationInfo) throws Exception {
        Field imageField = navigationInfo.getRefField();
        JSONObject meta = null;
        JSONArray fields = navigationInfo.getParentEntity().getMeta().optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            if (imageField.getName().equals(fields.getJSONObject(i).optString("name"))) {
                meta = fields.getJSONObject(i);
            }
        }
        if (meta == null || !meta.has("mapping_table")) {
            return navigationInfo.getParentEntity().getName().equals(media.get("MODULE"));
        }
        String table = meta.getString("mapping_table");
        Criteria criteria = new Criteria(Column.getColumn(table, meta.getString("parent_column")), navigationInfo.getParentId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, meta.getString("child_column")), media.get("MEDIAID"), QueryConstants.EQUAL));
        return !DataAccess.get(table, criteria).isEmpty();
    }
}
