package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckCharsetTest {
    @Test
    void nonAsciiTextFieldIsReportedOnOneLine() throws Exception {
        String bad = entry("charset", "Backbone and side-chain", "Backbone and\nside-chain \u00b1");
        String fault = "19-1 Non-ASCII character in Backbone and\\nside-chain ";
        assertTrue(main("-i", bad, "-f", "19").contains(fault));
        assertTrue(run(() -> CheckCharset.main(new String[] {conf()})).contains(fault));
        assertQuiet(main("-i", CLEAN, "-f", "19"));
        assertEquals("", run(() -> CheckCharset.main(new String[] {conf()})));
    }
}
