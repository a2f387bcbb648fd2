package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.AdminEntityValidator;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The handler of admin configuration entities (templates, additional fields ...): as the default
 * handler, with an AdminEntityValidator when the metadata names no validator. A new additional field
 * (udf_field) gets its column before its rows are built, and its category's field count after the add.
 */
public class AdminEntityHandler extends DefaultEntityHandler {

    private static final Logger ADMIN_LOGGER = Logger.getLogger(AdminEntityHandler.class.getName());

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

    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        if ("udf_field".equals(entity.getName()) && SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            EntityBeanObject udfBean = apiRequest.inputData.getCurrentBeanObject();
            EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
            try {
                AdditionalFieldUtil.getCategoryInstance(categoryBean.getString("name")).updateFieldsCount(udfBean, categoryBean);
            } catch (Exception e) {
                ADMIN_LOGGER.log(Level.SEVERE, "The field count of the category could not be updated", e);
            }
        }
    }

    /**
     * The rows of the new record. A new additional field is one (is_udf), published unless the validator made it a
     * draft, and gets its table and column first (AdditionalFieldUtil.addFieldColumn).
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        if ("udf_field".equals(entity.getName())) {
            EntityBeanObject udfBean = apiRequest.inputData.getCurrentBeanObject();
            udfBean.put("is_udf", true);
            if (udfBean.isNull("status")) {
                udfBean.put("status", EntityBeanUtil.getTempObject(Entity.getByName("entity_status"), AdditionalFieldUtil.getFieldStatusId("published")));
            }
            AdditionalFieldUtil.addFieldColumn(udfBean);
        }
        return super.convertToDO(apiRequest);
    }
}
