/*
 * Runs each command-line entry point of the validator and the metadata loaders through its main
 * method. It then checks the printed text, the written error files, the database contents and the
 * exit status. Several tests depend on call order: one run loads an entry and a later run reads
 * what the database then holds. One test swaps the user.home system property and restores it in a
 * finally block so that later tests see the old value.
 */
package EDU.syriria.validator;

import static EDU.syriria.validator.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.Printed;
import EDU.syriria.stardb.AddDictionaryInfo;
import EDU.syriria.stardb.LoadMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The validator's entry points, each started from its main. */
class ValidatorJobsTest {
    @Test
    void mainListsFunctionsAndCategoriesAndReportsUnknownNumbers() throws Exception {
        // The count is taken after trimming and splitting the -hfuncs listing on newlines, so
        // registering or removing a function changes the expected 39.
        assertEquals(39, main("-hfuncs").trim().split("\n").length);
        assertEquals("Function categories:\nValidation\nData validation\nEditing\n", main("-hcats"));
        String usage = run(true, () -> Main.main(new String[] {"-h"}));
        assertTrue(usage.contains("-x NUM: stop after NUM errors"), usage);
        // Function numbers are given as repeated -f options; 98 is not registered, so it is
        // reported by number, while 1 is accepted in the same run.
        String[] args = {"-c", conf(), "-i", CLEAN, "-f", "98", "-f", "1"};
        String err = run(true, () -> Main.main(args));
        assertTrue(err.contains("No such function: 98"), err);
    }

    @Test
    void mainWithoutLoadingValidatesWhatTheDatabaseHolds(@TempDir Path dir) throws Exception {
        // Function 98 names no function, as the test above shows, so this run only loads the
        // faulty entry into the database.
        main("-i", FAULTY, "-f", "98");
        // The -n run checks what is already stored, so the unknown-tag error can only come from
        // the entry loaded by the previous call; swapping the two calls breaks the assertion.
        main("-n", "-f", "1", "-o", dir + "/errs");
        assertTrue(Files.readString(dir.resolve("errs")).contains("1-0 Unknown tag _Entry.Favourite_colour"));
    }

    @Test
    void jeditRunsValidationAndDataFunctionsOnTheMetadata(@TempDir Path dir) throws Exception {
        String[] args = {"-c", conf(), "-i", FAULTY, "-f", "5", "-f", "13", "-o", dir + "/errs"};
        run(false, () -> Jedit.main(args));
        String out = Files.readString(dir.resolve("errs"));
        assertTrue(out.contains("5-0 Invalid tag order") && out.contains("13-3 Cannot find parent tag _Entry.ID"), out);
    }

    @Test
    void settingsWithoutFunctionsOrWithADatabaseThatDoesNotOpen(@TempDir Path dir) throws Exception {
        String text = Files.readString(Path.of(conf()));
        Path nofuncs = dir.resolve("nofuncs.properties"), nodb = dir.resolve("nodb.properties");
        // With (?m), ^ matches at every line start, so only the Validator.functions line and its
        // newline are removed from the copied settings.
        Files.writeString(nofuncs, text.replaceAll("(?m)^Validator\\.functions=.*\\n", ""));
        Files.writeString(nodb, text.replace("jdbc:hsqldb:", "jdbc:nosuch:"));
        // no Validator.functions: the -f functions run, none without -f
        String out = main("-i", FAULTY, "-f", "5", "-c", nofuncs.toString());
        assertTrue(out.contains("5-0 Invalid tag order"), out);
        assertEquals("Summary: 0 errors, 0 warnings", main("-i", FAULTY, "-c", nofuncs.toString()).trim());
        // Jedit ends with status 5 when the database does not open
        String[] args = {"-c", nodb.toString(), "-i", FAULTY, "-f", "5"};
        assertEquals(5, Printed.exit(() -> run(true, () -> Jedit.main(args))));
    }

    @Test
    void validatorMainReadsTheConfigInTheHomeDirectory(@TempDir Path home) throws Exception {
        Files.copy(Path.of(conf()), home.resolve("validator.properties"));
        String old = System.getProperty("user.home");
        // The settings are looked up under the home directory, so user.home is pointed at the
        // temporary copy here and restored in the finally block.
        System.setProperty("user.home", home.toString());
        try {
            String out = run(false, () -> Validator.main(new String[] {FAULTY}));
            assertTrue(out.contains("0-2 Saveframe name does not match label") && out.contains("35-0 Mol_common_name"), out);
            // no Validator.functions: nothing runs, and nothing is wrong
            Files.writeString(home.resolve("validator.properties"),
                    Files.readString(Path.of(conf())).replaceAll("(?m)^Validator\\.functions=.*\\n", ""));
            assertEquals("", run(false, () -> Validator.main(new String[] {FAULTY})));
        } finally {
            System.setProperty("user.home", old);
        }
    }

    @Test
    void loadMetadataThenAddDictionaryInfo(@TempDir Path dir) throws Exception {
        run(true, () -> LoadMetadata.main(new String[] {"-c", conf(), "-i", CLEAN, "-o", dir + "/sql"}));
        assertTrue(Files.readString(dir.resolve("sql")).contains("INSERT INTO ENTRYINFO"));
        // Nine saveframes have a category after the first load; the run with -d leaves none, and
        // AddDictionaryInfo brings all nine back from the dictionary.
        assertEquals("9", query("SELECT COUNT(*) FROM ENTRYSFS WHERE CATEGORY IS NOT NULL"));
        run(true, () -> LoadMetadata.main(new String[] {"-c", conf(), "-i", CLEAN, "-d"}));
        assertEquals("0", query("SELECT COUNT(*) FROM ENTRYSFS WHERE CATEGORY IS NOT NULL"));
        run(false, () -> AddDictionaryInfo.main(new String[] {conf()}));
        assertEquals("9", query("SELECT COUNT(*) FROM ENTRYSFS WHERE CATEGORY IS NOT NULL"));
    }

    @Test
    void loadMetadataThatFailsEndsWithStatus1(@TempDir Path dir) throws Exception {
        assertEquals(1, Printed.exit(() -> run(true, () -> LoadMetadata.main(new String[] {"-c", conf(), "-i", dir + "/none.str"}))));
    }
}
