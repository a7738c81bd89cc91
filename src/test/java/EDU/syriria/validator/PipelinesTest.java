/*
 * Exercises the post-processing pipelines and the STAR database tools they use, with all written
 * files under target/pipes. A @BeforeAll step exports dictionary tables from Fixture's database to
 * dict.str and takes Fixture's reference STAR file. It also builds an in-memory database holding
 * the dictionary plus the loaded passthru entry, for UnparseEntry and AddDataTags. Each run gets
 * its own copy of the settings with an in-memory DB.Url named after the run, so separate runs do
 * not share tables. The helpers check exit statuses and return written entries, and pairs parses a
 * file back into tag=value strings.
 */
package EDU.syriria.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import EDU.syriria.Printed;
import EDU.syriria.nmrstar.utils.StarToDb;
import EDU.syriria.sansj.ContentHandler;
import EDU.syriria.sansj.DataItemNode;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SansParser;
import EDU.syriria.stardb.AddDataTags;
import EDU.syriria.stardb.CreateSchema;
import EDU.syriria.stardb.LoadMetadata;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.UnparseEntry;
import EDU.syriria.nmrstar.dictionary.ToSTAR;
import EDU.syriria.starlibj.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The post-processing pipelines, each started through its main on the deposited entry made for it
 * (src/test/resources/deposited/), with the dictionary and reference data of the validator test
 * database (Fixture) as STAR files.
 */
public class PipelinesTest {
    static final Path DIR = Path.of("target", "pipes");
    static final String IN = "src/test/resources/deposited/";
    /**
     * Set once in data() and read by the tests. dict is the exported dictionary, ref the reference
     * data file, and loaded the settings of the database holding passthru.str.
     */
    static String dict, ref, loaded;

    /** Writes FILE with its DB.Url set to a mem database of that name; returns the file. */
    static String conf(String file, String name) throws Exception {
        Properties p = new Properties();
        try (FileReader r = new FileReader(file)) { p.load(r); }
        // Each name gets its own in-process HSQLDB database, so runs under different names start
        // from separate tables.
        p.setProperty("DB.Url", "jdbc:hsqldb:mem:" + name);
        Path to = DIR.resolve(name + ".properties");
        // store writes every property back, so FILE's other settings are kept; the null means no
        // comment line.
        try (FileWriter w = new FileWriter(to.toFile())) { p.store(w, null); }
        return to.toString();
    }

    @BeforeAll
    static void data() throws Exception {
        Files.createDirectories(DIR);
        // the dictionary tables of the validator test database, and its reference data STAR file
        dict = DIR.resolve("dict.str").toString();
        // Only these six dictionary tables are exported, and this file is what the pipelines
        // receive through -d. Calling Fixture.conf() here also builds the test database if it does
        // not exist yet.
        ToSTAR.main(new String[] {"-c", Fixture.conf(), "-o", dict, "-t", "DICT", "-t", "SFCATS", "-t", "TAGS",
                                  "-t", "VALENUMS", "-t", "TAGDEPS", "-t", "TAGRELS"});
        // Fixture.conf wrote this file from CsvToStar's output, so it exists only after the ToSTAR
        // call above has built the fixture.
        ref = Fixture.DIR + "/refdb.str";
        // passthru.str loaded by LoadMetadata into a database holding the dictionary, as the
        // pipelines load it, for UnparseEntry and AddDataTags
        loaded = conf("conf/validator.properties", "unparse");
        Stardb star = new Star_DB(loaded);
        star.connect(true);
        // Schema, then dictionary rows, then constraints: the same order Fixture uses for its
        // dictionary.
        CreateSchema.createSchema(star.getConnection(), star.getProperty("Dictionary.schema"), null, null);
        try (BufferedReader r = new BufferedReader(new FileReader(dict))) {
            new StarToDb(star.getConnection(), null, null).load(r);
        }
        CreateSchema.createSchema(star.getConnection(), star.getProperty("Dictionary.constraints"), null, null);
        star.disconnect();
        // LoadMetadata loads passthru.str into this database, which the unparse tests then read.
        LoadMetadata.main(new String[] {"-c", loaded, "-i", IN + "passthru.str"});
    }

    /** Runs a pipeline's main on a deposited entry, checks its exit status, returns the written entry. */
    static String run(int status, String job, String entry, String... more) throws Exception {
        String out = DIR.resolve(job + ".str").toString();
        // copyOf pads MORE with two nulls, which are filled with -o and the output path, so the
        // caller's options come before them.
        String[] all = java.util.Arrays.copyOf(more, more.length + 2);
        all[more.length] = "-o";
        all[more.length + 1] = out;
        // On a wrong status, the job's log becomes the failure message.
        assertEquals(status, exit(job, job, entry, all), log(job));
        return Files.readString(Path.of(out));
    }

