package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Placeholders in default values of fields: a default value starting with '$' names a value known only when a
 * record is made, such as the user who makes it ($current_user) or the time ($current_time).
 */
public class PlaceHolderUtil {

    /**
     * The placeholders a default value may hold.
     */
    public enum PlaceHolder {
        CURRENT_USER("$current_user"),
        CURRENT_TIME("$current_time");

        private final String holder;

        PlaceHolder(String holder) {
            this.holder = holder;
        }

        public String getHolder() {
            return holder;
        }
    }

    private PlaceHolderUtil() {
    }

    /**
     * The placeholder written as the value (e.g. "$current_user"); IllegalArgumentException when the value is no
     * placeholder.
     */
    public static PlaceHolder getHolder(String value) {
        for (PlaceHolder holder : PlaceHolder.values()) {
            if (holder.getHolder().equalsIgnoreCase(value)) {
                return holder;
            }
        }
        throw new IllegalArgumentException("Not a placeholder: " + value);
    }

    /**
     * The value a field takes from its default value in the operation: a placeholder is replaced by what it
     * stands for now (the current user's id, the current time in milliseconds); any other value is kept.
     */
    public static Object autoFill(String defaultValue, Field field, EntityOperation operation) {
        if (defaultValue == null || !defaultValue.startsWith("$")) {
            return defaultValue;
        }
        PlaceHolder holder;
        try {
            holder = getHolder(defaultValue);
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
        switch (holder) {
            case CURRENT_USER:
                return ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            case CURRENT_TIME:
                return System.currentTimeMillis();
            default:
                return defaultValue;
        }
    }
}
