package EDU.syriria.stardb;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.starlibj.StarUnparser;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnparseToStarlibTest {

    /** A loaded entry: one saveframe, three free tags (one Sf_ID), one loop with an unknown tag. */
    static Stardb entry(String name) throws Exception {
        Properties p = new Properties();
        p.setProperty("DB.Url", "jdbc:hsqldb:mem:" + name);
        Stardb star = new Star_DB(p);
        star.connect(true);
        assertTrue(CreateSchema.createSchema(star.getConnection(), "src/main/sql/entry-schema.sql", null, null));
        assertTrue(CreateSchema.createSchema(star.getConnection(), "src/main/sql/dictionary-schema.sql", null, null));
        insert(star, "INSERT INTO TAGS (SEQ,TAGNAME,VALTYPE,LOOPFLAG,SFIDFLAG,ROWIDXFLAG,METADATA,SFCAT) VALUES "
                + "(?,?,?,?,?,?,?,'entry_information')", new Object[][] {{1, "_Entry.Sf_category", "STRING", "N", "N", "N", "Y"},
                {2, "_Entry.Sf_ID", "INTEGER", "N", "Y", "N", "Y"}, {3, "_Entry.Title", "STRING", "N", "N", "N", "Y"},
                {4, "_Entry.Data_note", "STRING", "N", "N", "N", "N"},
                {10, "_Author.Ordinal", "INTEGER", "Y", "N", "Y", "Y"}, {11, "_Author.Name", "STRING", "Y", "N", "N", "Y"},
                {12, "_Author.Frame", "FRAMECODE", "Y", "N", "N", "Y"}, {13, "_Author.Sf_ID", "INTEGER", "Y", "Y", "N", "Y"}});
        insert(star, "INSERT INTO ENTRYINFO (NAME) VALUES (?)", new Object[][] {{"demo"}});
        insert(star, "INSERT INTO ENTRYSFS (ID,CATEGORY,SEQ,NAME,LINE) VALUES (?,?,?,?,?)",
                new Object[][] {{1, "entry_information", 1, "entry", 3}});
        insert(star, "INSERT INTO ENTRYTAGS (ID,LOOPID,SEQ,NAME,LINE,SFID) VALUES (?,?,?,?,?,1)", new Object[][] {
                {1, null, 3, "_Entry.Title", 4}, {2, null, 1, "_Entry.Sf_category", 5}, {3, null, 2, "_Entry.Sf_ID", 6},
                {4, 1, 11, "_Author.Name", 7}, {5, 1, 13, "_Author.Sf_ID", 8}, {6, 1, null, "_Author.Extra", 9},
                {7, 1, 12, "_Author.Frame", 10}});
        insert(star, "INSERT INTO ENTRYVALS (TAGID,LOOPID,LOOPROW,VAL,DELIMITER) VALUES (?,?,?,?,?)", new Object[][] {
                {1, null, null, "a b", 10}, {2, null, null, "entry_information", 13}, {3, null, null, "1", 13},
                {4, 1, 0, "Smith", 13}, {4, 1, 1, "O'Neil J", 9}, {5, 1, 0, "1", 13}, {5, 1, 1, "1", 13},
                {6, 1, 0, "x", 13}, {7, 1, 1, "exp 1", 13}});
        return star;
    }

    static void insert(Stardb star, String sql, Object[][] rows) throws SQLException {
        PreparedStatement ps = star.getPreparedStatement(sql);
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++)
                ps.setObject(i + 1, row[i]);
            ps.executeUpdate();
        }
        ps.close();
    }

    static String write(Stardb star, boolean strip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EDU.syriria.starlibj.BlockNode tree = UnparseToStarlib.createDataNode(star, strip);
        star.disconnect();
        new StarUnparser(out).writeOut(tree, 0);
        return out.toString("ISO-8859-15");
    }

    @Test
    void sortedStrippedAndReindexed() throws Exception {
        Stardb star = entry("u2s_strip");
        star.setSortTags(true);
        star.setReindexLoops(true);
        assertEquals("data_demo\n\nsave_entry\n\n    loop_\n        _Author.Extra\n        _Author.Ordinal\n"
                + "        _Author.Name\n        _Author.Frame\n\n"
                + "        x    1    Smith         .         \n"
                + "        .    2    \"O'Neil J\"    $exp_1    \n    stop_\n\n"
                + "    _Entry.Sf_category    entry_information\n    _Entry.Title          \"a b\"\nsave_\n\n",
                write(star, true));
    }

    @Test
    void releaseKeepsSfIdsInFileOrderWithoutReindexing() throws Exception {
        String out = write(entry("u2s_release"), false);
        assertTrue(out.startsWith("data_demo\n\nsave_entry\n    _Entry.Title          \"a b\"\n"
                + "    _Entry.Sf_category    entry_information\n    _Entry.Sf_ID          1\n"), out);
        assertTrue(out.contains("_Author.Frame\n        _Author.Sf_ID\n\n        x    .    Smith         .         1    \n"), out);
    }

    @Test
    void unparseEntryAndAddDataTagsAddDataTagsOfTheInput(@TempDir Path dir) throws Exception {
        entry("u2s_main").disconnect();
        Path conf = Files.writeString(dir.resolve("conf"), "DB.Url=jdbc:hsqldb:mem:u2s_main\n");
        Path in = Files.writeString(dir.resolve("in.str"), "data_demo\nsave_entry\n  _Entry.Title 'a b'\n"
                + "  _Entry.Data_note 'new note'\nsave_\n");
        UnparseEntry.main(new String[] {"-c", conf.toString(), "-i", in.toString(), "-o", dir + "/1.str"});
        AddDataTags.main(new String[] {"-c", conf.toString(), "-i", in.toString(), "-o", dir + "/2.str"});
        String out = Files.readString(dir.resolve("1.str"));
        assertTrue(out.contains("save_entry\n    _Entry.Title          \"a b\"\n    _Entry.Data_note      \"new note\"\n"
                + "    _Entry.Sf_category    entry_information\n\n    loop_\n"), out);
        assertEquals(out, Files.readString(dir.resolve("2.str")));
    }

    @Test
    void delimitersAndEmptyEntry() throws Exception {
        for (int d = 9; d <= 13; d++)
            assertEquals(d, UnparseToStarlib.getDelim(d));
        assertEquals(13, UnparseToStarlib.getDelim(0));
        assertEquals(13, UnparseToStarlib.getDelim(14));
        Stardb star = entry("u2s_empty");
        insert(star, "DELETE FROM ENTRYINFO WHERE NAME=?", new Object[][] {{"demo"}});
        assertThrows(SQLException.class, () -> UnparseToStarlib.createDataNode(star, true));
        star.disconnect();
    }
}
