/*
 * Tests CreateSchema: main reads DB.Url and DB.schema from a properties file and runs that SQL
 * script, while createSchema runs a script on an open connection, skipping comments and DROP
 * failures and reporting other failures by returning false and adding to an ErrorList.
 */
package EDU.syriria.stardb;

import static EDU.syriria.EditDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.validator.ErrorList;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class CreateSchemaTest {
    /**
     * Only DB.Url is set in the properties.
     */
    static Star_DB db(String name) {
        Properties p = new Properties();
        p.setProperty("DB.Url", "jdbc:hsqldb:mem:" + name);
        return new Star_DB(p);
    }

    @Test
    void mainRunsEntrySchema() throws Exception {
        File conf = Files.createTempFile("stardb", ".properties").toFile();
        conf.deleteOnExit();
        try (FileWriter w = new FileWriter(conf)) {
            w.write("DB.Url=jdbc:hsqldb:mem:cstest_main\nDB.schema=src/main/sql/entry-schema.sql\n");
        }
        CreateSchema.main(new String[] {conf.getPath()});
        Star_DB star = db("cstest_main");
        star.connect(true);
        star.getStatement().executeUpdate("INSERT INTO ENTRYSFS (NAME) VALUES ('x')");
        // The first row inserted into ENTRYSFS gets identity 1, which getIdValue returns.
        assertEquals(1, star.getIdValue("ENTRYSFS"));
        // ENTRYRESTYPES is created by the entry schema and starts empty.
        assertEquals("0", rows(star.getConnection(), "SELECT COUNT(*) FROM ENTRYRESTYPES"));
        star.disconnect();
    }

    @Test
    void dropErrorsAreIgnoredOthersFail() throws Exception {
        Star_DB star = db("cstest_drop");
        star.connect(false);
        // The script mixes a comment line, a DROP of a missing table, a statement across two lines
        // and a comment after ';'.
        String script = "-- comment\nDROP TABLE NOPE;\nCREATE TABLE T (\n A INTEGER); -- end\nINSERT INTO T VALUES (1);\n";
        assertTrue(CreateSchema.createSchema(star.getConnection(), new StringReader(script), null, null));
        assertEquals("1", rows(star.getConnection(), "SELECT A FROM T"));
        ErrorList errs = new ErrorList();
        // T already exists, so this CREATE fails: createSchema returns false and records exactly
        // one error.
        assertFalse(CreateSchema.createSchema(star.getConnection(), new StringReader("CREATE TABLE T (A INTEGER);"), null, errs));
        assertEquals(1, errs.size());
        star.disconnect();
    }
}
