package com.calvodex.servicedesk.actionplugin.executor;

/**
 * An action that an action plug-in (custom function, trigger, webhook) runs for a module.
 */
public interface ActionInterface {
}
