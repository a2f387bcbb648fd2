package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds grouped ticket counts and per-ticket detail lists for reports, and converts memory and
 * time strings into plain numbers.
 */
public class ReportUtil
{

    /**
     * Adds the id and name columns for the chosen report dimension to both the select list and the
     * GROUP BY. An identifier with no branch gives an empty group list.
     */
    private SelectQueryImpl getGroupByClause(SelectQueryImpl sqlImpl,String identifier)throws Exception
    {

        List list = new ArrayList(3);

        if(identifier.equals("Technician"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            list.add(Column.getColumn("AaaUser", "FIRST_NAME"));
            list.add(Column.getColumn("AaaUser", "USER_ID"));
        }
        else if(identifier.equals("Category"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));

            list.add(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            list.add(Column.getColumn("CategoryDefinition", "CATEGORYID"));
        }
        else if(identifier.equals("Priority"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
            sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));

            list.add(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
            list.add(Column.getColumn("PriorityDefinition", "PRIORITYID"));

        }
        else if(identifier.equals("Level"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
            sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));

            list.add(Column.getColumn("LevelDefinition", "LEVELNAME"));
            list.add(Column.getColumn("LevelDefinition", "LEVELID"));

        }
        else if(identifier.equals("Status"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));

            list.add(Column.getColumn("StatusDefinition", "STATUSNAME"));
            list.add(Column.getColumn("StatusDefinition", "STATUSID"));
        }
        else if(identifier.equals("Mode"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
            sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));

