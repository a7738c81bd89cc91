package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckRowIndexesTest {
    @Test
    void rowIndexThatIsNoNumberIsReported() throws Exception {
        String bad = entry("rowindex", "2   Alan   Turing", "x   Alan   Turing");
        String fault = "18-0 Not a number: x(_Entry_author.Ordinal)";
        assertTrue(main("-i", bad, "-d", "18").contains(fault));
        assertTrue(run(() -> CheckRowIndexes.main(new String[] {"-c", conf(), "-i", bad})).contains(fault));
        assertQuiet(main("-i", CLEAN, "-d", "18"));
        assertEquals("", run(() -> CheckRowIndexes.main(new String[] {"-c", conf(), "-i", CLEAN})));
    }
}
