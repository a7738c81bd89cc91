package EDU.syriria.stardb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * A STAR entry database: one JDBC connection, opened from the DB.Driver, DB.Url, DB.User and
 * DB.Password properties, plus the flags that control how the entry is written back.
 * The engine is told from the DB.Url prefix, so it is known before connecting.
 */
public abstract class Stardb {

    /** Entry tables holding save frames, loops, tags and values, in that order. */
    public static final String[] TABLES_ENTRY = {"ENTRYSFS", "ENTRYLOOPS", "ENTRYTAGS", "ENTRYVALS"};

    protected Properties fProps;
    protected Connection fConn = null;
    private boolean fHasDictionary = false;
    private boolean fSortTags = false;
    private boolean fReindexLoops = false;
    private boolean fSortAtoms = false;
    private boolean fAddComments = false;
    private int fValueSize = 0;
    private int fCommentSize = 0;

    protected Stardb(Properties props) {
        fProps = props;
    }

    /// JDBC URL of the database.
    public String getUrl() {
        return fProps.getProperty("DB.Url");
    }

    /// JDBC driver class.
    protected String getDriver() {
        return fProps.getProperty("DB.Driver", isHSQLDB() ? "org.hsqldb.jdbc.JDBCDriver" : null);
    }

    public String getProperty(String key) {
        return fProps.getProperty(key);
    }

    /**
     * Connects to the database; the flag is the auto-commit mode.
     * An open connection is kept as it is.
     * @return true if connected
     */
    public boolean connect(boolean autoCommit) {
        if (isConnected())
            return true;
        try {
            String driver = getDriver();
            if (driver != null)
                Class.forName(driver);
            String user = fProps.getProperty("DB.User", isHSQLDB() ? "SA" : null);
            String pass = fProps.getProperty("DB.Password", isHSQLDB() ? "" : null);
            fConn = DriverManager.getConnection(getUrl(), user, pass);
            fConn.setAutoCommit(autoCommit);
            return true;
        } catch (Exception e) {
            System.err.println("Cannot connect to " + getUrl() + ": " + e.getLocalizedMessage());
            fConn = null;
            return false;
        }
    }

    public boolean isConnected() {
        try {
            return fConn != null && !fConn.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /// Closes the connection without commit.
    public void disconnect() {
        if (fConn == null)
            return;
        try {
            fConn.close();
        } catch (SQLException e) {
            System.err.println(e.getLocalizedMessage());
        }
        fConn = null;
    }

    /// Disconnect without commit.
    public void close() {
        disconnect();
    }

    /// The open connection; connects (auto-commit off) if there is none.
    public Connection getConnection() {
        if (!isConnected())
            connect(false);
        return fConn;
    }

    /// A new statement (the caller closes it), or null on error.
    public Statement getStatement() {
        try {
            return getConnection().createStatement();
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            return null;
        }
    }

    /// A new read-only, forward-only statement for queries, or null on error.
    public Statement getQueryStatement() {
        try {
            return getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            return null;
        }
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return getConnection().prepareStatement(sql);
    }

    public PreparedStatement getPreparedQuery(String sql) throws SQLException {
        return getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * ID to write in the next INSERT into table: MAX(ID)+1. Nothing is consumed.
     * @return the ID, -1 on failure
     */
    public int nextId(String table) throws SQLException {
        try (Statement stat = getQueryStatement();
             ResultSet rs = stat.executeQuery("SELECT COALESCE(MAX(ID),0)+1 FROM " + table)) {
            if (rs.next())
                return rs.getInt(1);
        } catch (Exception e) {
            System.err.println("nextId(" + table + "): " + e.getLocalizedMessage());
        }
        return -1;
    }

    /**
     * ID the database generated for the last INSERT that left the ID out (HSQLDB only).
     * @return the ID, -1 on failure or on other engines
     */
    public int getIdValue(String table) throws SQLException {
        if (!isHSQLDB())
            return -1;
        try (Statement stat = getQueryStatement();
             ResultSet rs = stat.executeQuery("CALL IDENTITY()")) {
            if (rs.next())
                return rs.getInt(1);
        } catch (Exception e) {
            System.err.println("getIdValue(" + table + "): " + e.getLocalizedMessage());
        }
        return -1;
    }

    /// True when the dictionary table TAGS has rows.
    public boolean hasDictionary() {
        if (fHasDictionary)
            return true;
        try (Statement stat = getQueryStatement();
             ResultSet rs = stat.executeQuery("SELECT COUNT(*) FROM TAGS")) {
            fHasDictionary = rs.next() && rs.getInt(1) > 0;
        } catch (Exception e) {
            return false;
        }
        return fHasDictionary;
    }

    /// Metadata of column col of ENTRYVALS.
    private ResultSetMetaData valsColumn(Statement stat, String col) throws SQLException {
        return stat.executeQuery("SELECT " + col + " FROM ENTRYVALS WHERE 1=0").getMetaData();
    }

    /// Maximum length of a comment (PRECOMMENT).
    public int getCommentSize() {
        if (fCommentSize == 0) {
            try (Statement stat = getQueryStatement()) {
                fCommentSize = valsColumn(stat, "PRECOMMENT").getColumnDisplaySize(1);
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
        }
        return fCommentSize;
    }

    /// Maximum length of a value (ENTRYVALS.VAL).
    public int getValueSize() {
        if (fValueSize == 0) {
            try (Statement stat = getQueryStatement()) {
                fValueSize = valsColumn(stat, "VAL").getColumnDisplaySize(1);
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
        }
        return fValueSize;
    }

    public void setValueSize(int size) {
        fValueSize = size;
    }

    /// SQL type of a column holding a copy of ENTRYVALS.VAL.
    public String getValueType() {
        if (isHSQLDB())
            return "LONGVARCHAR";
        try (Statement stat = getQueryStatement()) {
            ResultSetMetaData md = valsColumn(stat, "VAL");
            return md.getColumnTypeName(1) + "(" + md.getPrecision(1) + ")";
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            return "VARCHAR(" + getValueSize() + ")";
        }
    }

    /// Major version of the database engine, -1 if unknown.
    public int getEngineVersion() {
        try {
            return getConnection().getMetaData().getDatabaseMajorVersion();
        } catch (Exception e) {
            return -1;
        }
    }

    private boolean urlStarts(String prefix) {
        String url = getUrl();
        return url != null && url.startsWith(prefix);
    }

    public boolean isHSQLDB() {
        return urlStarts("jdbc:hsqldb:");
    }

    public boolean isOracle() {
        return urlStarts("jdbc:oracle:");
    }

    public boolean isPostgres() {
        return urlStarts("jdbc:postgresql:");
    }

    public boolean isMimer() {
        return urlStarts("jdbc:mimer:");
    }

    /// HSQLDB: create work tables as CACHED (property DB.TableType=CACHED).
    public boolean isCachedTables() {
        return isHSQLDB() && "CACHED".equalsIgnoreCase(fProps.getProperty("DB.TableType"));
    }

    /// HSQLDB TEXT tables need a data source, so they are never used.
    public boolean isTextTables() {
        return false;
    }

    public boolean getSortTags() {
        return fSortTags;
    }

    public void setSortTags(boolean flag) {
        fSortTags = flag;
    }

    public boolean getReindexLoops() {
        return fReindexLoops;
    }

    public void setReindexLoops(boolean flag) {
        fReindexLoops = flag;
    }

    public void setSortAtoms(boolean flag) {
        fSortAtoms = flag;
    }

    public boolean getAddComments() {
        return fAddComments;
    }

    public void setAddComments(boolean flag) {
        fAddComments = flag;
    }
}
