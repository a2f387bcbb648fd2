package com.calvodex.servicedesk.notification.form;

/**
 * The content of a notification being composed (the form the notification settings fill), which the MSP edition's
 * util (MSPDeskUtilStub.modifyNotifyFormForMSP) may adjust per customer account. Nothing in this build reads or
 * fills its fields: the MSP edition is not licensed.
 */
public class NotificationContentForm {

    public NotificationContentForm() {
    }
}
