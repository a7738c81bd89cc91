/*
 * Replaces an author ordinal with x and expects the row index check to name both the value and its
 * tag.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;

import org.junit.jupiter.api.Test;

class CheckRowIndexesTest {
    @Test
    void rowIndexThatIsNoNumberIsReported() throws Exception {
        reports(entry("rowindex", "2   Alan   Turing", "x   Alan   Turing"), "-d", "18",
                e -> () -> CheckRowIndexes.main(new String[] {"-c", conf(), "-i", e}), "18-0 Not a number: x(_Entry_author.Ordinal)");
    }
}
