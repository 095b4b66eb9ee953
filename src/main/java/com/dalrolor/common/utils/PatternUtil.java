/*
 * Delegates to StringUtils.matches, so null input gives false instead of throwing.
 */
package com.dalrolor.common.utils;

/**
 * Whole-string regular expression check.
 */
public class PatternUtil {

    public static boolean matches(String input, String regex) {
        return StringUtils.matches(input, regex);
    }
}
