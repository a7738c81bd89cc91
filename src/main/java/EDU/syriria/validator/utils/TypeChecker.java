package EDU.syriria.validator.utils;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * Checks the text of STAR values against the dictionary value types INTEGER, FLOAT and DATE.
 * Each returns false for null.
 */
public final class TypeChecker {

    private TypeChecker() {
    }

    /** An optional sign and decimal digits. */
    public static boolean isInt(String s) {
        return s != null && s.matches("[+-]?\\d+");
    }

    /** A decimal number with optional sign, point and exponent (no NaN, hex or type suffix). */
    public static boolean isFloat(String s) {
        return s != null && s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    }

    /** A yyyy-MM-dd date that exists in the calendar. */
    public static boolean isIsoDate(String s) {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}"))
            return false;
        try {
            LocalDate.parse(s);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
