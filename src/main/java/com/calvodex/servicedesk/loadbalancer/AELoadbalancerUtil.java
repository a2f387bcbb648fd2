/*
 * The node's view of the load-balanced (clustered) setup: whether a load balancer is set up, whether this node is
 * the primary, and the state of the external cache server that the nodes share. This install runs as one node
 * without a load balancer, so it is its own primary and never waits for a restart from the cluster.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.zoho.mickey.ha.HAUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AELoadbalancerUtil {

    private static final Logger LOGGER = Logger.getLogger(AELoadbalancerUtil.class.getName());

    private static final AELoadbalancerUtil INSTANCE = new AELoadbalancerUtil();

    private volatile boolean externalCacheServerRunning = false;

    private volatile String throttleCacheServerIP = null;

    /**
     * Whether the licence allows a load-balanced setup; set from the licence when its state is loaded
     * (MDHLicense.initLicenseProps). No licence: false.
     */
    public static Boolean isLBLicense = false;

    private AELoadbalancerUtil() {
    }

    public static AELoadbalancerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * False: no load balancer is set up, this node serves alone.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * True when this node is the primary node: without a load balancer the single node is the primary.
     */
    public boolean isPrimary() {
        return !isEnabled();
    }

    /**
     * True when this install runs behind a load balancer (the nodes then share the common caches): not so here.
     */
    public boolean isLBSetup() {
        return isEnabled();
    }

    /**
     * True when the load balancer is switched on in the node's settings file; this install has no such setting.
     */
    public boolean isEnabledFromFile() {
        return false;
    }

    /**
     * Marks the load-balanced setup as stopped because the licence no longer allows it (the caller checks that it
     * is switched on in the settings file, which it never is here).
     */
    public void updateStatusToLicenseExpired() {
        LOGGER.log(Level.SEVERE, "The licence does not allow a load-balanced setup; it is marked licence expired");
    }

    /**
     * True when a secondary node must restart to follow the primary; a single node never has to.
     */
    public boolean isRestartRequired() {
        return false;
    }

    /**
     * The address of the node that serves the requests under high availability (this node, since only the
     * serving node runs the program), or null when high availability is off.
     */
    public String getServingNodeIPIfHAEnabled() throws UnknownHostException {
        if (!HAUtil.isHAEnabled()) {
            return null;
        }
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Points the request throttles' cache at the external cache server on the given address.
     */
    public void updateThrottleCacheConfiguration(String cacheServerIP) {
        this.throttleCacheServerIP = cacheServerIP;
        LOGGER.log(Level.INFO, "Throttle cache now uses the external cache server at " + cacheServerIP);
    }

    /**
     * Records whether the external cache server is up, after it was started or stopped.
     */
    public void setExternalCacheServerRunning(boolean running) {
        this.externalCacheServerRunning = running;
        LOGGER.log(Level.INFO, "External cache server running : " + running);
    }

    /**
     * True when global search is switched off for the load-balanced nodes; without a load balancer it is not.
     */
    public boolean isLuceneSearchDisabled() {
        return false;
    }
}
