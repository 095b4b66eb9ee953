package com.dalrolor.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits names into words for the search lists: a word is a run of Chinese characters or a run of
 * other letters and digits; spaces, punctuation and brackets separate words. For example
 * "第301医院(南院)" gives 第, 301, 医院 and 南院.
 */
public class WordSplitter {
    private static final int SEPARATOR = 0;
    private static final int HAN = 1;
    private static final int OTHER = 2;

    public static Set<String> split(String text) {
        Set<String> words = new LinkedHashSet<String>();
        if (text == null) {
            return words;
        }
        StringBuilder word = new StringBuilder();
        int wordKind = SEPARATOR;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            int kind = kindOf(codePoint);
            if (kind != wordKind && word.length() > 0) {
                words.add(word.toString());
                word.setLength(0);
            }
            if (kind != SEPARATOR) {
                word.appendCodePoint(codePoint);
            }
            wordKind = kind;
            i += Character.charCount(codePoint);
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }

    /**
     * One word set per name, in the order of names.
     */
    public static List<Set<String>> buildWordSets(List<String> names) {
        List<Set<String>> sets = new ArrayList<Set<String>>();
        for (String name : names) {
            sets.add(split(name));
        }
        return sets;
    }

    private static int kindOf(int codePoint) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
            return HAN;
        }
        return Character.isLetterOrDigit(codePoint) ? OTHER : SEPARATOR;
    }
}
