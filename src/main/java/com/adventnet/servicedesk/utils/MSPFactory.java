package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.MSPDeskUtilStub;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the edition-specific (MSP / SCP) helpers, loaded by class name once.
 */
public class MSPFactory {

    private static final Logger LOGGER = Logger.getLogger(MSPFactory.class.getName());

    /** The implementation of MSPDeskUtilStub, loaded by name. */
    public static final String MSP_DESK_UTIL_CLASS = "com.adventnet.servicedesk.utils.MSPDeskUtilImpl";

    private static MSPDeskUtilStub mspDeskUtil = null;

    private MSPFactory() {
    }

    public static synchronized MSPDeskUtilStub getMSPDeskUtil() {
        if (mspDeskUtil == null) {
            try {
                mspDeskUtil = (MSPDeskUtilStub) Class.forName(MSP_DESK_UTIL_CLASS).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                LOGGER.log(Level.SEVERE, "Unable to load " + MSP_DESK_UTIL_CLASS, e);
                throw new IllegalStateException("Unable to load " + MSP_DESK_UTIL_CLASS, e);
            }
        }
        return mspDeskUtil;
    }

    /**
     * The accounts (customers) of the MSP edition.
     */
    public static AccountUtilStub getAccountUtil() {
        return AccountUtilStub.INSTANCE;
    }

    /**
     * The asset helpers of the MSP edition.
     */
    public static MSPAssetUtil getMSPAssetUtil() {
        return MSPAssetUtil.INSTANCE;
    }
}
