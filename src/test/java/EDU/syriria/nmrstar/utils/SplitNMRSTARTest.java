/*
 * Runs SplitNMRSTAR.main on an input file: the save frame named with -n goes to the -s file and
 * the rest of the entry to the -o file, while syntax errors are reported on stderr, which the
 * split helper returns.
 */
package EDU.syriria.nmrstar.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import EDU.syriria.Printed;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplitNMRSTARTest {
    /**
     * JUnit gives each test a fresh directory, so in.str, a.str and rest.str never carry over.
     */
    @TempDir Path dir;

    private String split(String input) throws Exception {
        Files.writeString(dir.resolve("in.str"), input);
        return Printed.err(() -> SplitNMRSTAR.main(new String[] {"-n", "a", "-s", dir + "/a.str",
                "-i", dir + "/in.str", "-o", dir + "/rest.str"}));
    }

    @Test
    void writesNamedFrameApartAndKeepsTextField() throws Exception {
        split("data_x\nsave_a\n_A.t\n;\nline 1\n  line 2\n;\nsave_\nsave_b\n_B.v 'p q'\nsave_\n");
        // The split-off frame gets a data block named data_save_a, a tab after the tag, and its
        // text field lines unchanged, leading spaces included.
        assertEquals("data_save_a\n\nsave_a\n_A.t\t\n;\nline 1\n  line 2\n;\nsave_\n",
                Files.readString(dir.resolve("a.str")));
        // The rest keeps its data_x header, and 'p q' is rewritten with double quotes.
        assertEquals("data_x\nsave_b\n_B.v\t\"p q\"\nsave_\n\n", Files.readString(dir.resolve("rest.str")));
    }

    @Test
    void syntaxErrorGivesLineAndColumn() throws Exception {
        String err = split("data_x\n_A.b 1\n;\nnever closed\n");
        assertTrue(err.contains("Syntax error at line 3 column 1"), err);
    }
}
