/*
 * Runs each editing function on edit.str and reads back what it wrote through the one shared
 * EditDb. Registered functions go through Main with -e and their numbers, via edit, which fails on
 * any CRIT in the output. Other functions go through own, which reloads edit.str and then calls
 * the function's main. Variant entries are written into target by regex replacement, or built by
 * Faults.entry, and loaded the same way. Every edit and own call loads an entry again, so each
 * test reads only its latest run, and tests that change dictionary flags restore them in a finally
 * block.
 */
package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Faults;
import EDU.syriria.validator.Main;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each editing function on the test entry edit.str: through Main -e -f N where registered, else its own main. */
class EditingFunctionsTest {
    /**
     * Created once before all tests; supplies the settings path, config, Star_DB and error list
     * that every test shares.
     */
    static EditDb db;
    static final String ENTRY = "src/test/resources/entries/edit.str";

    @BeforeAll
    static void dictionary() throws Exception { db = new EditDb(); }

    /** Main -c CONF -i edit.str -e -f N...; returns the printed error list, which must hold no CRIT. */
    static String edit(int... nums) throws Exception { return edit(ENTRY, nums); }

    /** The same on another entry. */
    static String edit(String entry, int... nums) throws Exception {
        // The fixed options come first, then one -f per number in the order given.
        List<String> a = new ArrayList<>(List.of("-c", db.conf, "-i", entry, "-e"));
        for (int n : nums) { a.add("-f"); a.add(Integer.toString(n)); }
        String out = Printed.out(() -> Main.main(a.toArray(new String[0])));
        // Failing on any CRIT line stops a test from passing on an entry that could not be loaded
        // or edited.
        assertFalse(out.contains("CRIT"), out);
        return out;
    }

    /** Writes edit.str with each (regex, replacement) pair applied as target/edit-NAME.str; returns its path. */
    static String entry(String name, String... pairs) throws Exception {
        String text = Files.readString(Paths.get(ENTRY));
        // Patterns and replacements must come in twos; each replaceAll works on the text left by
        // the pairs before it, and the patterns are regular expressions.
        for (int i = 0; i < pairs.length; i += 2)
            text = text.replaceAll(pairs[i], pairs[i + 1]);
        // The target directory has to exist already, since Files.writeString does not create it;
        // reusing a name overwrites the earlier file.
        Path p = Paths.get("target", "edit-" + name + ".str");
        Files.writeString(p, text);
        return p.toString();
    }

    /** Loads edit.str, then runs a function's own main on what the database holds. */
    static String own(Printed.Body main) throws Exception {
        // Loading first resets the database to edit.str, so a main that takes no entry works on
        // fresh data.
        db.load("edit.str");
        return Printed.out(main);
    }

    @Test
    void insertValues72() throws Exception {
        edit(72);
        assertEquals("NMR", db.vals("_Entry.Experimental_method"));
        assertEquals("3.1", db.vals("_Entry.Original_NMR_STAR_version"));
        assertEquals("peptide", db.vals("_Entity.Name"));
        // vals joins the values of all rows with semicolons, so only the first software name is
        // compared.
        assertEquals("software_1", db.vals("_Software.Name").split(";")[0]);
        assertEquals("Homo", db.vals("_Entity_natural_src.Genus"));
        assertEquals("coli", db.vals("_Entity_experimental_src.Host_org_species"));
        // Without an assembly saveframe the steps after the paramagnetic flag still run.
        edit(entry("noassembly", "(?s)save_assembly.*?save_\n", ""), 72);
        assertEquals("Homo", db.vals("_Entity_natural_src.Genus"));
    }

    @Test
    void markFramecodeValues73() throws Exception {
        edit(73);
        assertEquals("12", db.rows("SELECT v.DELIMITER FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME=?",
                "_Experiment.Sample_label"));
    }

    @Test
    void trimValues74() throws Exception {
        edit(74);
        assertEquals("Edited entry", db.vals("_Entry.Title"));
        assertEquals("NMR Tools", db.vals("_Vendor.Name"));
    }

    @Test
    void fixFramecodes75() throws Exception {
        edit(75);
        assertEquals("assembly", db.vals("_Assembly.Sf_framecode"));
        assertEquals("my_peptide", db.vals("_Entity_assembly.Entity_label"));
    }

