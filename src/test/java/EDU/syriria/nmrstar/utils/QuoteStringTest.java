/*
 * Checks how QuoteString.main writes each argument as a STAR value, one per line.
 */
package EDU.syriria.nmrstar.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import EDU.syriria.Printed;
import org.junit.jupiter.api.Test;

class QuoteStringTest {
    @Test
    void mainPrintsEachArgumentQuoted() throws Exception {
        String out = Printed.out(() -> QuoteString.main(new String[] {"abc", "a b", "'x y", "a\nb", "_t"}));
        // abc stays bare; a space, a leading apostrophe or a leading underscore gives double
        // quotes; a newline gives a semicolon-delimited text field, which starts on a line of its
        // own.
        assertEquals("abc\n\"a b\"\n\"'x y\"\n\n;\na\nb\n;\n\"_t\"\n", out);
    }
}
