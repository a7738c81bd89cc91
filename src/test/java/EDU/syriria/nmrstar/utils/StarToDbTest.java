package EDU.syriria.nmrstar.utils;

import static EDU.syriria.EditDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StarToDbTest {
    static Connection db(String name, String ddl) throws Exception {
        Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:" + name, "SA", "");
        c.createStatement().executeUpdate(ddl);
        return c;
    }

    @Test
    void mainLoadsSaveFramesIntoExistingTables(@TempDir Path dir) throws Exception {
        Connection c = db("stdb_main", "CREATE TABLE ISOTOPES (TYPE VARCHAR(3), ISOTOPE INTEGER)");
        Files.writeString(dir.resolve("p"), "DB.Driver=org.hsqldb.jdbc.JDBCDriver\nDB.Url=jdbc:hsqldb:mem:stdb_main\nDB.User=SA\n");
        Files.writeString(dir.resolve("r.str"), "data_r\nsave_ISOTOPES\n loop_\n  _TYPE _ISOTOPE\n  H 1 C 13\n stop_\nsave_\n"
                + "save_ATOMNOM\n loop_\n  _BMRBID _ATOMID\n  1 2\n stop_\nsave_\n");
        StarToDb.main(new String[] {"-c", dir + "/p", "-i", dir + "/r.str"});
        assertEquals("H,1;C,13", rows(c, "SELECT * FROM ISOTOPES"));
    }

    @Test
    void dbToStarThenStarToDbKeepsValuesAndNulls() throws Exception {
        String ddl = "CREATE TABLE T (ID INTEGER, NAME VARCHAR(20), VAL DOUBLE)";
        Connection a = db("stdb_rt_a", ddl);
        a.createStatement().executeUpdate("INSERT INTO T VALUES (1,'a b',NULL), (2,NULL,1.5), (3,'_x',-0.25)");
        StringWriter w = new StringWriter();
        new DbToStar(a, new PrintWriter(w), null).print(null);
        assertTrue(w.toString().contains("        2 . 1.5E0\n"), w.toString());
        Connection b = db("stdb_rt_b", ddl);
        b.setAutoCommit(false);
        new StarToDb(b, null, null).load(new BufferedReader(new StringReader(w.toString())));
        assertEquals("1,a b,null;2,null,1.5E0;3,_x,-0.25E0", rows(b, "SELECT ID,NAME,VAL FROM T ORDER BY ID"));
        assertEquals("1", rows(b, "SELECT COUNT(*) FROM T WHERE NAME IS NULL"));
    }
}
