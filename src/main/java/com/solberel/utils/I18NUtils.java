/*
 * Returns the default locale in language_country form, for example zh_CN.
 */
package com.solberel.utils;

import java.util.Locale;

public class I18NUtils {
    /** 当前语言环境，如 zh_CN */
    public static String getCurrent() {
        return Locale.getDefault().toString();
    }
}
