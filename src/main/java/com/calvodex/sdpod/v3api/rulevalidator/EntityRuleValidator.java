/*
 * Accepts a rule condition only when its field path names a field of the entity, or a field of the
 * entity that a reference field refers to. validate reads the condition's field name and passes it
 * to resolve. It raises RuleParserException, carrying that path, when resolve returns null. The
 * bean and context are stored as protected fields for subclasses and are not read here.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rule.Variable;

/**
 * Accepts a condition only on a field of the entity ("field" or "field.sub_field" of the referred
 * entity).
 */
public class EntityRuleValidator implements RuleValidator {

    protected final Entity entity;
    protected final EntityBeanObject currentBean;
    protected final String ruleContext;

    public EntityRuleValidator(Entity entity, EntityBeanObject currentBean) {
        this(entity, currentBean, null);
    }

    public EntityRuleValidator(Entity entity, EntityBeanObject currentBean, String ruleContext) {
        this.entity = entity;
        this.currentBean = currentBean;
        this.ruleContext = ruleContext;
    }

    @Override
    public void validate(ConditionalOperator condition) throws RuleParserException {
        String fieldPath = ((Variable) condition.getLeftOperand()).getName();
        if (resolve(fieldPath) == null) {
            throw new RuleParserException("Invalid field " + fieldPath + " for " + entity.getName(), fieldPath);
        }
    }

    protected Field resolve(String fieldPath) {
        String[] parts = fieldPath.split("\\.");
        // Only the first two dotted parts are checked. For example, "a.b.c" passes when a is a
        // reference whose entity has a field b; c is never looked up.
        Field field = entity.getFieldByName(parts[0]);
        if (field != null && parts.length > 1) {
            Entity ref = field.getRefEntity();
            // A second part on a field that has no referred entity fails the check.
            field = ref == null ? null : ref.getFieldByName(parts[1]);
        }
        return field;
    }
}
