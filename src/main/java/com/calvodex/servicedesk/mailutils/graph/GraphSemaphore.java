package com.calvodex.servicedesk.mailutils.graph;

import java.util.concurrent.Semaphore;

/**
 * The per-helpdesk semaphore that limits concurrent Graph calls (see GraphUtil.acquireLock).
 */
public class GraphSemaphore extends Semaphore {

    private static final long serialVersionUID = 1L;

    public GraphSemaphore(int permits, boolean fair) {
        super(permits, fair);
    }
}
