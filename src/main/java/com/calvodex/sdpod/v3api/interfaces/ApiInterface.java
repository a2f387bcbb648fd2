package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * What the v3 API takes from the web layer around it: the security settings in force and the texts of its error
 * codes.
 */
public interface ApiInterface {

    /**
     * The security settings the security filter works with, for checks made outside the filter (uploaded files).
     */
    SecurityFilterProperties getSecurityFilterContext();

    /**
     * The message of the error code (APICodes), with {0}-style placeholders for its arguments.
     */
    String getMessageForErrorCode(int errorCode);

    /**
     * The entity holding the options (pick-list values) of the additional field: the option entity of the
     * field's category.
     */
    Entity getOptionEntityByUDFField(Field udfField) throws DataAccessException;

    /**
     * The option entity of the additional field with this id (ColumnAliases.COLUMNALIASESID).
     */
    Entity getOptionEntityByUDFFieldId(Long fieldId) throws DataAccessException;

    /**
     * The plain text of a value stored in an encrypted field.
     */
    String decrypt(String value);
}
