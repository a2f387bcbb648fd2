package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * Runs a piece of work in one database transaction: committed when the work returns, rolled back
 * when it throws (the exception then goes on to the caller). Work started inside a transaction
 * that is already open joins it.
 */
public class SDTxHandler {

    private static final Logger LOGGER = Logger.getLogger(SDTxHandler.class.getName());

    private SDTxHandler() {
    }

    public interface Transaction {
        void execute() throws Exception;
    }

    public static void runInTransaction(Transaction transaction) throws Exception {
        TransactionManager transactionManager = ResourcesUtil.getInstance().getUserTransaction();
        if (transactionManager.getStatus() != Status.STATUS_NO_TRANSACTION) {
            transaction.execute();
            return;
        }
        transactionManager.begin();
        try {
            transaction.execute();
        } catch (Exception ex) {
            try {
                transactionManager.rollback();
            } catch (Exception rollbackEx) {
                LOGGER.log(Level.SEVERE, "Rollback failed", rollbackEx);
            }
            throw ex;
        } catch (Error err) {
            transactionManager.rollback();
            throw err;
        }
        transactionManager.commit();
    }
}
