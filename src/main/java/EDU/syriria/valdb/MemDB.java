package EDU.syriria.valdb;

import EDU.syriria.stardb.CreateSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The in-memory HSQLDB database CsvToStar builds the reference data in. The tables are those of
 * the validator's reference-data schema, with identity IDs counting from 0, plus ATOMNOM.
 */
public class MemDB {
    /**
     * Reference-data schema script of the validator (Refdata.schema), a class-path resource.
     */
    public static final String SCHEMA_SCRIPT = "/sql/refdata-schema.sql";

    /**
     * Tables whose ID column is an identity. CsvToStar relies on the first row of each getting 0.
     */
    private static final String[] ID_TABLES = {"NOMENCLATURES", "RESTYPES", "RESIDUES", "ATOMS"};

    private static int sCount = 0;

    private Connection fConn = null;

    public MemDB() {
    }

    /**
     * Opens a new in-memory database of its own, with auto-commit off.
     */
    public void connect() throws SQLException, ClassNotFoundException {
        Class.forName("org.hsqldb.jdbc.JDBCDriver");
        fConn = DriverManager.getConnection("jdbc:hsqldb:mem:memdb" + (sCount++) + ";shutdown=true", "SA", "");
        fConn.setAutoCommit(false);
    }

    /**
     * Runs the reference-data schema script, restarts the identity columns at 0 and adds the
     * ATOMNOM table, which the validator's schema leaves out.
     */
    public void createTables() throws SQLException {
        InputStream in = MemDB.class.getResourceAsStream(SCHEMA_SCRIPT);
        if (in == null)
            throw new SQLException("No " + SCHEMA_SCRIPT + " on the class path");
        try (Reader script = new InputStreamReader(in)) {
            if (!CreateSchema.createSchema(fConn, script, null, null))
                throw new SQLException("Cannot run " + SCHEMA_SCRIPT);
        } catch (IOException e) {
            throw new SQLException(e);
        }
        Statement stat = fConn.createStatement();
        for (int i = 0; i < ID_TABLES.length; i++)
            stat.executeUpdate("ALTER TABLE " + ID_TABLES[i] + " ALTER COLUMN ID RESTART WITH 0");
        stat.executeUpdate("CREATE TABLE ATOMNOM (BMRBID INTEGER, ATOMID INTEGER)");
        stat.close();
        fConn.commit();
    }

    public Connection getConnection() {
        return fConn;
    }

    public void disconnect() throws SQLException {
        if (fConn != null && !fConn.isClosed()) {
            fConn.commit();
            fConn.close();
        }
        fConn = null;
    }

    /**
     * @return A new statement for updates; the caller closes it.
     */
    public Statement getStatement() throws SQLException {
        return fConn.createStatement();
    }

    /**
     * @return A new statement for queries; the caller closes it.
     */
    public Statement getQuery() throws SQLException {
        return fConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return fConn.prepareStatement(sql);
    }

    public PreparedStatement prepareQuery(String sql) throws SQLException {
        return fConn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * @return The identity value the last INSERT on this connection generated.
     */
    public int lastId() throws SQLException {
        Statement stat = fConn.createStatement();
        ResultSet rs = stat.executeQuery("CALL IDENTITY()");
        rs.next();
        int id = rs.getInt(1);
        stat.close();
        return id;
    }
}
