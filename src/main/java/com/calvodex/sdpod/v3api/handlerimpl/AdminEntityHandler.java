package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.AdminEntityValidator;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * The handler of admin configuration entities (templates, additional fields ...): as the default
 * handler, with an AdminEntityValidator when the metadata names no validator.
 */
public class AdminEntityHandler extends DefaultEntityHandler {

    private volatile AdminEntityValidator adminValidator;

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DefaultEntityValidator getEntityValidator() throws Exception {
        if (entity.getValidatorClassName() != null) {
            return super.getEntityValidator();
        }
        if (adminValidator == null) {
            synchronized (this) {
                if (adminValidator == null) {
                    adminValidator = new AdminEntityValidator(entity);
                }
            }
        }
        return adminValidator;
    }
}
