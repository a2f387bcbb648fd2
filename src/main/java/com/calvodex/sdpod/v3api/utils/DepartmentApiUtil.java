package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

/**
 * Helpers of the department entity of the v3 API.
 */
public class DepartmentApiUtil {

    private static final DepartmentApiUtil INSTANCE = new DepartmentApiUtil();

    private DepartmentApiUtil() {
    }

    public static DepartmentApiUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True when the user heads a department: he holds a department's organisation role (DeptRoleToUserMapping).
     */
    public boolean isDeptHead(Long userId) throws Exception {
        return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("DeptRoleToUserMapping",
                new Criteria(Column.getColumn("DeptRoleToUserMapping", "USERID"), userId, QueryConstants.EQUAL))
                .containsTable("DeptRoleToUserMapping");
    }
}
