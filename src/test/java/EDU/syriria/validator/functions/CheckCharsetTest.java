/*
 * Reports a text value holding a non-ASCII character with a single message, in which the value's
 * line break is printed as an escaped \n.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;

import org.junit.jupiter.api.Test;

class CheckCharsetTest {
    @Test
    void nonAsciiTextFieldIsReportedOnOneLine() throws Exception {
        reports(entry("charset", "Backbone and side-chain", "Backbone and\nside-chain \u00b1"), "-f", "19",
                e -> () -> CheckCharset.main(new String[] {conf()}), "19-1 Non-ASCII character in Backbone and\\nside-chain ");
    }
}
