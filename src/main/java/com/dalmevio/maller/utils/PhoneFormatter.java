/*
 * Formats numbers that start with 7 into the mask "+7-(XXX)-XXX-XX-XX", either all at once from 11
 * digits or step by step from partly typed input. That mask is 18 characters long, which
 * LONG_NUMBER and checkPhoneNumber take as a complete number, and createRightNumber strips a
 * formatted string back to its digits.
 */
package com.dalmevio.maller.utils;

public class PhoneFormatter {
    private static final int LONG_NUMBER = 18;

    public static String format(String unformattedNumber)
            throws IllegalAccessException {
        // Null, a missing leading 7 or any length other than 11 is rejected with
        // IllegalAccessException.
        if (unformattedNumber == null
                || !unformattedNumber.startsWith("7")
                || (unformattedNumber.length() != 11)) {
            throw new IllegalAccessException("Incorrect phone number");
        } else {
            // "79161234567" becomes "+7-(916)-123-45-67".
            return String.format("+7-(%s)-%s-%s-%s",
                    unformattedNumber.substring(1, 4),
                    unformattedNumber.substring(4, 7),
                    unformattedNumber.substring(7, 9),
                    unformattedNumber.substring(9, 11));
        }
    }

    /**
     * Drops the first four characters as the "+7-(" prefix, keeps only digits from the rest and
     * inserts ")-" after three digits and "-" after six and eight; "+7-(91612" becomes
     * "+7-(916)-12". Input of 18 or more characters is cut to 18 and returned unchanged.
     */
    public static String phoneFormattedString(String number) {
        if (number.length() >= LONG_NUMBER)
            return number.substring(0, LONG_NUMBER);

        String filtred = new String();
        if (number.length() < 4)
            return "+7-(";
        String afterPrefix = number.substring(4);

        // Input of exactly four characters reaches here with an empty remainder.
        if (afterPrefix.length() == 0)
            return "+7-(";
        char c;
        for (int i = 0; i < afterPrefix.length(); i++) {
            c = afterPrefix.charAt(i);
            if (c >= '0' && c <= '9')
                filtred += c;
        }
        if (filtred.length() <= 3)
            return "+7-(" + filtred;

        String res = "+7-(";

        res += filtred.substring(0, 3) + ")-";

        if (filtred.length() <= 6)
            return res + filtred.substring(3);
        res += filtred.substring(3, 6) + "-";

        if (filtred.length() <= 8)
            return res + filtred.substring(6);

        return res + filtred.substring(6, 8) + "-" + filtred.substring(8);
    }

    public static boolean checkPhoneNumber(String number) {
        // True only for the full 18-character mask such as "+7-(916)-123-45-67".
        return number.length() == LONG_NUMBER;
    }

    public static String createRightNumber(String number) {
        // "+7-(916)" gives "7916".
        String onlyDigits = number.replaceAll("[^0-9]", "");
        return onlyDigits;
    }
}
