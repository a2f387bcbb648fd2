package com.calvodex.servicedesk.mailutils.ews;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;

/**
 * Creates the ExchangeService the mail code talks to EWS with. The caller sets the URL, proxy,
 * credentials and tracing; this class fixes the protocol version, the timeout and, for app-only
 * OAuth, the mailbox the service acts for.
 */
public class CommonExchangeService {

    private static final Logger LOGGER = Logger.getLogger(CommonExchangeService.class.getName());

    private CommonExchangeService() {
    }

    /**
     * @param direction "incoming" or "outgoing", for the log
     * @param authType the server's auth type
     */
    public static ExchangeService getInstance(String direction, MailAuthType authType) {
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        service.setTimeout(MailUtilities.getInstance().getTimeOutForHTTP());
        LOGGER.log(Level.INFO, "Created {0} exchange service with {1} authentication", new Object[]{direction, authType == null ? null : authType.getValue()});
        return service;
    }

    /**
     * As above, acting for the mailbox whose SMTP address is given (application access, where
     * there is no signed-in user).
     */
    public static ExchangeService getInstance(String direction, MailAuthType authType, String impersonatedSmtpAddress) {
        ExchangeService service = getInstance(direction, authType);
        if (impersonatedSmtpAddress != null && !impersonatedSmtpAddress.trim().isEmpty()) {
            service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.SmtpAddress, impersonatedSmtpAddress.trim()));
        }
        return service;
    }
}
