package com.calvodex.servicedesk.customfilter.util;

/**
 * The operations on saved list-view filters (custom views) whose permission a module decides.
 */
public enum FilterOperation {
    ADD_FILTER,
    CREATE_PUBLIC_FILTER,
    CREATE_CLOSELY_SHARED_FILTER,
    UPDATE_FILTER,
    DELETE_FILTER,
    VIEW_FILTER
}
