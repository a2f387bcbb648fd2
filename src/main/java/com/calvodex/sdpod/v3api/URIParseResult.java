package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What the URL of a v3 call names: the entity, its id, the parent chain and the convenience operation.
 */
public class URIParseResult {

    public Entity entity;
    public Long entityId;
    public NavigationInfo navigationInfo;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public String firstTokenInPath;
}
