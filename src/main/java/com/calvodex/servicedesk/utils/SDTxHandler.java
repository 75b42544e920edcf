package com.calvodex.servicedesk.utils;

import javax.transaction.TransactionManager;

import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Runs a piece of work in one transaction: committed when it ends, rolled back when it throws.
 */
public class SDTxHandler {

    public interface TxWork {
        void run() throws Exception;
    }

    public static void runInTransaction(TxWork work) throws Exception {
        TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
        txnMgr.begin();
        try {
            work.run();
        } catch (Exception | Error e) {
            txnMgr.rollback();
            throw e;
        }
        txnMgr.commit();
    }
}
