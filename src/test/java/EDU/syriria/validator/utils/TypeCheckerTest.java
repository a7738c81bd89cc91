package EDU.syriria.validator.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TypeCheckerTest {

    @Test
    void intsFloatsAndDates() {
        for (String s : new String[] {"0", "-12", "+7"})
            assertTrue(TypeChecker.isInt(s), s);
        for (String s : new String[] {null, "", "1.0", "1e3", " 1", "0x1F"})
            assertFalse(TypeChecker.isInt(s), s);
        for (String s : new String[] {"1", "-1.", ".5", "+2.5e-3", "6.02E23"})
            assertTrue(TypeChecker.isFloat(s), s);
        for (String s : new String[] {null, ".", "NaN", "1f", "0x1p3", "1e", "1.2.3"})
            assertFalse(TypeChecker.isFloat(s), s);
        assertTrue(TypeChecker.isIsoDate("2024-02-29"));
        for (String s : new String[] {null, "2023-02-29", "2024-13-01", "2024-1-05", "05/01/2024", "+12024-01-01"})
            assertFalse(TypeChecker.isIsoDate(s), s);
    }
}
