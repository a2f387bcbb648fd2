package com.calvodex.servicedesk.framework.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Base of the help desk's own forms.
 */
public class SDPBaseForm extends ActionForm {
}
