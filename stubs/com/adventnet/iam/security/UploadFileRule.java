/*
 * Stand-in for the security framework's UploadFileRule (com.adventnet.iam.security): what an uploaded file must be
 * (the form field, the kind of content, the largest size, the allowed extensions). Written from its callers in this
 * project; SecurityUtil.validateFileViaApi checks a file against it.
 */
package com.adventnet.iam.security;

public class UploadFileRule {

    private final String contentTypeName;
    private final long maxSizeInKB;
    private final String[] allowedExtensions;

    /**
     * The field name, xssPattern and fileNameRegex (named patterns of the framework) are not checked here.
     * @param contentTypeName the kind of content: "image" or "csv" (plain text)
     * @param allowedExtensions the extensions with their dot, e.g. ".csv"
     */
    public UploadFileRule(String fieldName, String contentTypeName, long maxSizeInKB, String[] allowedExtensions,
            String xssPattern, String fileNameRegex) {
        this.contentTypeName = contentTypeName;
        this.maxSizeInKB = maxSizeInKB;
        this.allowedExtensions = allowedExtensions;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public long getMaxSizeInKB() {
        return maxSizeInKB;
    }

    public String[] getAllowedExtensions() {
        return allowedExtensions;
    }
}