    /** Runs a pipeline's main (its settings and log named NAME) on a deposited entry; returns its exit status. */
    static int exit(String job, String name, String entry, String... more) throws Exception {
        // The settings file is a new copy named NAME, so each call gets its own mem database and
        // log. MORE goes after these defaults; the tests use it to pass a second -i, -o or -c.
        String[] args = {"-c", conf("conf/pipeline.properties", name), "-d", dict, "-r", ref,
                         "-i", IN + entry, "-l", DIR.resolve(name + ".log").toString()};
        String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        // Printed.exit runs the body and returns the status the main ends with.
        return Printed.exit(() -> {
            switch (job) {
            case "ADITPostProcess": ADITPostProcess.main(all); break;
            case "ADITPostProcess2": ADITPostProcess2.main(all); break;
            case "ADITPostProcess3": ADITPostProcess3.main(all); break;
            case "JurgensChecks": JurgensChecks.main(all); break;
            // Any other job name runs PDBPostProcess.
            default: PDBPostProcess.main(all);
            }
        });
    }

    /**
     * Reads the log that a run named JOB wrote through its -l option.
     */
    static String log(String job) throws Exception {
        return Files.readString(DIR.resolve(job + ".log"));
    }

    @Test
    void aditPostProcessInsertsShiftReferenceAndResiduesAndTrims() throws Exception {
        String s = run(0, "ADITPostProcess", "adit.str");
        // (?s) lets .* cross lines. After the shift reference's Mol_common_name header, there must
        // be a line starting with H that is later followed by DSS.
        assertTrue(s.matches("(?s).*_Chem_shift_ref.Mol_common_name.*\\n\\s+H\\s.*DSS.*"), s);
        assertFalse(s.contains("_Entry.Type"), s);
        // GLY must come before ALA somewhere after the Mon_ID header.
        assertTrue(s.matches("(?s).*_Entity_poly_seq.Mon_ID.*GLY.*ALA.*"), s);
    }

    @Test
    void aditPostProcess2ExpandsSpectrometerView() throws Exception {
        String s = run(0, "ADITPostProcess2", "adit2.str");
        // The spectrometer_2 frame must start with its category tag and later carry Varian as
        // manufacturer.
        assertTrue(s.matches("(?s).*save_spectrometer_2\\s+_NMR_spectrometer.Sf_category\\s+NMR_spectrometer\\s.*"
                             + "_NMR_spectrometer.Manufacturer\\s+Varian\\s.*"), s);
    }

    @Test
    void aditPostProcess3SplitsExperimentNames() throws Exception {
        String s = run(0, "ADITPostProcess3", "adit3.str");
        // A row numbered 2 must hold HNCA after the Experiment_name header.
        assertTrue(s.matches("(?s).*_Chem_shift_experiment.Experiment_name\\n.*\\s2\\s+HNCA\\s.*"), s);
    }

    @Test
    void jurgensChecksTrimsAndValidates() throws Exception {
        // JurgensChecks ends with 5 on this entry, yet it still writes the entry; its log carries
        // the enumeration error.
        String s = run(5, "JurgensChecks", "jurgens.str");
        assertTrue(s.contains("\"Deposited entry for JurgensChecks\""), s);
        assertTrue(s.matches("(?s).*_Assembly.Paramagnetic\\s+no\\s.*"), s);
        assertTrue(log("JurgensChecks").contains("Enumerated value is not in the list: protein"));
    }

    @Test
    void pdbPostProcessCopiesStructConnIntoAssemblyDetails() throws Exception {
        String s = run(0, "PDBPostProcess", "pdb.str", "-p", IN + "pdbx.cif");
        // Details must be a semicolon text field beginning with the _struct_conn.id header and
        // holding the disulf1 row taken from pdbx.cif.
        assertTrue(s.matches("(?s).*_Assembly.Details\\s+;\\n_struct_conn.id\\n.*disulf1 disulf CYS CYS\\n.*"), s);
    }

    /** Each pipeline, its deposited entry, its exit status on that entry and its status for a failed step. */
    static final String[][] JOBS = {{"ADITPostProcess", "adit.str", "0", "1"}, {"ADITPostProcess2", "adit2.str", "0", "1"},
        {"ADITPostProcess3", "adit3.str", "0", "5"}, {"JurgensChecks", "jurgens.str", "5", "5"}, {"PDBPostProcess", "pdb.str", "0", "5"}};

