package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Which technicians belong to which support group (Queue_Technician).
 */
public class TechQueueMappingUtil {

    private static final TechQueueMappingUtil INSTANCE = new TechQueueMappingUtil();

    private TechQueueMappingUtil() {
    }

    public static TechQueueMappingUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Support group id to the ids of its technicians; groups without technicians are left out.
     */
    public HashMap<Long, ArrayList<Long>> getGroupVsTechs() throws Exception {
        HashMap<Long, ArrayList<Long>> groupVsTechs = new HashMap<>();
        DataObject mappings = DataAccessUtil.getInstance().get("Queue_Technician", null);
        Iterator<?> it = mappings.getRows("Queue_Technician");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            groupVsTechs.computeIfAbsent((Long) row.get("QUEUEID"), queue -> new ArrayList<>()).add((Long) row.get("TECHNICIANID"));
        }
        return groupVsTechs;
    }
}