    @Test
    void addRowIndexes85() throws Exception {
        edit(85);
        assertEquals("1;2", db.vals("_Entry_author.Ordinal"));
    }

    @Test
    void insertShiftReference87() throws Exception {
        edit(87);
        assertEquals("H;C", db.vals("_Chem_shift_ref.Atom_type"));
        assertEquals("DSS;DSS", db.vals("_Chem_shift_ref.Mol_common_name"));
        // Values come back in row order, so H's ratio 1.0 comes before C's 0.251449530.
        assertEquals("1.0;0.251449530", db.vals("_Chem_shift_ref.Indirect_shift_ratio"));
        // ref_1 (flagged, no loop) gets its DSS rows, which the clean entry's flagged frame also holds.
        String e = Faults.entry("refs", "ref.Atom_isotope_number", "ref.Atom_isotope", "reference.ID               1",
                "reference.ID 1 _Chem_shift_reference.IUPAC_default_1H yes", "save_chem_shift_reference_1", "save_ref_1"
                + " _Chem_shift_reference.Sf_category chem_shift_reference _Chem_shift_reference.IUPAC_default_1H yes"
                + " _Chem_shift_reference.IUPAC_default_13C yes save_ save_chem_shift_reference_1");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", e, "-e", "-f", "87"}));
        // Two flagged reference frames with two DSS rows each give the four atom types H;C;H;C.
        assertEquals("H;C;H;C", db.vals("_Chem_shift_ref.Atom_type"));
    }

    @Test
    void insertDataSetCount88() throws Exception {
        edit(88);
        assertEquals("assigned_chemical_shifts;chem_shift_reference;sample", db.vals("_Data_set.Type"));
        assertEquals("1;1;1", db.vals("_Data_set.Count"));
    }

    @Test
    void removeComments90AndAddComments200() throws Exception {
        String banner = "SELECT PRECOMMENT FROM ENTRYSFS WHERE NAME=?";
        edit(200);
        assertEquals("# entry comment", db.rows(banner, "entry_information"));
        // The banner is the saveframe name framed in #: "#  assembly  #" has 1+2+8+2+1 = 14
        // characters, matching the 14 # characters above and below it.
        assertEquals("##############\n#  assembly  #\n##############", db.rows(banner, "assembly"));
        edit(90);
        assertEquals("0", db.rows("SELECT COUNT(*) FROM ENTRYSFS WHERE PRECOMMENT IS NOT NULL"));
        edit(90, 200);
        // With 90 and 200 in one run a banner is still present, so the removal does not wipe out
        // what the addition writes.
        assertTrue(db.rows(banner, "entry_information").contains("#  entry information  #"));
    }

    @Test
    void expandSpectrometerList91() throws Exception {
        edit(91);
        assertEquals("NMR_spectrometer", db.rows("SELECT CATEGORY FROM ENTRYSFS WHERE NAME='spectrometer_1'"));
        assertEquals("Bruker", db.vals("_NMR_spectrometer.Manufacturer"));
        // The second of two spectrometer saveframes starts on a line of its own.
        edit(entry("spectrometers", "(1   Bruker   Avance   600\n)", "$1      2   Varian   Inova    800\n"), 91);
        // Distinct LINE values are counted rather than rows, so the count shows the two saveframes
        // start on different lines.
        assertEquals("2", db.rows("SELECT COUNT(DISTINCT LINE) FROM ENTRYSFS WHERE CATEGORY='NMR_spectrometer'"));
    }

    @Test
    void expandExperimentList93() throws Exception {
        edit(93);
        assertEquals("2D 1H-15N HSQC", db.vals("_NMR_spec_expt.Name"));
        assertEquals("sample_1", db.vals("_NMR_spec_expt.Sample_label"));
    }

    @Test
    void insertResidueLoop95EditResidueLabels97InsertResidueSequence106() throws Exception {
        // Function 95 alone stores one-letter codes, 97 turns them into three-letter labels, and
        // adding 106 rebuilds the canonical one-letter sequence.
        edit(95);
        assertEquals("G;A;G;A", db.vals("_Entity_poly_seq.Mon_ID"));
        assertEquals("1;2;3;4", db.vals("_Entity_comp_index.ID"));
        edit(95, 97);
        assertEquals("GLY;ALA;GLY;ALA", db.vals("_Entity_poly_seq.Mon_ID"));
        edit(95, 97, 106);
        assertEquals("GAGA", db.vals("_Entity.Polymer_seq_one_letter_code_can"));
    }