    @Test
    void dashOutputWritesTheEntryToStdoutAndAMissingScriptSettingFails() throws Exception {
        String c = conf("conf/pipeline.properties", "noscript");
        // Deleting the Refdata.constraints line removes the script setting. The expected status
        // for that case is the fourth JOBS column: 1 for the first two pipelines, 5 for the
        // others.
        Files.writeString(Path.of(c), Files.readString(Path.of(c)).replaceAll("(?m)^Refdata\\.constraints=.*\n", ""));
        List<String> outs = new ArrayList<>();
        for (String[] j : JOBS)
            outs.add(Printed.out(() -> assertEquals(Integer.parseInt(j[2]), exit(j[0], j[0] + "-dash", j[1], "-o", "-"))));
        // A false result shows that no file literally named - was created in the working
        // directory.
        assertFalse(Files.deleteIfExists(Path.of("-")));
        for (String out : outs)
            assertTrue(out.contains("save_entry_information"), out);
        for (String[] j : JOBS)
            assertEquals(Integer.parseInt(j[3]), exit(j[0], j[0] + "-noscript", j[1], "-c", c), j[0]);
    }

    /** PDBPostProcess ends with 5 when the entry does not load, the PDBx file or the output cannot be opened. */
    @Test
    void pdbPostProcessFailsWhenAStepFails() throws Exception {
        Path bad = DIR.resolve("broken.str");
        // The appended frame has an unclosed quote, so the input cannot be parsed.
        Files.writeString(bad, Files.readString(Path.of(IN + "pdb.str")) + "\nsave_x\n _Entry.ID 'open\nsave_\n");
        assertEquals(5, exit("PDBPostProcess", "pdb-broken", "pdb.str", "-i", bad.toString(), "-o", DIR + "/pdb-broken.str"));
        // Each call breaks a different step: a PDBx file that does not exist, and below it an
        // output directory that does not exist.
        assertEquals(5, exit("PDBPostProcess", "pdb-nopdbx", "pdb.str", "-p", IN + "nosuch.cif", "-o", DIR + "/pdb-nopdbx.str"));
        assertEquals(5, exit("PDBPostProcess", "pdb-nodir", "pdb.str", "-o", DIR + "/nosuch/pdb.str"));
    }

    @Test
    void passthruValidatesAndWithEEditsAndWrites() throws Exception {
        String c = conf("conf/pipeline.properties", "passthru");
        String out = DIR.resolve("passthru.txt").toString();
        // With -f 2, the report written to out must name the missing _Entity.Type.
        passthru.main("-c", c, "-d", dict, "-r", ref, "-i", IN + "passthru.str", "-f", "2", "-o", out);
        assertTrue(Files.readString(Path.of(out)).contains("Missing tag: _Entity.Type"));
        out = DIR.resolve("passthru.str").toString();
        // With -e and -f 74, the edited entry is written instead; only its title and one CA shift
        // row are checked.
        passthru.main("-c", c, "-d", dict, "-r", ref, "-i", IN + "passthru.str", "-e", "-f", "74", "-o", out);
        String s = Files.readString(Path.of(out));
        assertTrue(s.contains("\"Deposited entry for passthru\""), s);
        assertTrue(s.matches("(?s).*_Atom_chem_shift.Val\\n.*\\s2\\s.*\\sCA\\s.*45.36\\s.*"), s);
    }

    /** Runs UnparseEntry (or AddDataTags) on the loaded entry and returns what it wrote. */
    static String unparse(boolean adt, String... opts) throws Exception {
        String out = DIR.resolve("unparse.str").toString();
        // Caller options go after the config, input and output, so tests add flags such as -s, -x
        // or -r.
        List<String> a = new ArrayList<>(List.of("-c", loaded, "-i", IN + "passthru.str", "-o", out));
        a.addAll(List.of(opts));
        if (adt) AddDataTags.main(a.toArray(new String[0])); else UnparseEntry.main(a.toArray(new String[0]));
        return Files.readString(Path.of(out));
    }

    @Test
    void unparseEntryAndAddDataTagsPutBackTheDataLoopInDictionaryOrder() throws Exception {
        // The ID column must be followed directly by Entity_assembly_ID, and Val must come later.
        // Row 1 has ? as its second value and later H and 8.33; row 2 later has CA and 45.36.
        String loop = "(?s).*_Atom_chem_shift.ID\\n\\s+_Atom_chem_shift.Entity_assembly_ID\\n.*_Atom_chem_shift.Val\\n.*"
                      + "\\n\\s+1\\s+\\?\\s.*\\sH\\s.*8.33\\s.*\\n\\s+2\\s.*\\sCA\\s.*45.36\\s.*";
        String s = unparse(false, "-s", "-x");
        assertTrue(s.matches(loop), s);
        // Entity.Sf_ID must not appear in the written entry.
        assertFalse(s.contains("_Entity.Sf_ID"), s);
        // -s: tags in dictionary order; a loaded loop: unknown tags first, then its category's
        // dictionary tags, -x numbers an unfilled row index, framecode values get their $
        assertTrue(s.matches("(?s).*_Entry.ID\\s+15001\\n.*_Entry.Title.*"), s);
        // Nickname, which the dictionary lacks, must come before Ordinal and Given_name, and the
        // Ada row keeps its values under those columns.
        assertTrue(s.matches("(?s).*_Entry_author.Nickname\\n\\s+_Entry_author.Ordinal\\n\\s+_Entry_author.Given_name\\n"
                             + ".*\\n\\s+Ada\\s+1\\s+\\.\\s+Lovelace\\s.*"), s);
        assertTrue(s.contains(" $sample_1 "), s);
        // AddDataTags with no extra options must give the same loop shape.
        assertTrue(unparse(true).matches(loop));
    }

