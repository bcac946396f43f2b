/*
 * Looks up localized texts by key in a resource bundle and fills {0}-style placeholders with the
 * given arguments through MessageFormat.
 */
package com.e2e.stingray.installer.base.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessageProvider {
    private final ResourceBundle bundle;

    public MessageProvider(String bundleName) {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public String getMessage(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
