package com.adventnet.servicedesk;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * A form whose input includes user-defined (additional) fields, for example the details of a user being added.
 */
public class UDFForm extends SDPBaseForm {
}
