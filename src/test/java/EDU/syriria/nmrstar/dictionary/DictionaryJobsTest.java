/*
 * Runs the dictionary jobs Load, ValidatorDB, ToSTAR and FromStarForAdit as command-line mains
 * against named HSQLDB in-memory databases, and checks the rows they leave. Each test writes its
 * settings as properties files into a JUnit temp directory: props gives the DB.* keys of one
 * database, and conf or source pair a loader.properties for the source database with a
 * validator.properties for the validation database that ValidatorDB fills from it. The test then
 * opens the same database by name and reads it back with EditDb.rows, which joins columns with ','
 * and rows with ';'. Every test uses database names of its own, so rows from one test never meet
 * another's.
 */
package EDU.syriria.nmrstar.dictionary;

import static EDU.syriria.EditDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.Printed;
import EDU.syriria.stardb.CreateSchema;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryJobsTest {
    /**
     * A path relative to the working directory, like the src/main/sql scripts the settings name,
     * so the tests expect to run from the project root.
     */
    static final String DATA = "stubs/data/dictionary/";

    /**
     * Connecting to a mem name that is already open reaches the same database, which is how a test
     * sees what a main wrote on its own connection.
     */
    static Connection db(String name) throws Exception {
        return DriverManager.getConnection("jdbc:hsqldb:mem:" + name, "SA", "");
    }

    /** Writes FILE in dir with the DB.* keys of a mem database NAME and the extra lines. */
    static void props(Path dir, String file, String name, String... extra) throws Exception {
        // DB.Password is written with an empty value; each extra argument becomes one further
        // line, so callers pass whole key=value strings.
        StringBuilder b = new StringBuilder("DB.Driver=org.hsqldb.jdbc.JDBCDriver\nDB.Url=jdbc:hsqldb:mem:" + name
                + "\nDB.User=SA\nDB.Password=\n");
        for (String e : extra) b.append(e).append('\n');
        Files.writeString(dir.resolve(file), b);
    }

    /** loader.properties for the stand-in export, validator.properties for a validation DB. */
    /** Settings for ValidatorDB from NAME_src to NAME_val in dir; returns a statement on NAME_src, its tables made. */
    static Statement source(Path dir, String name) throws Exception {
        // The source settings point at NAME_src, which the test fills by hand; the validator
        // settings point at NAME_val and run the dictionary schema there first.
        props(dir, "loader.properties", name + "_src");
        props(dir, "validator.properties", name + "_val", "Schema.pretables=src/main/sql/dictionary-schema.sql");
        Connection src = db(name + "_src");
        // dictdb.sql creates the source tables (DICT, ADITCATGRP, ADITENUMHDR, ADITENUMDTL,
        // VALIDATIONLINKS) that the tests insert into; createSchema reports failure by returning
        // false, hence assertTrue.
        assertTrue(CreateSchema.createSchema(src, "src/main/sql/dictdb.sql", null, null));
        // Callers commit on this statement's connection before running ValidatorDB, which reads
        // through a connection of its own.
        return src.createStatement();
    }

    /**
     * A full Load setup: CSV.dir names the export directory, and Map.count=5 says how many
     * Map.fileN entries follow, numbered from 0 to 4.
     */
    static void conf(Path dir, String src, String val) throws Exception {
        props(dir, "loader.properties", src, "CSV.dir=" + DATA, "Schema.pretables=src/main/sql/dictdb.sql", "Map.count=5",
                "Map.file0=" + DATA + "dict.map", "Map.file1=" + DATA + "aditcatgrp.map", "Map.file2=" + DATA + "aditenumhdr.map",
                "Map.file3=" + DATA + "aditenumdtl.map", "Map.file4=" + DATA + "validationlinks.map");
        props(dir, "validator.properties", val, "Schema.pretables=src/main/sql/dictionary-schema.sql");
    }

    @Test
    void loadFillsTheSourceTablesFromTheExport(@TempDir Path dir) throws Exception {
        conf(dir, "djt_load", "djt_load_val");
        Load.main(new String[] {"-c", dir.toString()});
        Connection c = db("djt_load");
        // All 217 DICT rows of the export arrive, and none of them has an ORIGINALTAG starting
        // with TBL or an empty one.
        assertEquals("217", rows(c, "SELECT COUNT(*) FROM DICT"));
        assertEquals("1,entry_information,MMMMMM,N", rows(c, "SELECT * FROM ADITCATGRP WHERE GROUPID=1"));
        assertEquals("0", rows(c, "SELECT COUNT(*) FROM DICT WHERE ORIGINALTAG LIKE 'TBL%' OR ORIGINALTAG=''"));
    }

    @Test
    void validatorDBBuildsTheValidationDictionary(@TempDir Path dir) throws Exception {
        conf(dir, "djt_vdb_src", "djt_vdb_val");
        Load.main(new String[] {"-c", dir.toString()});
        // the stand-in file, a pair the dictionary has, and a tag it lacks
        Files.writeString(dir.resolve("e.txt"), Files.readString(Path.of(DATA + "extra-enums.txt"))
                + "_Entry.Experimental_method\tNMR\n_No.Such_tag\tx\n");
        // The -e file holds tab-separated tag and value lines; stderr is captured so that the
        // report of the unknown tag can be checked.
        String err = Printed.err(() -> ValidatorDB.main(new String[] {"-m", "0", "-c", dir.toString(), "-d", "-e", dir + "/e.txt"}));
        Connection c = db("djt_vdb_val");
        // DICT holds a single row: mode 0, version 3.1 and flag Y.
        assertEquals("0,3.1,Y", rows(c, "SELECT * FROM DICT"));
        // every tag, including those whose DBNULLABLE is neither NULL nor NOT NULL
        assertEquals("217", rows(c, "SELECT COUNT(*) FROM TAGS"));
        // DBNAMES gets one row per tag, the same count as TAGS.
        assertEquals("217", rows(c, "SELECT COUNT(*) FROM DBNAMES"));
        assertEquals("Y", rows(c, "SELECT LOOPMANDATORY FROM TAGS WHERE TAGNAME='_Atom_chem_shift.Atom_isotope_number'"));
        assertEquals("Y", rows(c, "SELECT SFLINKFLAG FROM TAGS WHERE TAGNAME='_Experiment.Sample_ID'"));
        // -e: a value from the file joins the dictionary's values; a pair already there is not doubled,
        // an unknown tag is reported and skipped
        assertEquals("NMR;solid-state NMR;theoretical", rows(c,
                "SELECT VAL FROM VALENUMS v, TAGS t WHERE v.SEQ=t.SEQ AND t.TAGNAME='_Entry.Experimental_method' ORDER BY VAL"));
        // Counted over all tags, so a value given by both the file and the dictionary would show
        // as 2 if it were doubled.
        assertEquals("1", rows(c, "SELECT COUNT(*) FROM VALENUMS WHERE VAL='NMR'"));
        assertTrue(err.contains("Tag not in dictionary: _No.Such_tag"), err);
    }

    @Test
    void eachModePicksItsCharacterOfTheFlagStrings(@TempDir Path dir) throws Exception {
        Statement st = source(dir, "djt_mode");
        // Only the flag string of SEQ 1, 'MCOIRV', is read by the query below; the second row just
        // makes TAGS hold more than one tag.
        st.executeUpdate("INSERT INTO DICT (DICTIONARYSEQ,ORIGINALCATEGORY,ORIGINALTAG,DBTYPE,FRAMECODEVALUEFLG,VALIDATEFLGS,"
                + "DEFAULTVALUE,ADITAUTOINSERT) VALUES (1,'entry_information','_Entry.Type','VARCHAR(31)','N','MCOIRV','?','0'),"
                + "(2,'entry_information','_Entry.Title','TEXT','N','OOOOOO','?','0')");
        st.executeUpdate("INSERT INTO ADITCATGRP VALUES (1,'entry_information','RVMCOI','N')");
        st.executeUpdate("INSERT INTO VALIDATIONLINKS VALUES ('entry_information','_Entry.Type','x','entry_information','_Entry.Title','IRVMCO')");
        st.getConnection().commit();
        // Opened once before the loop; each run of the main rewrites the same validation database.
        Connection val = db("djt_mode_val");
        // Mode m picks character m of each flag string: for m=2 the expected row is "O,M,V", taken
        // from MCOIRV, RVMCOI and IRVMCO.
        for (int m = 0; m < 6; m++) {
            ValidatorDB.main(new String[] {"-m", "" + m, "-c", dir.toString()});
            String s = "" + "MCOIRV".charAt(m) + "," + "RVMCOI".charAt(m) + "," + "IRVMCO".charAt(m);
            // SFCATS and TAGDEPS come from one source row each, so the cross product is a single
            // row only if each rerun replaces the earlier rows instead of adding to them.
            assertEquals(s, rows(val, "SELECT t.MANDATORY, s.MANDATORY, d.MANDATORY FROM TAGS t, SFCATS s, TAGDEPS d WHERE t.SEQ=1"));
        }
    }

    @Test
    void valuesWithAnApostropheAndNullControlValuesAreCopied(@TempDir Path dir) throws Exception {
        Statement st = source(dir, "djt_quote");
        st.executeUpdate("INSERT INTO DICT (DICTIONARYSEQ,ORIGINALCATEGORY,ORIGINALTAG,DBTYPE,FRAMECODEVALUEFLG,VALIDATEFLGS) VALUES "
                + "(1,'entity','_Entity.Type','VARCHAR(31)','N','MMMMMM'),(2,'entity','_Entity.Details','TEXT','N','OOOOOO')");
        st.executeUpdate("INSERT INTO ADITENUMHDR VALUES (1,'entity','_Entity.Type')");
        // '5'' end' is SQL quoting for the value 5' end.
        st.executeUpdate("INSERT INTO ADITENUMDTL VALUES (1,'5'' end'),(1,'polymer')");
        // The second link has a NULL control value, which must be copied as NULL.
        st.executeUpdate("INSERT INTO VALIDATIONLINKS VALUES ('entity','_Entity.Type','5'' end','entity','_Entity.Details','MMMMMM'),"
                + "('entity','_Entity.Type',NULL,'entity','_Entity.Details','OOOOOO')");
        st.getConnection().commit();
        ValidatorDB.main(new String[] {"-m", "0", "-c", dir.toString()});
        Connection val = db("djt_quote_val");
        assertEquals("5' end;polymer", rows(val, "SELECT VAL FROM VALENUMS ORDER BY VAL"));
        // ORDER BY MANDATORY puts M before O; the NULL CTLVALUE reads back as null from getString
        // and is appended as the text "null".
        assertEquals("5' end,M;null,O", rows(val, "SELECT CTLVALUE, MANDATORY FROM TAGDEPS ORDER BY MANDATORY"));
    }

    @Test
    void withoutConfDirTheHomeDirectoryIsRead(@TempDir Path dir) throws Exception {
        source(dir, "djt_home");
        String home = System.getProperty("user.home");
        // Without -c, ValidatorDB reads its settings from user.home, so the property points at the
        // temp directory until the finally block restores it for other tests.
        System.setProperty("user.home", dir.toString());
        try {
            ValidatorDB.main(new String[] {"-m", "2"});
        } finally {
            System.setProperty("user.home", home);
        }
        // The mode given by -m 2 is written to DICT; VERSION stays null for this source.
        assertEquals("2,null,Y", rows(db("djt_home_val"), "SELECT * FROM DICT"));
    }

    @Test
    void aFailedRunEndsWithExitStatus1(@TempDir Path dir) throws Exception {
        String none = dir + "/none";
        // A config directory that does not exist makes each main end through System.exit(1), which
        // Printed.exit returns as a value.
        assertEquals(1, Printed.exit(() -> Load.main(new String[] {"-c", none})));
        assertEquals(1, Printed.exit(() -> ValidatorDB.main(new String[] {"-m", "0", "-c", none})));
        assertEquals(1, Printed.exit(() -> FromStarForAdit.main(new String[] {"-c", none})));
    }

    @Test
    void toSTARWritesTheNamedTables(@TempDir Path dir) throws Exception {
        props(dir, "d.properties", "djt_tostar");
        Connection c = db("djt_tostar");
        c.createStatement().executeUpdate("CREATE TABLE SFCATS (ID INTEGER, SFCAT VARCHAR(80), VAL DOUBLE)");
        c.createStatement().executeUpdate("INSERT INTO SFCATS VALUES (1,'entry information',1.5), (2,NULL,NULL)");
        c.createStatement().executeUpdate("CREATE TABLE OTHER (ID INTEGER)");
        c.createStatement().executeUpdate("INSERT INTO OTHER VALUES (7)");
        c.createStatement().executeUpdate("CREATE TABLE NOROWS (ID INTEGER)");
        // a named table without rows is left out, as are tables not named
        ToSTAR.main(new String[] {"-c", dir + "/d.properties", "-o", dir + "/d.str", "-t", "sfcats", "-t", "norows"});
        // Each table becomes a save frame named after it, with a loop of one _COLUMN tag per
        // column; NULL is written as '.', a value with a space is double-quoted, and DOUBLE 1.5 is
        // written as 1.5E0.
        assertEquals("data_tables\n\nsave_SFCATS\n    loop_\n        _ID\n        _SFCAT\n        _VAL\n\n"
                + "        1 \"entry information\" 1.5E0\n        2 . .\n    stop_\nsave_\n", Files.readString(dir.resolve("d.str")));
    }

    @Test
    void fromStarForAditLoadsADictionaryWithItsScripts(@TempDir Path dir) throws Exception {
        props(dir, "f.properties", "djt_fromstar", "Dictionary.schema=/sql/dictionary-schema.sql",
                "Dictionary.constraints=/sql/dictionary-constraints.sql");
        // Save frame names give the table and loop tags give its columns.
        Files.writeString(dir.resolve("d.str"), "data_d\nsave_DICT\n loop_\n  _DMODE _VERSION _DICTFLAG\n  0 3.1 Y\n stop_\nsave_\n"
                + "save_SFCATS\n loop_\n  _ID _SFCAT _UNIQ _MANDATORY\n  1 entity N M\n stop_\nsave_\n");
        FromStarForAdit.main(new String[] {"-c", dir + "/f.properties", "-i", dir + "/d.str"});
        Connection c = db("djt_fromstar");
        assertEquals("3.1", rows(c, "SELECT VERSION FROM INFO"));
        assertEquals("1,entity,N,M", rows(c, "SELECT * FROM SFCATS"));
        // the constraints script is optional
        props(dir, "n.properties", "djt_fromstar_n", "Dictionary.schema=/sql/dictionary-schema.sql");
        // A second database and settings without Dictionary.constraints still load the same SFCATS
        // row.
        FromStarForAdit.main(new String[] {"-c", dir + "/n.properties", "-i", dir + "/d.str"});
        assertEquals("1,entity,N,M", rows(db("djt_fromstar_n"), "SELECT * FROM SFCATS"));
    }
}
