package com.dalrolor.common.utils;

import java.util.Calendar;

/**
 * Checks an 18-character resident identity card number of the People's Republic of China:
 * 17 digits then a check character (digit or X), a known province code, a real birth date not in
 * the future, and the ISO 7064 MOD 11-2 check character. The reason of the last failure is kept
 * until reset.
 */
public class IdCardValidator {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CHARS = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
    private static final int[] PROVINCES = {
            11, 12, 13, 14, 15, 21, 22, 23, 31, 32, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 46,
            50, 51, 52, 53, 54, 61, 62, 63, 64, 65, 71, 81, 82, 83};

    private String error;

    public boolean isValid(String idNumber) {
        error = check(idNumber);
        return error == null;
    }

    /**
     * Forgets the result of the last check.
     */
    public void reset() {
        error = null;
    }

    private String check(String id) {
        if (id == null || id.length() != 18) {
            return "length";
        }
        for (int i = 0; i < 17; i++) {
            if (!Character.isDigit(id.charAt(i))) {
                return "digits";
            }
        }
        if (!isProvince(Integer.parseInt(id.substring(0, 2)))) {
            return "province";
        }
        if (!isBirthDate(Integer.parseInt(id.substring(6, 10)), Integer.parseInt(id.substring(10, 12)),
                Integer.parseInt(id.substring(12, 14)))) {
            return "birth date";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        if (Character.toUpperCase(id.charAt(17)) != CHECK_CHARS[sum % 11]) {
            return "check character";
        }
        return null;
    }

    private static boolean isProvince(int code) {
        for (int province : PROVINCES) {
            if (province == code) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBirthDate(int year, int month, int day) {
        if (year < 1900 || month < 1 || month > 12 || day < 1) {
            return false;
        }
        Calendar birth = Calendar.getInstance();
        birth.clear();
        birth.set(year, month - 1, 1);
        if (day > birth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        birth.set(Calendar.DAY_OF_MONTH, day);
        return !birth.after(Calendar.getInstance());
    }
}
