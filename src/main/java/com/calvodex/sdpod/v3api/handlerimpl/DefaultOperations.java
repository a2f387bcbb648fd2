package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * The convenience operations every entity handler serves.
 */
public enum DefaultOperations {
    METAINFO("metainfo"),
    ALLOWED_VALUES("allowed_values"),
    HISTORY("history"),
    TOTAL_COUNT("total_count"),
    GET_LIST("get_list"),
    IMAGES("images");

    private final String operationName;

    DefaultOperations(String operationName) {
        this.operationName = operationName;
    }

    /** The operation of that name (a leading "_" is ignored), or null. */
    public static DefaultOperations getOperation(String name) {
        if (name == null) {
            return null;
        }
        String plain = name.startsWith("_") ? name.substring(1) : name;
        for (DefaultOperations operation : values()) {
            if (operation.operationName.equals(plain)) {
                return operation;
            }
        }
        return null;
    }
}