    @Test
    void insertEntryID99() throws Exception {
        edit(99);
        assertEquals("15001", db.rows("SELECT NAME FROM ENTRYINFO"));
        assertEquals("15001;15001", db.vals("_Entry_author.Entry_ID"));
    }

    @Test
    void residueLoopsOfAFastaABlankAndAnUnlabelledSequence() throws Exception {
        // The sequence becomes a semicolon text field with a FASTA header line, and the residue
        // loop still holds only G, A, G, A.
        edit(entry("fasta", "  GAGA\n", "\n;\n>peptide\nGAGA\n;\n"), 95);
        assertEquals("G;A;G;A", db.vals("_Entity_poly_seq.Mon_ID"));
        // A quoted blank value produces the No residue sequence message instead of a residue loop.
        assertTrue(edit(entry("blank", "GAGA\n", "'  '\n"), 95).contains("No residue sequence"));
        // C has no label in the stand-in residue data, so it stays as it is.
        edit(entry("unlabelled", "GAGA\n", "GACA\n"), 95, 97);
        assertEquals("GLY;ALA;C;ALA", db.vals("_Entity_poly_seq.Mon_ID"));
    }

    @Test
    void insertLocalIDs100() throws Exception {
        edit(100);
        assertEquals("1", db.vals("_Sample.ID"));
    }

    @Test
    void updateRelatedTags101() throws Exception {
        edit(101);
        assertEquals("1", db.vals("_Assigned_chem_shift_list.Sample_condition_list_ID"));
    }

    @Test
    void insertMandatoryTags105() throws Exception {
        edit(105);
        assertEquals("?", db.vals("_Entity.Name"));
        assertEquals("6", db.rows("SELECT COUNT(*) FROM ENTRYTAGS WHERE NAME LIKE '_Entity_poly_seq.%'"));
        // A tag unknown to the dictionary (NULL SEQ) does not stop the entity's missing mandatory tags.
        String e = Faults.entry("unknown", "_Entity.Name                       'test peptide'", "_Entity.Paramagnetic no");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", e, "-e", "-f", "105"}));
        assertEquals("?", db.vals("_Entity.Name"));
    }

    @Test
    void trimAditDeposition69() throws Exception {
        own(() -> TrimAditDeposition.main(new String[] {db.conf}));
        assertEquals("", db.rows("SELECT NAME FROM ENTRYSFS WHERE NAME='software_2'"));
        assertEquals("", db.vals("_Entry.Experimental_method"));
        // Deletable loop columns go only when no row holds a real value; the first one is judged too.
        String e = entry("deletable", "\\?   Ada    Lovelace   \\?", "?   Ada    ?   NEED_ACC_NUM",
                "\\?   Alan   Turing     \\?", "?   Alan   ?   15001");
        String flag = "UPDATE TAGS SET DELETEFLAG='%s' WHERE TAGNAME IN ('_Entry_author.Family_name','_Entry_author.Entry_ID')";
        try {
            // Both columns are flagged deletable for this run only; the finally block sets them
            // back to N so the shared dictionary tables stay as other tests expect.
            db.star.getConnection().createStatement().executeUpdate(String.format(flag, "Y"));
            Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", e, "-f", "98"}));
            Printed.out(() -> TrimAditDeposition.main(new String[] {db.conf}));
            // Family_name holds only ? and is removed, while Entry_ID has values in both rows, the
            // first included, and is kept.
            assertEquals("", db.vals("_Entry_author.Family_name"));
            assertEquals("NEED_ACC_NUM;15001", db.vals("_Entry_author.Entry_ID"));
        } finally {
            db.star.getConnection().createStatement().executeUpdate(String.format(flag, "N"));
        }
    }

    @Test
    void removeEmptyTags70() throws Exception {
        own(() -> RemoveEmptyTags.main(new String[] {db.conf}));
        assertEquals("", db.vals("_Entry.Experimental_method"));
        assertEquals("", db.rows("SELECT NAME FROM ENTRYSFS WHERE NAME='sample_1'"));
    }

