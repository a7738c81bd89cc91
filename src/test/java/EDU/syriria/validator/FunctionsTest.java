/*
 * Drives the validation functions through validator.Main on the faulty and clean test entries,
 * using Fixture's shared database. Each parameterized row gives a Main option, a function number,
 * a function class and an expected message. The class's own main is then run by reflection and
 * reads what the Main run before it loaded, so that Main run must come first. Other tests cover
 * bad dates and NaN, a value-mandatory tag set by a temporary TAGS update, CheckLocalIds' boolean
 * result, and silence on the clean entry.
 */
package EDU.syriria.validator;

import static EDU.syriria.validator.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.validator.functions.CheckLocalIds;

import java.io.FileReader;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Every validation function on the faulty entry (through Main and its own main) and on the clean one,
 * but for those whose test in functions/ runs the clean entry too.
 */
class FunctionsTest {
    /**
     * The summary line Main prints when it finds nothing.
     */
    static final String QUIET = "Summary: 0 errors, 0 warnings";

    /** Own main of a function: the database holds the entry the Main run before loaded. */
    static String own(String cls, boolean streams, String entry) throws Exception {
        // Functions run under -d, and CheckSaveframeLinks, get the config and the entry as
        // options. The others get only the config path and read the entry already in the database.
        String[] args = streams ? new String[] {"-c", conf(), "-i", entry} : new String[] {conf()};
        // The main is looked up by name and invoked statically. The array is cast to Object so
        // that it goes in as the one String[] argument and is not spread as varargs.
        return run(false, () -> Class.forName("EDU.syriria.validator.functions." + cls)
                .getMethod("main", String[].class).invoke(null, (Object) args));
    }

    /**
     * Each row is option|number|class|message. A class of '-' means no own main is run. Number 98
     * means Main's output is not checked.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-f|0|CheckSaveFrames|0-2 Saveframe name does not match label: sample_1 (sample_one)",
        "-f|1|CheckInvalidTags|1-0 Unknown tag _Entry.Favourite_colour",
        "-f|2|CheckMandatoryTags|2-0 Missing tag: _Entry.Title",
        "-f|5|CheckTagOrder|5-0 Invalid tag order: _NMR_spectrometer.Manufacturer (6050) should be before",
        "-f|10|CheckFrameCodes|10-0 Saveframe not found: conditions_2",
        "-f|11|CheckDataTypes|11-1 Not an integer value: four (_Entity.Number_of_monomers)",
        "-f|12|CheckDataValues|12-0 Enumerated value is not in the list: jelly (_Sample.Type)",
        "-d|13|CheckRelatedTags|13-3 Cannot find parent tag _Entry.ID with value 15001 (_Assembly.Entry_ID)",
        "-d|14|-|14-3 Invalid local ID 2, should be 1",
        "-f|15|CheckEmptyRows|15-1 Empty loop row",
        "-d|18|CheckRowIndexes|18-1 Incorrect row index, expected 22(_Atom_chem_shift.ID)",
        "-d|20|CheckShiftStats|20-4 Chemical shift value out of range [53.13 +/- 5*1.98]",
        "-d|21|CheckShiftLoop|21-11 Invalid atom: HZ",
        "-d|22|CheckAmbiguityCodes|22-2 Ambiguity code 4 or 5",
        "-d|23|ExtractResidueSequence|23-1 Residue sequence in chem. shift loop does not match residue sequence in entity 1",
        "-f|32|CheckResidueSequence|32-3 Unknown residue code: Z",
        "-f|35|CheckSampleSaveframe|35-0 Mol_common_name or Entity_label must have a value",
        "-f|98|CheckTagDeps|3-2 Mandatory tag not found: _Assigned_chem_shift_list.ID",
        "-f|98|CheckAtoms|21-5 Unknown atom: HZ",
        "-f|98|CheckSaveframeLinks|13-1 Local IDs do not match: expected 1",
    })
    void functionReportsItsFault(String opt, String num, String cls, String fault) throws Exception {
        // This Main run loads FAULTY into the database that the own main then reads.
        String out = main("-i", FAULTY, opt, num);
        // For the number 98 rows, only the class's own main is asserted.
        if (!num.equals("98"))
            assertTrue(out.contains(fault), out);
        if (!cls.equals("-"))
            assertTrue(own(cls, opt.equals("-d") || cls.equals("CheckSaveframeLinks"), FAULTY).contains(fault), cls);
    }

    /** CheckDataTypes takes no float the dictionary's number form lacks, and no date the calendar lacks. */
    @Test
    void dataTypesRejectNaNAndDatesNotInTheCalendar() throws Exception {
        // Each pair edits a copy of the clean entry: the date becomes 29 February of a non-leap
        // year, and the field strength becomes NaN.
        String out = main("-i", Faults.entry("types", "2026-01-15", "2023-02-29", "Field_strength   600", "Field_strength   NaN"),
                "-f", "11");
        assertTrue(out.contains("11-3 Not a valid date: 2023-02-29") && out.contains("11-2 Not a floating-point value: NaN"), out);
    }

