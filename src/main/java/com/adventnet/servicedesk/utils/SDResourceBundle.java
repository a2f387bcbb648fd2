package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The help desk's messages in one locale, from the properties bundle ServiceDeskResources on the class path.
 */
public class SDResourceBundle {

    private static final String BUNDLE_NAME = "ServiceDeskResources";

    private final ResourceBundle bundle;

    /**
     * The messages in the locale the request asks for (its Accept-Language).
     */
    public SDResourceBundle(HttpServletRequest request) {
        this(request.getLocale());
    }

    public SDResourceBundle(Locale locale) {
        this.bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    /**
     * The message for the key; a MissingResourceException when the bundle has no such message (callers fall back
     * to their own text on it).
     */
    public String getString(String key) throws MissingResourceException {
        return bundle.getString(key);
    }

    /**
     * The message for the key with its placeholders {0}, {1}, ... filled from the arguments.
     */
    public String getString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }

    /**
     * The messages in the user's locale.
     */
    public SDResourceBundle(Long userId) {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    /**
     * The messages in the locale; the flag (true: the locale is fixed, as for the US-English texts sent to outside
     * services) changes nothing in how they are read.
     */
    public SDResourceBundle(Locale locale, Boolean isFixedLocale) {
        this(locale);
    }

    /**
     * The messages in the server's default locale.
     */
    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        return new SDResourceBundle(Locale.getDefault());
    }

    /**
     * The messages in US English.
     */
    public static SDResourceBundle getDefaultUSLocaleResourceBundle() {
        return new SDResourceBundle(Locale.US);
    }
}
