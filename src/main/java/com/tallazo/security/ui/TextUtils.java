package com.tallazo.security.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TextUtils
{
    /** Find all matched groups of a matching pattern.
     * @param pattern Regular expression to find matches.
     * @param input The input string.
     * @param fullMatch true to find the matched groups only when the whole input string matched
     *                  the pattern, false to find the matches in the input string.
     * @return The matched groups of the pattern.
     */
    public static String[] matchGroups(String pattern, String input, boolean fullMatch) {
        // Groups of every match are flattened in order. For example, "(\\w)(\\d)" on "a1 b2" gives
        // {"a", "1", "b", "2"}, and an unmatched optional group adds null. No match or an invalid
        // pattern returns null.
        try {
            Matcher matcher = Pattern.compile(pattern).matcher(input);
            // A whole-input match is tried first. If it succeeds, its groups are read, and the
            // following find() continues after it.
            boolean matched = matcher.matches();
            if (fullMatch && !matched) return null;
            else if (!matched && !matcher.find()) return null;

            List<String> groups = new ArrayList<>();
            do {
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    try {
                        groups.add(matcher.group(i));
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
            } while (matcher.find());

            return groups.toArray(new String[groups.size()]);
        } catch (PatternSyntaxException ex) {
            return null;
        }
    }

    /**
     * Get the code of the final consonant of the last character in given text. If the last
     * character is not a Korean syllable, it returns a code for the consonant of pronunciation
     * of the English letter or digit.
     * <ul><li><b>Code == 0: </b> indicates no final consonant or the input is empty. Usually
     * it means that the last word ends in a vowel.
     * <li><b>Code > 0: </b> indicates the last word ends in a consonant.
     * <li><b>Code < 0: </b> indicates the final consonant is unknown or unsupported (e.g. a
     * punctuation mark).</ul>
     */
    public static int getIntValueOfFinalConsonant(String text) {
        // "first" holds the last character. Hangul syllables give their final consonant index as
        // (code - 0xAC00) % 28, where 0 means none. For example, '말' U+B9D0 gives 3536 % 28 = 8,
        // the same ㄹ code returned for 'l', 'r', '1', '7' and '8'. Empty text returns 0.
        if (text.isEmpty()) return 0;

        /* Get final character from the sentence input */
        char first = text.toLowerCase(Locale.getDefault()).charAt(text.length() - 1);
        // The range 0x61 to 0x7A is 'a' to 'z' after lowercasing in the default locale.
        if ((first >= 0x61) && (first <= 0x7A)) /* English alphabet */ {
            switch (first) {
                case 'l':
                case 'r':
                    return 0x08; /* ㄹ */
                case 'm':
                case 'n':
                    return -0x01; /* 'm', 'n' and ㄹ can be weak consonants */
                default:
                    return 0;
            }
        } else if ((first >= 0x30) && (first <= 0x39)) /* Number (Standard reading type) */ {
            switch (first) {
                case '1': case '7': case '8':
                    return 0x08; /* ㄹ */
                case '2': case '4': case '5': case '9':
                    return 0x00; /* Vowel finals */
                case '0': case '3': case '6':
                default:
                    return -1; /* Reading type unknown */
            }
        } else if ((first >= 0xAC00) && (first <= 0xD7A3)) /* Hangul syllables */ {
            return (first - 0xAC00) % 0x1C;
        } else return -1; /* Unsupported character */
    }
}
