package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The handler of many-to-many relationship entities. The entity metadata of this program describes
 * no such relationship, so a request that reaches it answers 4007.
 */
public class MtoNRelationshipHandlerImpl extends AbstractEntityHandler {

    public MtoNRelationshipHandlerImpl(Entity entity) {
        super(entity);
    }

    @Override
    public void handleAPICall(APIRequest apiRequest) throws Exception {
        EntityMessages messages = new EntityMessages(apiRequest.entityId);
        messages.addFailure(new SDPAPIException(4007));
        apiRequest.er.addMessages(messages);
        apiRequest.result = new APIResult(apiRequest.er);
    }

    /** The criteria the relationship puts on the allowed values of the referring field; unchanged here. */
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEntity, Field referringField, Object thisEntityData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return criteria;
    }
}
