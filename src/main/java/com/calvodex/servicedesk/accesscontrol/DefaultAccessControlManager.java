package com.calvodex.servicedesk.accesscontrol;

/**
 * The help desk's access-control manager: decides what a user may see and do.
 */
public class DefaultAccessControlManager {
}