    @Test
    void insertSaveFrame71() throws Exception {
        own(() -> InsertSaveFrame.main(new String[] {"-c", db.conf, "-s", "NMR_spectrometer"}));
        // The inserted saveframe's framecode is its category with _BLANK appended.
        assertEquals("NMR_spectrometer_BLANK", db.vals("_NMR_spectrometer.Sf_framecode"));
        String cats = Printed.out(() -> InsertSaveFrame.main(new String[] {"-c", db.conf, "-l"}));
        // The -l listing names software but not entry_information.
        assertTrue(cats.contains("\nsoftware\n") && !cats.contains("entry_information"), cats);
    }

    @Test
    void insertDatumCount89() throws Exception {
        own(() -> InsertDatumCount.main(new String[] {"-c", db.conf, "-i", ENTRY}));
        assertEquals("1H assigned chemical shifts;13C assigned chemical shifts", db.vals("_Datum.Type"));
        assertEquals("2;1", db.vals("_Datum.Count"));
        // Two rows with a non-numeric isotope, one of them the last of the loop, count as one type.
        String e = Faults.entry("isotopes", "C   13   45.36", "C   x    45.36", "C   13   19.20", "C   x    19.20");
        // Function 98 names no function, so this call only loads the edited entry before
        // InsertDatumCount reads it.
        Faults.main("-i", e, "-f", "98");
        Printed.out(() -> InsertDatumCount.main(new String[] {"-c", db.conf, "-i", e}));
        // Both rows with isotope x fall into one UNKNOWN ISOTOPE C type, listed between 1H and 13C
        // with a count of 2.
        assertEquals("1H assigned chemical shifts;UNKNOWN ISOTOPE C assigned chemical shifts;13C assigned chemical shifts",
                db.vals("_Datum.Type"));
        assertEquals("16;2;4", db.vals("_Datum.Count"));
    }

    @Test
    void insertSaveframeIDs92() throws Exception {
        own(() -> InsertSaveframeIDs.main(new String[] {db.conf}));
        // Equal counts mean there is one Sf_ID tag for each saveframe.
        assertEquals(db.rows("SELECT COUNT(*) FROM ENTRYSFS"),
                db.rows("SELECT COUNT(*) FROM ENTRYTAGS WHERE NAME LIKE '%.Sf_ID'"));
    }

    @Test
    void editExperimentNames94() throws Exception {
        own(() -> EditExperimentNames.main(new String[] {db.conf}));
        assertEquals("1", db.vals("_Chem_shift_experiment.Experiment_ID"));
        assertEquals("2D 1H-15N HSQC", db.vals("_Chem_shift_experiment.Experiment_name"));
        // A saveframe whose experiment loop has no name column does not stop the one after it.
        String e = entry("noname", "save_shifts\n", "save_shifts_0\n   _Assigned_chem_shift_list.Sf_category  assigned_chemical_shifts\n"
                + "   _Assigned_chem_shift_list.Sf_framecode  shifts_0\n   loop_\n      _Chem_shift_experiment.Experiment_ID\n"
                + "      1\n   stop_\nsave_\n\nsave_shifts\n");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", e, "-f", "98"}));
        // edit(false) is called directly on an instance that shares the database; it returns true,
        // and both frames end up with experiment ID 1.
        assertTrue(new EditExperimentNames(new ErrorList(), db.config, db.star).edit(false));
        assertEquals("1;1", db.vals("_Chem_shift_experiment.Experiment_ID"));
    }

    @Test
    void errorsOfAnUnknownCategoryAndOfAnEmptyDatabaseGoToTheErrorList() throws Exception {
        // An unknown category makes setSaveframeCategory return false and write the reason into
        // the shared error list.
        assertFalse(new InsertSaveFrame(db.errs, db.config, db.star).setSaveframeCategory("no_such_category"));
        assertTrue(db.errs.toString().contains("Invalid saveframe category"), db.errs.toString());
        Config c = new Config(db.conf);
        // The settings are pointed at an empty in-memory HSQLDB database, so RemoveComments
        // returns false and records a DB exception in its own error list.
        c.getProperties().setProperty("DB.Url", "jdbc:hsqldb:mem:editempty");
        ErrorList errs = new ErrorList();
        assertFalse(new RemoveComments(errs, c, new Star_DB(c.getProperties())).edit(true));
        assertTrue(errs.toString().contains("DB exception"), errs.toString());
    }
}
