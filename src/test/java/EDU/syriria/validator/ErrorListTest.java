/*
 * Checks the exact stderr text of ErrorList's own self-test, including its summary line, and how
 * duplicate errors are counted.
 */
package EDU.syriria.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import EDU.syriria.Printed;
import org.junit.jupiter.api.Test;

class ErrorListTest {
    @Test
    void selfTestPrintsSortedErrorsAndCounts() throws Exception {
        String err = Printed.err(() -> ErrorList.main(new String[0]));
        assertEquals("\nERR:0:0-0 0, added first\n\nERR:1:0-1 1, added third\n\nERR:0:0-2 2, added second\n"
                + "\nSummary: 3 errors, 0 warnings\n", err);
    }

    @Test
    void anErrorWithoutMessageIsListedOnce() {
        ErrorList errs = new ErrorList();
        errs.add(new Error(Severity.ERR, 3, 2));
        errs.add(new Error(Severity.ERR, 3, 2));
        errs.add(new Error(Severity.ERR, 3, 2, -1, "with message"));
        // The two identical errors without a message count as one; the error with a message is a
        // separate entry, so the size is 2.
        assertEquals(2, errs.size());
    }
}