    @Test
    void registeredValidationFunctionsAreQuietOnTheCleanEntry() throws Exception {
        // Every -f function listed in the parameterized rows, except 32, 35 and the 98 group, is
        // run together on the clean entry.
        String out = main("-i", CLEAN, "-f", "0", "-f", "1", "-f", "2", "-f", "5", "-f", "10", "-f", "11", "-f", "12",
                "-f", "15");
        // The whole trimmed output must be the summary line alone, so any reported message fails
        // the test.
        assertEquals(QUIET, out.trim());
        // These two are the 98-group classes, run through their own main; the CheckTagDeps call
        // takes only the config path.
        assertEquals("", own("CheckTagDeps", false, CLEAN));
        assertEquals("", own("CheckSaveframeLinks", true, CLEAN));
    }

    /** A value-mandatory tag (here _Data_set.Type) may be left out with its category, not beside a tag of it. */
    @Test
    void valueMandatoryTagMayBeLeftOutWithItsCategory() throws Exception {
        // EditDb opens the same test database that Main uses.
        EditDb db = new EditDb();
        Statement st = db.star.getConnection().createStatement();
        // The change lands in the shared test database, so the finally block must put back 'O', or
        // later tests would see _Data_set.Type as value-mandatory.
        st.executeUpdate("UPDATE TAGS SET MANDATORY='V' WHERE TAGNAME='_Data_set.Type'");
        try {
            // With the whole category absent, the clean entry still passes.
            assertEquals(QUIET, main("-i", CLEAN, "-f", "2").trim());
            // The replacement adds a _Data_set loop holding only Count before the test_peptide
            // frame, so the category is present but Type is missing.
            String out = main("-i", Faults.entry("dataset", "   stop_\nsave_\n\nsave_test_peptide",
                    "   stop_\n\n   loop_\n      _Data_set.Count\n\n      1\n   stop_\nsave_\n\nsave_test_peptide"), "-f", "2");
            assertTrue(out.contains("2-0 Missing tag that requires a value: _Data_set.Type"), out);
        } finally {
            st.executeUpdate("UPDATE TAGS SET MANDATORY='O' WHERE TAGNAME='_Data_set.Type'");
            db.star.disconnect();
        }
    }

    /** CheckLocalIds.validate is false when it records errors, true on the clean entry. */
    @Test
    void localIdsResultTellsWhetherTheEntryPasses() throws Exception {
        EditDb db = new EditDb();
        // validate must return true only for clean.str. The file name doubles as the assertion
        // message.
        for (String e : new String[] {"faulty.str", "clean.str"})
            assertEquals(e.equals("clean.str"), new CheckLocalIds(new ErrorList(), db.load(e).config)
                    .validate(db.star.getConnection(), new FileReader("src/test/resources/entries/" + e)), e);
        db.star.disconnect();
    }

    @ParameterizedTest
    @ValueSource(strings = {"13", "14"})
    void dataValidationFunctionsAreQuietOnTheCleanEntry(String num) throws Exception {
        // Functions 13 and 14 run under -d on the clean entry; the trailing newline after the
        // summary is part of the check.
        String out = main("-i", CLEAN, "-d", num);
        assertTrue(out.endsWith(QUIET + "\n"), out);
        assertFalse(out.contains("ERR:") || out.contains("WARN:"), out);
    }
}
