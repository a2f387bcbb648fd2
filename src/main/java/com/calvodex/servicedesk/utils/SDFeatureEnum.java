package com.calvodex.servicedesk.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;

/**
 * The features a custom module can have, by the feature's name in upper case (a module's feature "nonlogin" is
 * NONLOGIN): its id (FeatureDefinition.FEATURE_ID), the resource keys of its display name and description, the kinds
 * of custom entities it is offered for, whether it is internal (never listed to users), and its configuration fields
 * (ConfigurationMeta rows of the feature).
 */
public enum SDFeatureEnum {

    NONLOGIN(1L, "sdp.cm.feature.nonlogin", "sdp.cm.feature.nonlogin.description", false, CustomEntityType.CONFIGURATION),
    LUCENE(2L, "sdp.cm.feature.lucene", "sdp.cm.feature.lucene.description", false, CustomEntityType.CONFIGURATION),
    CUSTOM_VIEWS(3L, "sdp.cm.feature.custom_views", "sdp.cm.feature.custom_views.description", false, CustomEntityType.CONFIGURATION),
    IMPORT(4L, "sdp.cm.feature.import", "sdp.cm.feature.import.description", false, CustomEntityType.CONFIGURATION),
    NOTIFICATION(5L, "sdp.cm.feature.notification", "sdp.cm.feature.notification.description", true, CustomEntityType.CONFIGURATION);

    private static final Logger LOGGER = Logger.getLogger(SDFeatureEnum.class.getName());

    private final Long featureId;
    private final String displayName;
    private final String description;
    private final boolean internal;
    private final List<CustomEntityType> supportedModules;

    SDFeatureEnum(Long featureId, String displayName, String description, boolean internal, CustomEntityType... supportedModules) {
        this.featureId = featureId;
        this.displayName = displayName;
        this.description = description;
        this.internal = internal;
        this.supportedModules = Collections.unmodifiableList(Arrays.asList(supportedModules));
    }

    public Long getFeatureId() {
        return featureId;
    }

    /** The resource key of the feature's display name. */
    public String getDisplayName() {
        return displayName;
    }

    /** The resource key of the feature's description. */
    public String getDescription() {
        return description;
    }

    public boolean isInternal() {
        return internal;
    }

    /** The kinds of custom entities (SDModule.getCustomEntityType) the feature is offered for. */
    public List<CustomEntityType> getSupportedModules() {
        return supportedModules;
    }

    /**
     * The configuration fields of the feature (the ConfigurationMeta rows of the FeatureDefinition of its name in
     * lower case), by field name; empty when they cannot be read.
     */
    public Map<String, ConfigField> getFeatureFieldMap() {
        try {
            return ConfigurationMetaUtil.getFeatureConfigFieldMap(name().toLowerCase());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Configuration fields of the feature " + name() + " could not be read", e);
            return Collections.emptyMap();
        }
    }
}
