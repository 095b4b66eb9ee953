/*
 * Stand-in for xUtils' LogUtils (xUtils is not served by any registry): the switches that let
 * the library write each log level.
 */
package com.lidroid.xutils.util;

public class LogUtils {
    public static boolean allowD = true;
    public static boolean allowI = true;
    public static boolean allowV = true;
}
