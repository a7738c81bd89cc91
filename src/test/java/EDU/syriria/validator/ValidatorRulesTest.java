/*
 * Checks the rules beneath the validator's jobs: the error limit, how the summary counts
 * severities, what a metadata-only load stores compared with a full load, the entry's NMR-STAR
 * version against the dictionary, and when a dependency makes a loop mandatory. Most tests build a
 * Validator from a Config and a Star_DB and feed it entry text through a StringReader. They then
 * query the tables and disconnect at the end.
 */
package EDU.syriria.validator;

import static EDU.syriria.validator.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.stardb.Star_DB;

import java.io.StringReader;
import java.sql.Connection;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The rules the validator's jobs rest on. */
class ValidatorRulesTest {
    /**
     * Counts the stored tags of the chemical shift loop: 0 after the metadata-only load and 14
     * after a full load of the clean entry.
     */
    static final String SHIFT_TAGS = "SELECT COUNT(*) FROM ENTRYTAGS WHERE NAME LIKE '_Atom_chem_shift.%'";

    @Test
    void errorLimitFromMainOrConfigStopsTheRun() throws Exception {
        String all = main("-i", FAULTY, "-f", "0", "-f", "1", "-f", "2");
        assertTrue(all.contains("2-0 Missing tag: _Entry.Title") && !all.contains("Too many previous errors"), all);
        // With -x 2 the run stops once two errors are found, so the later missing-title error is
        // never reached and the cut-off message appears instead.
        String limited = main("-i", FAULTY, "-f", "0", "-f", "1", "-f", "2", "-x", "2");
        assertTrue(limited.contains("Too many previous errors") && !limited.contains("Missing tag"), limited);
    }

    @Test
    void summaryCountsCriticalAndOrdinaryErrorsAndWarnings() throws Exception {
        assertTrue(main("-i", FAULTY, "-f", "1", "-f", "30").endsWith("\nSummary: 2 errors, 1 warnings\n"));
        ErrorList errs = new ErrorList();
        // One CRIT and one INFO error give a summary of 1 error and 0 warnings, so an INFO entry
        // counts as neither.
        errs.add(new Error(Severity.CRIT, 1, 0, 1, "c"));
        errs.add(new Error(Severity.INFO, 1, 1, 1, "i"));
        assertTrue(run(false, () -> errs.printErrors(System.out)).endsWith("Summary: 1 errors, 0 warnings\n"));
        java.io.StringWriter w = new java.io.StringWriter();
        // printErrors also accepts a Writer and ends with the same summary line as when it prints
        // to System.out.
        errs.printErrors(w);
        assertTrue(w.toString().endsWith("Summary: 1 errors, 0 warnings\n"), w.toString());
    }

    @Test
    void metadataLoadKeepsDataLoopsOutFullLoadStoresThemAndTheLoaderIsReused() throws Exception {
        Config cfg = new Config(conf());
        Validator v = new Validator(new ErrorList(), cfg, new Star_DB(cfg.getProperties()));
        String clean = Files.readString(Path.of(CLEAN));
        // The metadata load leaves out the shift loop's tags but stores the six
        // _Sample_condition_variable tags.
        assertTrue(v.loadMetadata(new StringReader(clean)));
        assertEquals("0", query(SHIFT_TAGS));
        assertEquals("6", query("SELECT COUNT(*) FROM ENTRYTAGS WHERE NAME LIKE '_Sample_condition_variable.%'"));
        // An unterminated quoted value makes load return false; the next load on the same
        // Validator still returns true, so a failed load does not spoil the loader.
        assertFalse(v.load(new StringReader("data_x\nsave_a\n _Entry.ID 'open\nsave_\n")));
        assertTrue(v.load(new StringReader(clean)));
        assertEquals("14", query(SHIFT_TAGS));
        // 308 stored values over the 14 shift columns means 22 rows per column in the clean
        // entry's shift loop.
        assertEquals("308", query("SELECT COUNT(*) FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME LIKE '_Atom_chem_shift.%'"));
        v.getStar().disconnect();
    }

    @Test
    void entryVersionIsCheckedAgainstTheDictionary() throws Exception {
        Config cfg = new Config(conf());
        ErrorList errs = new ErrorList();
        Validator v = new Validator(errs, cfg, new Star_DB(cfg.getProperties()));
        String clean = Files.readString(Path.of(CLEAN));
        assertTrue(v.load(new StringReader(clean)));
        // A clean load adds nothing to the list, and the list is not cleared between loads, so the
        // later assertions search the text accumulated by both altered entries.
        assertEquals(0, errs.size());
        v.load(new StringReader(clean.replace("NMR_STAR_version            3.1", "NMR_STAR_version            3.0")));
        assertTrue(errs.toString().contains("NMR-STAR version in the entry (3.0) does not match dictionary (3.1)"), errs.toString());
        v.load(new StringReader(clean.replace("_Entry.NMR_STAR_version", "_Entry.Version_missing")));
        assertTrue(errs.toString().contains("No NMR-STAR version in the entry"), errs.toString());
        v.getStar().disconnect();
    }

    /** A loop tag that a dependency makes mandatory makes its loop mandatory, whatever loop tags follow it. */
    @Test
    void loopTagMadeMandatoryByADependencyMakesTheLoopMandatory() throws Exception {
        Config cfg = new Config(conf());
        Validator v = new Validator(new ErrorList(), cfg, new Star_DB(cfg.getProperties()));
        assertTrue(v.load(new StringReader(Files.readString(Path.of(CLEAN)))));
        Connection c = v.getStar().getConnection();
        // _Atom_chem_shift.ID is mandatory when _Entry.ID is 15000
        c.createStatement().executeUpdate("INSERT INTO TAGDEPS SELECT 30, '15000', SEQ, 'M' FROM TAGS WHERE TAGNAME='_Atom_chem_shift.ID'");
        c.commit();
        try {
            int sf = Integer.parseInt(EditDb.rows(c, "SELECT SFID FROM ENTRYTAGS WHERE NAME='_Atom_chem_shift.ID'"));
            // The loop is judged through a different tag of the same saveframe and still comes out
            // mandatory, because another tag of that loop is mandatory.
            assertEquals(Dictionary.TAG_MANDATORY, Dictionary.checkLoopMandatory(c, sf, "_Atom_chem_shift.Atom_isotope_number"));
        } finally {
            c.createStatement().executeUpdate("DELETE FROM TAGDEPS WHERE CTLVALUE='15000'");
            c.commit();
            v.getStar().disconnect();
        }
    }
}
