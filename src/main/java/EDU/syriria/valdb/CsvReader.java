package EDU.syriria.valdb;

import EDU.syriria.nmrstar.dictionary.Load;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads a directory of CSV files through the CSV JDBC driver: each file NAME.csv is the table
 * NAME.
 */
public class CsvReader {
    private Connection fConn = null;

    public CsvReader() {
    }

    /**
     * Connects to the CSV files in dir.
     */
    public void connect(String dir) throws SQLException, ClassNotFoundException {
        Class.forName(Load.JDBC_DRIVER);
        fConn = DriverManager.getConnection(Load.JDBC_URL + dir);
    }

    /**
     * @return A new statement for queries; the caller closes it.
     */
    public Statement getQuery() throws SQLException {
        return fConn.createStatement();
    }

    public void disconnect() throws SQLException {
        if (fConn != null && !fConn.isClosed())
            fConn.close();
        fConn = null;
    }
}
