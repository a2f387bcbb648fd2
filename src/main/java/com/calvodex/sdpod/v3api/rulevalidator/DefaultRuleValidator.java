package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The rule validator the handlers hand out by default: conditions on the rule entity's fields.
 */
public class DefaultRuleValidator extends EntityRuleValidator {

    public DefaultRuleValidator(Entity entity, EntityBeanObject currentBean, String ruleContext) {
        super(entity, currentBean, ruleContext);
    }
}