    @Test
    void addDataTagsAddsTheMissingColumnsOfALoopWithTheirOwnValues() throws Exception {
        // the tree holds the shift loop with two of its four columns, ID and Atom_ID
        BlockNode data = new BlockNode("data_passthru");
        SaveFrameNode sf = new SaveFrameNode("save_shifts_1");
        data.addElement(sf);
        LoopNameListNode names = new LoopNameListNode();
        names.addElement(new DataNameNode("_Atom_chem_shift.ID"));
        names.addElement(new DataNameNode("_Atom_chem_shift.Atom_ID"));
        DataLoopNameListNode list = new DataLoopNameListNode();
        list.addElement(names);
        // The loop has column names but no rows; AddDataTags fills it from the passthru file.
        sf.insertElementAt(new DataLoopNode(list, new LoopTableNode(true)), 0);
        Stardb star = new Star_DB(loaded);
        star.connect(true);
        // parse reads passthru.str and changes the tree in place, using the dictionary in the
        // loaded database.
        new AddDataTags(data, star).parse(new FileReader(IN + "passthru.str"));
        star.disconnect();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        new StarUnparser(out).writeOut(data, 0);
        String s = out.toString();
        // Any number of ? values may sit between the checked ones. Each of the two rows must hold
        // GLY before its shift value, which shows the Comp_ID column was added and filled from the
        // file.
        assertTrue(s.matches("(?s).*_Atom_chem_shift.Comp_ID\\n.*\\n(\\s+\\?)*\\s+GLY(\\s+\\?)*\\s+8.33(\\s+\\?)*\\s*\\n"
                             + "(\\s+\\?)*\\s+GLY(\\s+\\?)*\\s+45.36(\\s+\\?)*\\s*\\n.*"), s);
    }

    @Test
    void unparseEntryOfAnEmptyDatabaseSaysSo() throws Exception {
        Stardb star = new Star_DB(conf("conf/validator.properties", "empty"));
        star.connect(true);
        // Only the DB.schema tables are created and nothing is loaded, so UnparseEntry finds no
        // entry.
        CreateSchema.createSchema(star.getConnection(), star.getProperty("DB.schema"), null, null);
        star.disconnect();
        String err = Printed.err(() -> UnparseEntry.main(new String[] {"-c", DIR + "/empty.properties", "-i", IN + "passthru.str"}));
        assertTrue(err.contains("Nothing to unparse"), err);
    }

    /** The tag/value pairs of a STAR file, loop values included, in file order. */
    static List<String> pairs(String file) throws Exception {
        List<String> l = new ArrayList<>();
        // The handler records each data item as tag=value and returns false from every callback;
        // all other events are ignored.
        ContentHandler h = new ContentHandler() {
            public boolean startData(int line, String id) { return false; }
            public void endData(int line, String id) { }
            public boolean startSaveFrame(int line, String name) { return false; }
            public boolean endSaveFrame(int line, String name) { return false; }
            public boolean startLoop(int line) { return false; }
            public boolean endLoop(int line) { return false; }
            public boolean comment(int line, String text) { return false; }
            public boolean data(DataItemNode i) { l.add(i.getTag() + "=" + i.getValue()); return false; }
        };
        try (FileReader r = new FileReader(file)) {
            // SansParser gets null as its second argument.
            new SansParser(new STARLexer(r), null, h).parse();
        }
        return l;
    }

    @Test
    void writtenEntryParsesBackToTheSameValues() throws Exception {
        // The written file is parsed back and compared with the input's tag/value pairs.
        unparse(false, "-r");
        List<String> in = pairs(IN + "passthru.str"), out = pairs(DIR.resolve("unparse.str").toString());
        // values only some quotes can hold (blanks at the ends, quotes inside) come back as they were
        assertTrue(out.containsAll(in), out.toString());
        // without -s the file's order stays
        assertTrue(out.indexOf("_Entry.ID=15001") > out.indexOf("_Entry.Title=  Deposited entry for passthru  "), out.toString());
        // The input title really has blanks at both ends, so the order check above compares a
        // value that came back unchanged.
        assertTrue(in.contains("_Entry.Title=  Deposited entry for passthru  "), in.toString());
    }
}
