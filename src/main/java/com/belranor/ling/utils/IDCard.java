package com.belranor.ling.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Checks a Chinese resident ID number (18 characters). */
public class IDCard {

    /**
     * One weight per digit of the first 17. The weighted sum mod 11 indexes CHECK_CODES, e.g. a
     * remainder of 2 needs 'X'.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * True when the number has 17 digits and a check character (digit or X), its birth date
     * (characters 7 to 14) is a real day between 1900 and today, and the check character matches.
     * Declared to throw ParseException as callers catch it; a date that is no real day gives false.
     */
    public static boolean IDCardValidate(String number) throws ParseException {
        // A lower-case x is accepted; the number is upper-cased before the check.
        if (number == null || !number.toUpperCase(Locale.US).matches("\\d{17}[\\dX]")) {
            return false;
        }
        number = number.toUpperCase(Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Non-lenient, so a date such as month 02, day 30 is rejected instead of rolled over.
        format.setLenient(false);
        // This parse overload returns null on bad input instead of throwing.
        Date birth = format.parse(number.substring(6, 14), new ParsePosition(0));
        if (birth == null || birth.after(new Date()) || Integer.parseInt(number.substring(6, 10)) < 1900) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == number.charAt(17);
    }
}
