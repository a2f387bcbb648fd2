// Part of the data-access framework replacement: the javax.transaction.TransactionManager that
// DataAccess.getTransactionManager() returns. begin() binds one connection to the thread; every
// DataAccess/RelationalAPI call on that thread uses it until commit() or rollback().
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import java.sql.SQLException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class TransactionManagerImpl implements TransactionManager {

    private final ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<>();

    public void begin() throws NotSupportedException, SystemException {
        if (RelationalAPI.getInstance().isInTransaction()) {
            throw new NotSupportedException("Nested transactions are not supported");
        }
        try {
            RelationalAPI.getInstance().beginTransaction();
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
        rollbackOnly.remove();
    }

    public void commit() throws RollbackException, SystemException {
        boolean doomed = Boolean.TRUE.equals(rollbackOnly.get());
        rollbackOnly.remove();
        try {
            RelationalAPI.getInstance().endTransaction(!doomed);
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
        if (doomed) {
            throw new RollbackException("Transaction was marked for rollback");
        }
    }

    public void rollback() throws SystemException {
        rollbackOnly.remove();
        try {
            RelationalAPI.getInstance().endTransaction(false);
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    public void setRollbackOnly() {
        rollbackOnly.set(Boolean.TRUE);
    }

    public int getStatus() {
        if (!RelationalAPI.getInstance().isInTransaction()) {
            return Status.STATUS_NO_TRANSACTION;
        }
        return Boolean.TRUE.equals(rollbackOnly.get()) ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
    }

    /** Timeouts are not enforced. */
    public void setTransactionTimeout(int seconds) {
    }

    /**
     * The JTA interface returns the calling thread's Transaction, or null when none is active, but
     * this stub throws UnsupportedOperationException instead.
     */
    public Transaction getTransaction() {
        throw new UnsupportedOperationException("getTransaction");
    }

    /**
     * In JTA, suspend detaches and returns the thread's transaction and resume reattaches one, but
     * here both throw UnsupportedOperationException.
     */
    public Transaction suspend() {
        throw new UnsupportedOperationException("suspend");
    }

    public void resume(Transaction transaction) {
        throw new UnsupportedOperationException("resume");
    }
}
