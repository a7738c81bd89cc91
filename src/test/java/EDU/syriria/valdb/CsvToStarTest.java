/*
 * Runs CsvToStar's main on the reference data directory and checks the STAR text it prints on
 * standard output. That text is a data_tables block opening with the NOMENCLATURES frame, holds an
 * alanine row and an ATOMNOM frame, and has twelve frames in all.
 */
package EDU.syriria.valdb;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.Printed;
import org.junit.jupiter.api.Test;

class CsvToStarTest {
    @Test
    void mainWritesTheReferenceTables() throws Exception {
        String[] out = new String[1];
        Printed.err(() -> out[0] = Printed.out(() -> CsvToStar.main(new String[] {"stubs/data/refdata"})));
        String s = out[0];
        assertTrue(s.startsWith("data_tables\n\nsave_NOMENCLATURES\n    loop_\n        _ID\n        _NAME\n\n        0 BMRB\n"), s);
        assertTrue(s.contains("        1 0 ALA A ALANINE 0\n"), s);
        assertTrue(s.contains("save_ATOMNOM\n"), s);
        // Splitting at each newline followed by save_ and a capital letter gives one piece more
        // than there are frame headers, so twelve headers give thirteen pieces.
        assertEquals(12, s.split("\nsave_[A-Z]").length - 1);
    }
}
