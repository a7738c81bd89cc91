/*
 * Checks the STAR writers Unparse, LoopTable, validator.unparse and CreateTemplate on entries
 * loaded into one shared EditDb. Each test loads its entry into that database, runs a writer and
 * checks the text, partly by reloading it or by comparing the order of frames and tags. unparse
 * calls Unparse.main with the shared settings and reads back the file it wrote.
 */
package EDU.syriria.stardb;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WriterTest {
    /**
     * Shared by all tests; since they change its contents, each one loads its own entry first.
     */
    static EditDb db;

    @BeforeAll
    static void dictionary() throws Exception { db = new EditDb(); }

    /** Runs Unparse.main with the test settings and the given options, returns the written text. */
    static String unparse(String... opts) throws Exception {
        // Under target in the working directory, read back as ISO-8859-1.
        Path out = Path.of("target", "writer-out.str");
        // The four fixed options come first, then the caller's options.
        String[] a = new String[opts.length + 4];
        System.arraycopy(new String[] {"-c", db.conf, "-o", out.toString()}, 0, a, 0, 4);
        System.arraycopy(opts, 0, a, 4, opts.length);
        Unparse.main(a);
        return Files.readString(out, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    void unparseWritesAnEntryThatLoadsBackToTheSameRows() throws Exception {
        db.load("clean.str");
        // Each non-null value with its frame, tag and loop row; equal results before and after the
        // reload show that the written text loads back to the same rows.
        String rows = "SELECT s.NAME,t.NAME,v.VAL,v.LOOPROW FROM ENTRYSFS s JOIN ENTRYTAGS t ON t.SFID=s.ID"
                + " JOIN ENTRYVALS v ON v.TAGID=t.ID WHERE v.VAL IS NOT NULL ORDER BY s.NAME,t.NAME,v.LOOPROW";
        String before = db.rows(rows);
        String text = unparse();
        assertTrue(text.startsWith("data_15000\n"), text);
        db.validator.load(new FileReader("target/writer-out.str"));
        assertEquals(before, db.rows(rows));
    }

    @Test
    void loopTableWritesOneLoop() throws Exception {
        db.load("clean.str");
        // The id of the author loop is passed to LoopTable as -l.
        String id = db.rows("SELECT LOOPID FROM ENTRYTAGS WHERE NAME='_Entry_author.Family_name'");
        LoopTable.main(new String[] {"-l", id, "-c", db.conf, "-o", "target/writer-loop.str"});
        String text = Files.readString(Path.of("target/writer-loop.str"));
        assertTrue(text.contains("    loop_\n        _Entry_author.Ordinal\n"), text);
        // Columns are padded with four spaces, and a blank line comes before stop_.
        assertTrue(text.contains("        2    Alan    Turing      15000    \n\n    stop_"), text);
    }

    @Test
    void sortedOutputFollowsTheDictionaryAndReindexingNumbersRowsWithoutIndexes() throws Exception {
        db.load("edit.str");
        // Without options, frames keep the order of the file, and a missing Ordinal is written as
        // ?.
        String plain = unparse();
        assertTrue(plain.indexOf("save_assembly") < plain.indexOf("save_peptide"));
        assertTrue(plain.contains("        ?    Ada "), plain);
        // -s puts frames in dictionary order, so peptide comes first; -i numbers the rows 1 and 2.
        String sorted = unparse("-s", "-i");
        assertTrue(sorted.indexOf("save_peptide") < sorted.indexOf("save_assembly"), sorted);
        assertTrue(sorted.contains("        1    Ada ") && sorted.contains("        2    Alan "), sorted);
        db.load("faulty.str"); // an unknown tag stays where the file has it, unless sorted
        plain = unparse();
        assertTrue(plain.indexOf("_Entry.ID") < plain.indexOf("_Entry.Favourite_colour"), plain);
        // With -s, the tag unknown to the dictionary moves ahead of _Entry.ID.
        sorted = unparse("-s");
        assertTrue(sorted.indexOf("_Entry.ID") > sorted.indexOf("_Entry.Favourite_colour"), sorted);
    }

    @Test
    void sortTagsSelectedOrdersTheValidatorsOutput() throws Exception {
        db.load("edit.str");
        db.validator.deselectAll();
        // Only option 80 stays selected, and with it the validator's own unparse orders frames as
        // -s does; it is deselected at the end because db is shared.
        db.validator.select(80);
        StringWriter w = new StringWriter();
        assertTrue(db.validator.unparse(new PrintWriter(w)));
        assertTrue(w.toString().indexOf("save_peptide") < w.toString().indexOf("save_assembly"));
        db.validator.deselect(80);
    }

    @Test
    void aSecondSaveOnTheSameConnectionWritesTheSameText() throws Exception {
        // Its own connection, closed after the two writes.
        EditDb fresh = new EditDb().load("edit.str"); // a new session: no statements of other tests
        StringWriter first = new StringWriter(), second = new StringWriter();
        assertTrue(fresh.validator.unparse(new PrintWriter(first)));
        assertTrue(fresh.validator.unparse(new PrintWriter(second)));
        fresh.star.close();
        assertEquals(first.toString(), second.toString());
    }

    @Test
    void addedCommentsKeepTheEntrysOwn() throws Exception {
        db.load("edit.str");
        // With -m, the entry's own comment stays in front of entry_information, and a boxed
        // comment with the frame name is added before save_assembly.
        String text = unparse("-m");
        assertTrue(text.contains("# entry comment\n\nsave_entry_information"), text);
        assertTrue(text.contains("##############\n#  assembly  #\n##############\n\nsave_assembly"), text);
    }

    @Test
    void createTemplateBuildsOneFilledLoopPerLoopCategory() throws Exception {
        CreateTemplate.main(new String[] {db.conf});
        // After CreateTemplate, every loop has at least one tag.
        assertEquals("0", db.rows("SELECT COUNT(*) FROM ENTRYLOOPS l WHERE NOT EXISTS (SELECT ID FROM ENTRYTAGS t WHERE t.LOOPID=l.ID)"));
        String text = unparse();
        assertTrue(text.startsWith("# Blank NMR-STAR file."), text);
        // Template frames are named after their category with the suffix _one.
        assertTrue(text.contains("save_entry_information_one\n    _Entry.Sf_category"), text);
        assertTrue(text.contains("    loop_\n        _Entry_author.Ordinal\n"), text);
        // Each loop gets one row with Ordinal 1 and ? in the other columns.
        assertTrue(text.contains("        1    ?    ?    ?    \n"), text);
    }
}
