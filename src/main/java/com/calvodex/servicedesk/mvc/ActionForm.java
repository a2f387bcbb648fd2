package com.calvodex.servicedesk.mvc;

/**
 * Base of the forms that carry a request's input to an action.
 */
public abstract class ActionForm {
}