            list.add(Column.getColumn("ModeDefinition", "MODENAME"));
            list.add(Column.getColumn("ModeDefinition", "MODEID"));
        }
        else if(identifier.equals("Impact"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
            sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));

            list.add(Column.getColumn("ImpactDefinition", "NAME"));
            list.add(Column.getColumn("ImpactDefinition", "IMPACTID"));
        }
        else if(identifier.equals("Urgency"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition", "URGENCYID"));
            sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition", "NAME"));

            list.add(Column.getColumn("UrgencyDefinition", "NAME"));
            list.add(Column.getColumn("UrgencyDefinition", "URGENCYID"));
        }
        else if(identifier.equals("Type"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
            sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition", "NAME"));

            list.add(Column.getColumn("RequestTypeDefinition", "NAME"));
            list.add(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
        }
        else if(identifier.equals("SLA"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
            list.add(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
        }
        else if(identifier.equals("Site"))
        {

            // Site groups on the ticket's SITEID, the site definition and the organisation name
            // and id, so tickets with no site still form their own group.
            sqlImpl.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
            sqlImpl.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","SITEID"));
            sqlImpl.addSelectColumn(Column.getColumn("SDOrganization","NAME"));

            list.add(Column.getColumn("WorkOrder","SITEID"));
            list.add(Column.getColumn("SiteDefinition","SITEID"));
            list.add(Column.getColumn("SDOrganization","NAME"));
            list.add(Column.getColumn("SDOrganization","ORG_ID"));


        }
        else if(identifier.equals("Stat"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
            list.add(Column.getColumn("StatusDefinition", "ISPENDING"));
        }

        GroupByClause gbc = new GroupByClause(list);

        sqlImpl.setGroupByClause(gbc);

        // The same range is set on the detail query in getTicketDetails.
        Range range = new Range(1, 0);
        sqlImpl.setRange(range);


        return sqlImpl;
    }

    /**
     * Turns each grouped row into a "label;id" key mapped to its ticket count, in the order the
     * rows come back.
     */
    private LinkedHashMap getModifiedData(SelectQueryImpl sqlImpl,String identifier)
    {
        CVTableModel cvTableModel = null;
        try
        {
            cvTableModel = getTableModel(sqlImpl);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        LinkedHashMap result = new LinkedHashMap();

        for(int i=0;i<cvTableModel.getRowCount();i++)
        {
            LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(i));
            String val = null,val1 = null;
            Long val2 = new Long(0);
            Integer cnt = new Integer(0);

            if(identifier.equals("Technician"))
            {
                val1 = (String)hm.get(Column.getColumn("AaaUser","FIRST_NAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("AaaUser","USER_ID").toString());
                // Keys are "name;id", and a null id turns into the text "null", which
                // getTicketDetails matches as an IS NULL filter rather than as a number.
                val = val1+";"+val2;
            }
            else if(identifier.equals("Level"))
            {
                val1 = (String)hm.get(Column.getColumn("LevelDefinition","LEVELNAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("LevelDefinition","LEVELID").toString());

                val = val1+";"+val2;
            }
            else if(identifier.equals("Category"))
            {

                val1 = (String)hm.get(Column.getColumn("CategoryDefinition","CATEGORYNAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("CategoryDefinition","CATEGORYID").toString());

                val = val1+";"+val2;
            }
            else if(identifier.equals("Priority"))
            {
                val1 = (String)hm.get(Column.getColumn("PriorityDefinition","PRIORITYNAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("PriorityDefinition","PRIORITYID").toString());

                val = val1+";"+val2;
            }
            else if(identifier.equals("Status"))
            {
                val1 = (String)hm.get(Column.getColumn("StatusDefinition","STATUSNAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("StatusDefinition","STATUSID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Mode"))
            {
                val1 = (String)hm.get(Column.getColumn("ModeDefinition","MODENAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("ModeDefinition","MODEID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Site"))
            {
                val1 = (String)hm.get(Column.getColumn("SDOrganization","NAME").toString());
                if(val1 == null)
                {
                    // Site rows use their own placeholder label; every other named dimension uses
                    // "Not Assigned".
                    val1 = "Not in any site";
                }
                val2 = (Long)hm.get(Column.getColumn("SDOrganization","ORG_ID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Impact"))
            {
                val1 = (String)hm.get(Column.getColumn("ImpactDefinition","NAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("ImpactDefinition","IMPACTID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Urgency"))
            {
                val1 = (String)hm.get(Column.getColumn("UrgencyDefinition","NAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("UrgencyDefinition","URGENCYID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Type"))
            {
                val1 = (String)hm.get(Column.getColumn("RequestTypeDefinition","NAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("RequestTypeDefinition","REQUESTTYPEID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("SLA"))
            {
                Boolean val4 = (Boolean)hm.get(Column.getColumn("WorkOrderStates","ISOVERDUE").toString());
                if(!val4)
                {
                    val1 = "Not Violated";
                }
                else
                {
                    val1 = "Violated";
                }
                // For SLA and Stat the id part is the boolean itself, for example "Violated;true".
                val = val1+";"+val4;
            }
            else if(identifier.equals("Stat"))
            {
                Boolean val4 = (Boolean)hm.get(Column.getColumn("StatusDefinition","ISPENDING").toString());
                if(!val4)
                {
                    val1 = "Completed";
                }
                else
                {
                    val1 = "Pending";
                }
                val = val1+";"+val4;
            }
            // getGroupByClause does not add this count column, so the query must already select it
            // under exactly this name or every count is null.
            cnt = (Integer)hm.get("COUNT(WorkOrder.WORKORDERID)");

            // Two rows that build the same key overwrite each other, so the last count wins. An
            // identifier with no branch leaves the key null for every row.
            result.put(val,cnt);
        }

        return result;
    }

    /**
     * Builds one query over parent tickets, ANDs in a filter for each recognised key of lhm, adds
     * the site restriction, and returns one map per ticket with WORKORDERID, TITLE, PRIORITY,
     * STATUS and ISSERVICEREQ.
     */
    public ArrayList getTicketDetails(LinkedHashMap lhm)
            throws Exception
    {
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // Every result is limited to parent tickets, and each filter below is ANDed on top of this
        // one.
        Criteria crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.TRUE,0);
        Set keyVal = lhm.keySet();

        Iterator iter = keyVal.iterator();

        String key = null,value = null;
        Object obj = null,nullObj = null;
        ArrayList resultList = new ArrayList();
        Criteria criter = null,siteCrit = null;
        String[] crit3 = null;
        Column dtCol = null;
        while(iter.hasNext())
        {
            obj = iter.next();
            key = obj.toString();
            // Every value in lhm must be non-null, because it is turned into text before any key
            // is checked.
            value = lhm.get(obj).toString();

            // The value is "column;filterType" for a preset period or "column;fromDate;toDate" for
            // an explicit one, and a column code of "-1" adds no date filter at all.
            if(key.equals("dateCrit"))
            {
                // value is "column;filterType" or "column;fromDate;toDate"
                Map map = new LinkedHashMap();
                crit3 = value.split(";");
                if (!crit3[0].equals("-1")) {
					try {
						if (crit3.length == 2) {
							// The preset name is lowercased and spaces become underscores before
							// lookup, so "Last Week" becomes "last_week".
							String filter_type = getDateFilterTypeName(Integer
									.parseInt(crit3[1]));
							filter_type = filter_type.toLowerCase().replaceAll(
									" ", "_");
							Hashtable ht = com.adventnet.servicedesk.common.DateTime
									.determine_From_To_Times(filter_type);
							map.put("fromdate", ht.get("date1"));
							map.put("todate", ht.get("date2"));
						} else if (crit3.length == 3) {
							// The end date takes 23:59:59 so that tickets from anywhere on the
							// last chosen day are included.
							String dateStr_1 = crit3[1] + " 00:00:00";
							String dateStr_2 = crit3[2] + " 23:59:59";
							new Long(
									com.adventnet.servicedesk.common.DateTime
											.dateInLong(dateStr_1,
													"yyyy/MM/dd hh:mm:ss"));
							new Long(
									com.adventnet.servicedesk.common.DateTime
											.dateInLong(dateStr_2,
													"yyyy/MM/dd hh:mm:ss"));
							map
									.put(
											"fromdate",
											new Long(
													com.adventnet.servicedesk.common.DateTime
															.dateInLong(
																	dateStr_1,
																	"yyyy/MM/dd hh:mm:ss")));
							map
									.put(
											"todate",
											new Long(
													com.adventnet.servicedesk.common.DateTime
															.dateInLong(
																	dateStr_2,
																	"yyyy/MM/dd hh:mm:ss")));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The column codes are 1 created, 2 responded, 3 due-by, 4 completed and 5
					// resolved. Any other code leaves dtCol unchanged.
					if (crit3[0].equals("2")) {
						dtCol = Column.getColumn("WorkOrder", "RESPONDEDTIME");
					} else if (crit3[0].equals("1")) {
						dtCol = Column.getColumn("WorkOrder", "CREATEDTIME");
					} else if (crit3[0].equals("3")) {
						dtCol = Column.getColumn("WorkOrder", "DUEBYTIME");
					} else if (crit3[0].equals("4")) {
						dtCol = Column.getColumn("WorkOrder", "COMPLETEDTIME");
					} else if (crit3[0].equals("5")) {
						dtCol = Column.getColumn("WorkOrder", "RESOLVEDTIME");
					}

					// The period is bounded by two checks on the same column, one against fromdate
					// and one against todate.
					criter = new Criteria(dtCol,
							(Long) map.get("fromdate"), 4);
					criter = criter.and(new Criteria(dtCol, (Long) map
							.get("todate"), 6));
					crit = crit.and(criter);
				}

            }
            if(key.equals("TECH"))
            {
                // The text "null" selects tickets with no value here. Any other text must parse as
                // a Long, or a NumberFormatException leaves this method.
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("LVL"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),new Long(value),0);
                }

                crit = crit.and(criter);
            }
            if(key.equals("CAT"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("PRIO"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("STAT"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("MODE"))
            {
                if(value.equals("null"))
                {
                    // Mode and site are filtered on WorkOrder columns; the other dimensions are
                    // filtered on WorkOrderStates.
                    criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("IMP"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("URG"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("TYPE"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("SLA"))
            {
                // Boolean.valueOf gives true only for "true" in any letter case, so every other
                // value filters on tickets that are not overdue.
                criter = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),Boolean.valueOf(value),0);

                crit = crit.and(criter);
            }
            if(key.equals("SITE"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }

        }

        sqlImpl.setCriteria(crit);
        sqlImpl.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1));
		sqlImpl.addJoin(new Join("WorkOrderStates", "PriorityDefinition",
				new String[] { "PRIORITYID" }, new String[] { "PRIORITYID" },
				1));
		sqlImpl.addJoin(new Join("WorkOrderStates", "StatusDefinition",
				new String[] { "STATUSID" }, new String[] { "STATUSID" },
				1));
		// The WorkOrder_Queue join is needed because the site restriction below is built over
		// WorkOrder, WorkOrderStates and WorkOrder_Queue.
		sqlImpl.addJoin(new Join("WorkOrderStates", "WorkOrder_Queue",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				1));

        // Select Columns
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));

        // Restrict to the records in the respective site(s)
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        siteCrit = sdpBridge.getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue");

        // This must follow the key filters, because setCriteria at the end replaces the criteria
        // set just after the loop.
        crit = crit.and(siteCrit);

        sqlImpl.setCriteria(crit);
        sqlImpl.setRange(new Range(1, 0));

        CVTableModel cvTableModel = null;

        Long woID = null;
        String title = null,priority = null,status = null;
        Boolean isServiceReq = null;

        try
        {
            cvTableModel = getTableModel(sqlImpl);
            for (int j = 0; j < cvTableModel.getRowCount(); j++)
            {
                LinkedHashMap hm = convertMap((HashMap) cvTableModel.getRow(j));
                LinkedHashMap tktDtls = new LinkedHashMap();

                // This key belongs to WorkOrder. The WorkOrderStates id selected above is kept
                // under its own table-qualified key.
                woID = (Long) hm.get("WorkOrder.WORKORDERID");

                title = (String) hm.get(Column.getColumn("WorkOrder", "TITLE").toString());
                priority = (String) hm.get(Column.getColumn("PriorityDefinition", "PRIORITYNAME").toString());
                status = (String) hm.get(Column.getColumn("StatusDefinition", "STATUSNAME").toString());
                isServiceReq = (Boolean) hm.get("WorkOrder.IS_CATALOG_TEMPLATE");

                tktDtls.put("WORKORDERID", woID);
                tktDtls.put("TITLE", title);
                tktDtls.put("PRIORITY", priority);
                tktDtls.put("STATUS", status);
                tktDtls.put("ISSERVICEREQ", isServiceReq);

                resultList.add(tktDtls);

            }
        }
        catch (Exception e)
        {
            // A failed query or row read is only printed, and the rows collected up to that point
            // are still returned.
            e.printStackTrace();
        }

        return resultList;
    }

// convert MB to Bytes
    public Long convertMBToBytes(String memoryValue) throws java.lang.Exception
	{
		// Every "MB" is removed, so "512MB" and "512 MB" both give 512. Lowercase "mb" is left in
		// and fails to parse.
		String tmp = memoryValue.replaceAll("MB", "").trim();
		Long mb = new Long(tmp);
		long megabyte = mb.longValue();
		// 512 MB gives 512*1024*1024 = 536870912 bytes. Inputs above 8796093022207 overflow long
		// without any error.
		return new Long(megabyte*1024*1024);
	}

// convert hh:mm to milliseconds
	   public Long convertToMS(String hourminutes) throws java.lang.Exception
	    {
			// At least two parts are required, or reading hhmm[1] throws. A third part such as
			// seconds is ignored.
			String[] hhmm = hourminutes.split(":");
			long hours   = (new Long(hhmm[0].trim())).longValue();
			long minutes = (new Long(hhmm[1].trim())).longValue();
			// Minutes are not range-checked, so "0:90" counts as 90 minutes. For example, "01:30"
			// gives 90 minutes, which is 5400000 ms.
			minutes = ((hours*60)+minutes);
			return new Long(minutes*60*1000);

	    }
}
