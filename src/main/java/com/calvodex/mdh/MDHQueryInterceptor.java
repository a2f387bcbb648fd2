package com.calvodex.mdh;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.QueryInterceptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The persistence interceptor that MDHSettings.updateHelpdeskCriteria(SelectQuery, boolean isCalledViaInterceptor)
 * is written for: every read through DataAccess gets the current portal's criteria, and every UpdateQuery and
 * DeleteQuery gets the table's portal criteria (updateHelpdeskCriteria(table, allowCommonData)): like a read, a write
 * reaches the current portal's rows and the rows shared by all portals, except while a portal is being deleted,
 * when it reaches that portal's rows alone (its deletion empties every portal table). MDHSettings decides whether
 * anything is added (MDH setup or a portal being created or deleted, asset build, common tables); writes also keep
 * the skips of the select path: none when the ESM check is switched off for the thread, or without a current portal.
 * Reads that the scoping code itself makes pass through unscoped. Rows added on portal tables get the current portal,
 * and portal tables' generated keys come from the portal's key block (below). Registered at start by SDStartupListener.
 */
public class MDHQueryInterceptor implements QueryInterceptor {

    private static final ThreadLocal<Boolean> SCOPING = new ThreadLocal<>();

    private interface Work<T> {
        T run() throws Exception;
    }

    /** Runs the work with the reads it makes passing through unscoped; its failures come out as DataAccessException. */
    private static <T> T unscoped(Work<T> work) throws DataAccessException {
        boolean outermost = SCOPING.get() == null;
        SCOPING.set(Boolean.TRUE);
        try {
            return work.run();
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            if (outermost) {
                SCOPING.remove();
            }
        }
    }

    @Override
    public void interceptSelect(SelectQuery query) throws DataAccessException {
        if (SCOPING.get() != null) {
            return;
        }
        unscoped(() -> {
            MDHSettings.getInstance().updateHelpdeskCriteria(query, true);
            return null;
        });
    }

    /**
     * A row added on a table whose rows all belong to one portal (a HELPDESKID that refers to the portal and is never
     * empty, which the scoping matches exactly) is the current portal's when it names none.
     */
    @Override
    public void interceptWrite(PersistenceRequest request) throws DataAccessException {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (request.getOperationType() != 600 || helpdeskId == null || helpdeskId <= 0 || Boolean.TRUE.equals(MDHThreadLocal.getCanSkipEsmCheck())) {
            return;
        }
        DataObject added = ((ModifyPersistenceRequest) request).getDataObject();
        unscoped(() -> {
            for (String tableName : request.getTableList()) {
                TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
                if (MDHSettings.getInstance().isDirectMDHTable(tableName) && !definition.getColumnDefinitionByName("HELPDESKID").isNullable()) {
                    for (Iterator<?> rows = added.getRows(tableName); rows.hasNext();) {
                        Row row = (Row) rows.next();
                        if (row.get("HELPDESKID") == null) {
                            row.set("HELPDESKID", helpdeskId);
                        }
                    }
                }
            }
            return null;
        });
    }

    /**
     * A key generated on a portal table comes from the current portal's key block: the one after the last key handed
     * out (its SDSeqGenState row "<table>.<column>", for the default portal its SeqGenState row), else the start of
     * the portal's block; after a used-up block, the portal's next block (MDHSettings.getNewStartSequence). The
     * default portal's keys also stay above its table's database sequence, which gave the seed rows theirs, and move
     * the sequence up with them.
     */
    @Override
    public Long getGeneratedValue(String tableName, String columnName) throws DataAccessException {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        MDHSettings settings = MDHSettings.getInstance();
        if (SCOPING.get() != null || helpdeskId == null || helpdeskId <= 0) {
            return null;
        }
        boolean defaultPortal = helpdeskId.equals(settings.getDefaultHelpdeskId());
        String seqTable = defaultPortal ? "SeqGenState" : MDHFactory.SDSEQGENSTATE;
        return unscoped(() -> {
            if (!settings.isMDHTable(tableName) || MDHFactory.SDSEQGENSTATE.equalsIgnoreCase(tableName)) {
                return null;
            }
            String seqName = tableName + "." + columnName;
            Criteria criteria = new Criteria(Column.getColumn(seqTable, "SEQNAME"), seqName, 0);
            if (!defaultPortal) {
                criteria = criteria.and(new Criteria(Column.getColumn(seqTable, "HELPDESKID"), helpdeskId, 0));
            }
            while (true) {
                DataObject state = DataAccess.get(seqTable, criteria);
                Row row = state.getFirstRow(seqTable);
                if (row == null) {
                    Long next = aboveSequence(defaultPortal, tableName, columnName, settings.getStartSeqenceValue(helpdeskId));
                    row = new Row(seqTable);
                    row.set("SEQNAME", seqName);
                    if (!defaultPortal) {
                        row.set("HELPDESKID", helpdeskId);
                    }
                    row.set("CURRENTBATCHEND", next);
                    state.addRow(row);
                    DataAccess.update(state);
                    return next;
                }
                Long last = (Long) row.get("CURRENTBATCHEND");
                Long next = last + 1;
                for (Map.Entry<Long, Long> block : settings.getAllowedRange(helpdeskId).entrySet()) {
                    if (block.getKey() <= last && last.equals(block.getValue())) {
                        next = settings.getNewStartSequence(helpdeskId, block.getKey(), seqName);
                    }
                }
                next = aboveSequence(defaultPortal, tableName, columnName, next);
                // Takes the key only if no other request moved the last key meanwhile (the update waits for a
                // transaction holding the row and then matches nothing); otherwise reads the state again.
                UpdateQuery claim = new UpdateQueryImpl(seqTable);
                claim.setUpdateColumn("CURRENTBATCHEND", next);
                claim.setCriteria(criteria.and(new Criteria(Column.getColumn(seqTable, "CURRENTBATCHEND"), last, 0)));
                if (DataAccess.update(claim) > 0) {
                    return next;
                }
            }
        });
    }

    /** For the default portal, the greater of the key and the table's next sequence value, the sequence set to it. */
    private static Long aboveSequence(boolean defaultPortal, String tableName, String columnName, Long next) throws Exception {
        if (!defaultPortal) {
            return next;
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT setval(s::regclass, GREATEST(?, nextval(s::regclass))) FROM pg_get_serial_sequence(?, ?) s WHERE s IS NOT NULL")) {
            statement.setLong(1, next);
            statement.setString(2, SQLGenerator.name(tableName));
            statement.setString(3, columnName.toLowerCase());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getLong(1) : next;
            }
        }
    }

    @Override
    public Criteria getWriteCriteria(String tableName) throws DataAccessException {
        if (SCOPING.get() != null || Boolean.TRUE.equals(MDHThreadLocal.getCanSkipEsmCheck())
                || (MDHThreadLocal.getHelpdesk() == null && !MDHThreadLocal.isOnlyCommonDataToBeFetched())) {
            return null;
        }
        return unscoped(() -> {
            MDHSettings settings = MDHSettings.getInstance();
            return settings.updateHelpdeskCriteria(tableName, !settings.isHelpDeskDeletionInProcess());
        });
    }
}
