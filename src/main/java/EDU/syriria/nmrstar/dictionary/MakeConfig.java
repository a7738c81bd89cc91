package EDU.syriria.nmrstar.dictionary;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * This class creates a stub of a properties file by reading
 * the tables from the CSV database, and writing out
 * template properties from them.
 *
 * @see Load
 * @see Props
 */
public class MakeConfig
{
    /**
     * Default configuration filename.
     */
    public static final String DEF_PROPFILE = "makeconfig.properties";

    /**
     * Property key for number of CSV tables to convert.
     */
    public static final String KEY_TBLCOUNT = "CSV.numtables";

    /**
     * Property key for directory containing CSV files.
     */
    public static final String KEY_FILEDIR = "CSV.dir";

    /**
     * Property key template for table names.
     */
    public static final String KEY_TBLNAME = "CSV.table";

    /**
     * JDBC driver.
     */
    public static final String JDBC_DRIVER = "org.relique.jdbc.csv.CsvDriver";

    /**
     * JDBC base URL.
     */
    public static final String JDBC_URL = "jdbc:relique:csv:";

    /** Key template for a CSV table file name */
    public static final String CSV_FILE = "CSVTable.filename";

    /** Key template for a DB table name. */
    public static final String DB_TABLE = "DBTable.name";

    /** Key template for a count of the number of columns in table. */
    public static final String CSV_NUMCOLS = "CSVTable.numcols";

    /** Key template for an input table column name. */
    public static final String CSV_COL = "CSVTable.col";

    /** Key template for an output table column name. */
    public static final String DB_COL = "DBTable.col";

    /** Key template for a DB column's type. */
    public static final String DB_TYPE = "DBTable.type";

    private Connection fConn = null;
    private Properties fProps = null;
    private StringBuffer fBuf = null;

    /**
     * @param props Properties specifying config parameters.
     */
    public MakeConfig(Properties props)
    {
        fProps = props;
        fBuf = new StringBuffer();
    }

    /**
     * Create JDBC connection to CSV files.
     *
     * @throws SQLException  Thrown on database errors.
     * @throws ClassNotFoundException  Thrown if JDBC driver can not be found.
     */
    public void connect() throws ClassNotFoundException, SQLException
    {
        // An open connection is reused, so connect() may be called more than once.
        if (fConn != null && !fConn.isClosed())
            return;

        Class.forName(JDBC_DRIVER);
        fBuf.setLength(0);
        fBuf.append(JDBC_URL);
        fBuf.append(fProps.getProperty(KEY_FILEDIR));
        // The URL is the driver prefix plus CSV.dir, e.g. "jdbc:relique:csv:/data/csv".
        fConn = DriverManager.getConnection(fBuf.toString());
    }

    /**
     * Close the database connection.
     *
     * @throws SQLException  Thrown on database errors.
     */
    public void close() throws SQLException
    {
        if (fConn != null && !fConn.isClosed())
            fConn.close();

        // The field is cleared even when the connection was already closed, so the next connect()
        // opens a fresh one.
        fConn = null;
    }

    /**
     * Prints properties specifying above keys into a
     * PrintWriter.
     *
     * @param out  PrintWriter to receive config output.
     *
     * @throws SQLException  Thrown on database errors.
     */
    public void makeTemplate(PrintWriter out) throws SQLException
    {
        String tblname = null;
        // CSV.numtables must be present and numeric. Table names come from CSV.table0 to
        // CSV.table(n-1).
        int numtables = Integer.parseInt(fProps.getProperty(KEY_TBLCOUNT));

        for (int i = 0; i < numtables; i++)
        {
            fBuf.setLength(0);
            fBuf.append(KEY_TBLNAME);
            fBuf.append(i);
            tblname = fProps.getProperty(fBuf.toString());
            printTable(tblname, out);
        }
    }

    /**
     * Writes to the specified stream a template properties file that
     * specifies the columns in the specifed table, with empty target
     * table, column and type entries.
     *
     * @param tblname  CSV database table name.
     * @param out      PrintWriter to receive config output.
     *
     * @throws SQLException  Thrown on database errors.
     */
    public void printTable(String tblname, PrintWriter out) throws SQLException
    {
        fBuf.setLength(0);
        fBuf.append("SELECT * FROM ");
        fBuf.append(tblname);

        Statement query = fConn.createStatement();
        // All rows are selected only to reach the metadata; just the column count and names are
        // used.
        ResultSet results = query.executeQuery(fBuf.toString());
        ResultSetMetaData rsmd = results.getMetaData();
        int i, colcount = rsmd.getColumnCount();

        // The path always uses '/', whatever the platform, e.g. dir "/data" and table "tags" give
        // "/data/tags.csv".
        out.print(CSV_FILE);
        out.print('=');
        out.print(fProps.getProperty(KEY_FILEDIR));
        out.print('/');
        out.print(tblname);
        out.println(".csv");
        // Written without an index, because Load reads the table name from the plain CSV.table key
        // in each mapping file.
        out.print(KEY_TBLNAME);
        out.print('=');
        out.println(tblname);
        // DBTable.name, DBTable.colN and DBTable.typeN are left empty to be filled in by hand.
        // Load needs the name and columns, and treats an empty type as string.
        out.print(DB_TABLE);
        out.println('=');
        out.print(CSV_NUMCOLS);
        out.print('=');
        out.println(colcount);
        out.println();

        for (i = 0; i < colcount; i++)
        {
            out.print(CSV_COL);
            out.print(i);
            out.print('=');
            // Metadata columns are 1-based while keys are 0-based, so CSVTable.col0 names the
            // first column.
            out.println(rsmd.getColumnName(i + 1));
            out.print(DB_COL);
            out.print(i);
            out.println('=');
            out.print(DB_TYPE);
            out.print(i);
            out.println('=');
            out.println();
        }

        results.close();
        query.close();
        out.println();
    }

    /**
     * Loads properties from the properties file given as the first
     * command-line argument, creates a new instance of MakeConfig and
     * passes the Properties to it, then calls MakeConfig's methods to
     * connect to the DB, print out the template, and close the connection.
     *
     * @param args  command-line arguments.
     */
    public static void main(String args[])
    {
        // Exits with status 1 when no configuration file is given.
        if (args.length < 1)
        {
            System.err.println("Usage: MakeConfig <conffile>");
            System.exit(1);
        }

        try
        {
            Properties props = new Properties();
            FileInputStream in = new FileInputStream(args[0]);
            props.load(in);
            in.close();

            MakeConfig maker = new MakeConfig(props);
            maker.connect();
            // The template goes to standard output. It is flushed only after the connection is
            // closed.
            PrintWriter out = new PrintWriter(System.out);
            maker.makeTemplate(out);
            maker.close();
            out.flush();
        }
        catch (Exception e)
        {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
