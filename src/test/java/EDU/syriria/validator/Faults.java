package EDU.syriria.validator;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.Printed;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;

/**
 * Test helper for the tests of single validation functions: copies of the clean test entry with
 * faults written in, and runs on the database of Fixture.
 */
public final class Faults {
    public static final String CLEAN = Fixture.CLEAN;

    private Faults() {}

    /** The test settings file (the database is built on first use). */
    public static String conf() throws Exception { return Fixture.conf(); }

    /** Writes the clean entry, each (from, to) pair replaced, as NAME.str in the test directory; returns its path. */
    public static String entry(String name, String... pairs) throws Exception {
        conf();
        String text = Files.readString(Paths.get(CLEAN));
        for (int i = 0; i < pairs.length; i += 2) {
            assertTrue(text.contains(pairs[i]), "not in the clean entry: " + pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Path p = Paths.get(Fixture.DIR, name + ".str");
        Files.writeString(p, text);
        return p.toString();
    }

    /** Standard output of validator.Main with the test settings. */
    public static String main(String... args) throws Exception { return Fixture.main(args); }

    /** Standard output of a function's own main. */
    public static String run(Printed.Body b) throws Exception { return Fixture.run(false, b); }

    /** Asserts that a printed error list holds no error or warning. */
    public static void assertQuiet(String out) {
        assertTrue(out.trim().endsWith("Summary: 0 errors, 0 warnings"), out);
        assertFalse(out.contains("ERR:") || out.contains("WARN:") || out.contains("CRIT:"), out);
    }

    /**
     * Asserts that Main OPT NUM and the function's own main (given the entry; the others read what Main
     * loaded) report each fault on the bad entry, and that both stay quiet on the clean entry.
     */
    public static void reports(String bad, String opt, String num, Function<String, Printed.Body> own, String... faults)
            throws Exception {
        String out = main("-i", bad, opt, num), mine = run(own.apply(bad));
        for (String f : faults)
            assertTrue(out.contains(f) && mine.contains(f), out + mine);
        assertQuiet(main("-i", CLEAN, opt, num));
        assertEquals("", run(own.apply(CLEAN)));
    }
}
