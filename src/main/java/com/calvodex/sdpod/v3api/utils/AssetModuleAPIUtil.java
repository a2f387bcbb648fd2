package com.calvodex.sdpod.v3api.utils;

/**
 * API-side look-ups over the asset entities (AssetModuleEntityUtil: the entities of the category "asset").
 */
public class AssetModuleAPIUtil {

    private static final AssetModuleAPIUtil INSTANCE = new AssetModuleAPIUtil();

    private AssetModuleAPIUtil() {
    }

    public static AssetModuleAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True when the entity (API name) is one of the asset entities.
     */
    public boolean isAssetModuleEntity(String entityName) throws Exception {
        return AssetModuleEntityUtil.getInstance().getAssetEntityNames().contains(entityName);
    }
}
