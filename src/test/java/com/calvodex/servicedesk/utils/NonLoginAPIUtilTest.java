/*
 * Covers four uses of NonLoginAPIUtil: whether a module allows non-login access and which list
 * queries may run, trimming records and field meta to non-login fields, adding a module's primary
 * field to its non-login list, and the solution setting. start launches the test server with no
 * extra servlets and looks up cm_visitor once. Every test runs with help desk id 1 set in
 * MDHThreadLocal, and clear removes it so it does not carry over to other tests on the same
 * thread.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.testutil.TestServer;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * NonLoginAPIUtil on the registry's custom module cm_visitor (non-login fields name and badge, not notes),
 * called as the v3 framework and the custom-module handlers call it, on a request's thread of help desk 1.
 */
public class NonLoginAPIUtilTest {

    /**
     * Module details for cm_visitor, looked up once and used as the entity, URI target and list
     * module throughout.
     */
    private static SDModule visitor;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        visitor = SDModuleUtil.getModuleDetails("cm_visitor");
    }

    @BeforeEach
    void portal() {
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterEach
    void clear() {
        MDHThreadLocal.remove();
    }

    /**
     * Builds a list request as the framework hands it over: a URIParseResult aimed at cm_visitor
     * and InputData with an empty body and the given list_info. It then asks
     * CMAuthorizedForNonLogin whether a non-login caller may run it.
     */
    private static boolean listAllowed(JSONObject listInfo) throws Exception {
        URIParseResult uri = new URIParseResult();
        uri.entity = visitor;
        InputData input = new InputData(new JSONObject(), new ListInfo(visitor, listInfo), visitor, null, false);
        return NonLoginAPIUtil.CMAuthorizedForNonLogin(uri, null, visitor, false, input);
    }

    /**
     * Non-login is on for cm_visitor's id but not for the user entity. A list passes when its
     * search and sort fields are non-login fields. It is refused when it searches notes, when
     * criteria are joined with OR (even on badge twice), when fields_required asks for notes, or
     * when the sort field is a dotted path under notes.
     */
    @Test
    void nonLoginAccessNeedsTheFeatureAndNonLoginFieldsOnly() throws Exception {
        assertTrue(NonLoginAPIUtil.isAllowedForNonLogin(visitor.getId()));
        assertFalse(NonLoginAPIUtil.isAllowedForNonLogin(SDModuleUtil.getEntityID("user")));

        JSONObject badge = new JSONObject().put("field", "badge").put("condition", "is").put("value", "B1");
        assertTrue(listAllowed(new JSONObject().put("search_criteria", badge).put("sort_field", "name")));
        assertFalse(listAllowed(new JSONObject().put("search_criteria",
                new JSONObject().put("field", "notes").put("condition", "is").put("value", "x"))));
        assertFalse(listAllowed(new JSONObject().put("search_criteria", new JSONArray().put(badge)
                .put(new JSONObject(badge.toString()).put("logical_operator", "OR")))));
        assertFalse(listAllowed(new JSONObject().put("fields_required", new JSONArray().put("notes"))));
        assertFalse(listAllowed(new JSONObject().put("sort_field", "notes.name")));
    }

    /**
     * modifyInstanceResponseForNonLoginUsers strips the record in place down to id and the
     * non-login fields, so notes is removed, and a record flagged is_trashed throws instead.
     * modifyNonLoginInstanceMetaInfo keeps only name and badge: attachments shares badge's id
     * 90002 and is still dropped, so a matching id alone does not keep a field.
     */
    @Test
    void responsesKeepOnlyIdAndNonLoginFields() throws Exception {
        EntityBeanObject record = new EntityBeanObject(visitor, new JSONObject().put("id", 23001L).put("name", "Ann")
                .put("badge", "B1").put("notes", "private"));
        NonLoginAPIUtil.modifyInstanceResponseForNonLoginUsers(record, visitor, null, 23001L, false);
        assertEquals(Set.of("id", "name", "badge"), record.keySet());
        assertThrows(SDPAPIException.class, () -> NonLoginAPIUtil.modifyInstanceResponseForNonLoginUsers(
                new EntityBeanObject(visitor, new JSONObject().put("id", 23002L).put("is_trashed", true)), visitor, null, 23002L, false));

        JSONObject fields = new JSONObject().put("name", new JSONObject().put("id", 90001L)).put("badge", new JSONObject().put("id", 90002L))
                .put("notes", new JSONObject().put("id", 90003L)).put("attachments", new JSONObject().put("id", 90002L));
        JSONObject metaInfo = NonLoginAPIUtil.modifyNonLoginInstanceMetaInfo(new JSONObject().put("fields", fields), visitor.getId());
        assertEquals(Set.of("name", "badge"), metaInfo.getJSONObject("fields").keySet());
    }

    @Test
    void primaryFieldIsAlwaysAddedToTheNonLoginFields() throws Exception {
        Entity module = Entity.getByName("module");
        // The request is an ADD on the module entity, with navigation info carrying cm_visitor's
        // id.
        APIRequest apiRequest = APIRequest.getInstance(new InputData(new JSONObject(), module, null),
                new NavigationInfo(module, visitor.getId(), null, null), true, EntityOperation.ADD);
        // updatePrimaryFieldAsNonLoginField parses the feature's configuration string and appends
        // the primary field id after the ids already listed, so [90002] becomes [90002,90001]; an
        // empty configuration string is refused with INVALID_FIELD_VALUE.
        EntityBeanObject feature = new EntityBeanObject(null, new JSONObject().put("configuration", "{\"non_login_fields\":[90002]}"));
        NonLoginAPIUtil.updatePrimaryFieldAsNonLoginField(apiRequest, feature);
        assertEquals("[90002,90001]", feature.getJSONObject("configuration").getJSONArray("non_login_fields").toString());

        EntityBeanObject empty = new EntityBeanObject(null, new JSONObject().put("configuration", ""));
        SDPAPIException refused = assertThrows(SDPAPIException.class, () -> NonLoginAPIUtil.updatePrimaryFieldAsNonLoginField(apiRequest, empty));
        assertEquals(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), refused.getErrorCode());
    }

    @Test
    void solutionsFollowTheirGlobalSetting() throws Exception {
        // With SOLUTION_VIEW_NONLOGIN on under SOLUTIONS_NONLOGIN, solution is supported while
        // request still is not; switching the setting off makes solution unsupported again, which
        // also leaves the setting false for later tests.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "true");
        assertTrue(NonLoginAPIUtil.isNonLoginSupported("solution"));
        assertFalse(NonLoginAPIUtil.isNonLoginSupported("request"));
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "false");
        assertFalse(NonLoginAPIUtil.isNonLoginSupported("solution"));
    }
}
