package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module's plug-in to the import wizard (ImportUtil loads it by the class name of the module's "agent" setting):
 * who may import, which entities and fields, and how one row of the file becomes the input of an add or update.
 */
public interface ImportAgent {

    /**
     * Takes the client's import request (mappings, import_action, ...) and the importing user before a run.
     */
    void initialise(JSONObject inputFromClient, Long userId);

    boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) throws Exception;

    boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception;

    /**
     * The list of importable entities as the user should see it; null keeps the configured list.
     */
    JSONArray finaliseEntitiesListForUser(JSONArray entitiesToImport);

    /**
     * The entity whose upload the import's file is (attachment access is checked on "<it>_import").
     */
    String getUrlToUploadFile(String module, String entity);

    ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String associatedEntityName, String module);

    /**
     * Matches the fields of the entity that cannot be imported.
     */
    Predicate<Field> getFieldPredicate(String entityName);

    /**
     * The importable fields of the entity as the metainfo lists them, by name.
     */
    JSONObject getFields(String entityName, String parentEntity, Long parentEntityId);

    JSONObject getMandatoryFieldsFromInput(JSONObject fields, String entityName);

    JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId);

    String getMappingUrl();

    String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName);

    /**
     * The input of one record (field name to value) from a row of the file.
     */
    JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData,
            String reqPath) throws Exception;

    /**
     * The id of the stored record the input stands for, or null when there is none.
     */
    Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId);

    /**
     * True when the records are imported one by one as the file is read (each row's result kept).
     */
    Boolean isRetrospectiveImport();

    void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception;
}
