package com.calvodex.sdpod.v3api.rulevalidator;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rule.Variable;

/**
 * Validates configuration criteria: a condition's field must be one of the fields the
 * configuration's criteria metainfo publishes ({"fields": {name: ...}}), or else a field of the entity.
 */
public class SDConfigurationValidator extends EntityRuleValidator {

    private final JSONObject metaInfo;

    public SDConfigurationValidator(Entity entity, EntityBeanObject currentBean, JSONObject metaInfo) {
        super(entity, currentBean, null);
        this.metaInfo = metaInfo;
    }

    @Override
    public void validate(ConditionalOperator condition) throws RuleParserException {
        String fieldPath = ((Variable) condition.getLeftOperand()).getName();
        JSONObject fields = metaInfo == null ? null : metaInfo.optJSONObject("fields");
        if (fields != null && fields.has(fieldPath.split("\\.")[0])) {
            return;
        }
        super.validate(condition);
    }
}
