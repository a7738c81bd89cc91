/*
 * Runs ToCSV.main on STAR input and reads the five CSV files it writes into the working directory
 * (entryinfo, entrysfs, entryloops, entrytags, entryvals). The run helper deletes them in a
 * finally block, so a failing test leaves none behind for the next one. The tests check how values
 * are unquoted, how comments attach to the items after them and how parse errors are reported.
 */
package EDU.syriria.stardb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import EDU.syriria.Printed;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToCSVTest {
    @TempDir Path dir;
    /**
     * Set by each run call, so a test can check the messages of its last run.
     */
    String err;

    /** Runs ToCSV on the input; returns the five files (written in the working directory, then removed). */
    private Map<String, String> run(String input) throws Exception {
        Files.writeString(dir.resolve("in.str"), input);
        Map<String, String> files = new HashMap<>();
        try {
            // The inner Printed.out swallows stdout; only stderr is kept in err.
            err = Printed.err(() -> Printed.out(() -> ToCSV.main(new String[] {"-i", dir + "/in.str"})));
            for (String t : new String[] {"info", "sfs", "loops", "tags", "vals"})
                files.put(t, Files.readString(Path.of("entry" + t + ".csv")));
        } finally {
            for (String t : new String[] {"info", "sfs", "loops", "tags", "vals"})
                Files.deleteIfExists(Path.of("entry" + t + ".csv"));
        }
        return files;
    }

    @Test
    void writesBlockFramesTagsLoopsAndValues() throws Exception {
        Map<String, String> f = run("# made by hand\ndata_t\nsave_info\n _E.Bare 1.5\n _E.Single 'it's'\n"
                + " _E.Double \"a b\"\n # the frame\n _E.Frame $other\n _E.Text\n;\n first\nsecond\n;\n"
                + " loop_\n  _L.A _L.B\n  1 x\n  2 y\n stop_\nsave_\n");
        // The comment in front of the data block is kept in its info row.
        assertEquals("t,2,1,# made by hand,\n", f.get("info"));
        assertEquals("0,,,info,3,1,,\n", f.get("sfs"));
        assertEquals("0,0,,14,2,,\n", f.get("loops"));
        assertTrue(f.get("tags").contains("3,0,,,_E.Frame,8,2,# the frame,\n4,0,,,_E.Text,9,2,,\n5,0,0,,_L.A,15,3,,\n6,0,0,,_L.B,15,8,,\n"), f.get("tags"));
        // Quotes are stripped, $other loses its $, the text field loses the space before first and
        // is CSV-quoted because it holds a newline, and the loop values carry row numbers 0 and 1.
        assertEquals("0,0,,,1.5,13,4,10,,,|\n1,1,,,it's,9,5,12,,,|\n2,2,,,a b,10,6,12,,,|\n"
                + "3,3,,,other,12,8,11,,,|\n4,4,,,\"first\nsecond\",11,10,1,,,|\n5,5,0,,1,13,16,3,0,,|\n"
                + "6,6,0,,x,13,16,5,0,,|\n7,5,0,,2,13,17,3,1,,|\n8,6,0,,y,13,17,5,1,,|\n", f.get("vals"));
    }

    @Test
    void valuesWithACommaOrADoubleQuoteAreQuoted() throws Exception {
        Map<String, String> f = run("data_t\n_A.b 'x, y'\n_A.c\n;\nsay \"hi\"\nbye\n;\n");
        // A comma forces quoting, and each double quote inside is doubled, so "hi" becomes ""hi"".
        assertEquals("0,0,,,\"x, y\",9,2,6,,,|\n1,1,,,\"say \"\"hi\"\"\nbye\",11,4,1,,,|\n", f.get("vals"));
    }

    @Test
    void unterminatedQuoteIsAnErrorAtItsLine() throws Exception {
        Map<String, String> f = run("data_t\n_A.b 1\n_A.c 'open\n_A.d 2\n");
        assertTrue(err.contains("Parse error in line 3, col 6: unterminated quote"), err);
        // The values before the error are not written either; the file is empty.
        assertEquals("", f.get("vals"));
    }
}
