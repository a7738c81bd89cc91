package EDU.syriria.nmrstar.dictionary;

import EDU.syriria.stardb.CreateSchema;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

/**
 * This class reads tables of records from CSV files, through a CSV
 * JDBC driver, and loads selected columns into NMR-STAR dictionary
 * tables in a target database.
 *
 * <p>Connection parameters and the list of table mapping files are
 * read from <CODE>loader.properties</CODE> in your <CODE>user.home</CODE>
 * directory, or in the directory given with the <CODE>-c</CODE> option.
 * Run the program as:</p>
 * <CODE>java EDU.syriria.nmrstar.dictionary.Load -o <em>filename</em></CODE>
 *
 * <p>Each mapping file names a CSV table, the columns to read from it,
 * and the target table, columns and column types. Templates of mapping
 * files can be written by the {@link MakeConfig} application.</p>
 *
 * @see EDU.syriria.nmrstar.dictionary.FromStarForAdit
 */
public class Load
{
    private static final boolean DEBUG = true;

    /**
     * Default input properties filename.
     */
    public static final String DEF_PROPFILE = "loader.properties";

    /**
     * JDBC driver.
     */
    public static final String JDBC_DRIVER = "org.relique.jdbc.csv.CsvDriver";

    /**
     * JDBC base URL.
     */
    public static final String JDBC_URL = "jdbc:relique:csv:";

    /**
     * Property key for input CSV files directory.
     */
    public static final String KEY_FILEDIR = "CSV.dir";

    /**
     * Property key for target database JDBC driver.
     */
    public static final String KEY_DRIVER = "DB.Driver";

    /**
     * Property key for target database URL.
     */
    public static final String KEY_URL = "DB.Url";

    /**
     * Property key for target database username.
     */
    public static final String KEY_DBUSER = "DB.User";

    /**
     * Property key for target database password.
     */
    public static final String KEY_DBPASS = "DB.Password";

    /**
     * Property key for script to create tables in database.
     */
    public static final String KEY_SCRIPT = "Schema.pretables";

    /**
     * Property key for number of tables for which mappings exist.
     */
    public static final String KEY_MAPCOUNT = "Map.count";

    /**
     * Property key for mapping template filename.
     */
    public static final String KEY_MAPNAME = "Map.file";

    /**
     * Property value for a DB integer column.
     */
    public static final String VAL_DBINT = "integer";

    /**
     * Property value for a DB string column.
     */
    public static final String VAL_DBSTRING = "string";

    /**
     * Integer database column.
     */
    public static final int INTEGER = 0;

    /**
     * String database column.
     */
    public static final int STRING = 1;

    /**
     * fBuf and fSql are scratch buffers shared by every method and reset with setLength(0) before
     * each use. One instance must not be used by two threads at once.
     */
    private Properties fProps = null;
    private Connection fSrcConn = null;
    private Connection fTgtConn = null;
    private StringBuffer fBuf = null;
    private StringBuffer fSql = null;

    /**
     * @param props Properties specifying connection parameters and mapping
     *              of source dictionary tables and columns to target
     *              dictionary table and column, and types.
     * @see #load(boolean, PrintWriter)
     */
    public Load(Properties props)
    {
        fProps = props;

        fBuf = new StringBuffer();
        fSql = new StringBuffer();
    }

    /**
     * Create JDBC connection to source CSV and target databases.
     *
     * @throws SQLException  Thrown on database errors.
     * @throws ClassNotFoundException  Thrown if a JDBC driver cannot be found.
     */
    public void connect() throws ClassNotFoundException, SQLException
    {
        // Each connection is opened only when absent or closed, so calling connect() repeatedly is
        // harmless. The source URL is JDBC_URL plus CSV.dir, e.g. "jdbc:relique:csv:/data/csv".
        if (fSrcConn == null || fSrcConn.isClosed())
        {
            Class.forName(JDBC_DRIVER);
            fBuf.setLength(0);
            fBuf.append(JDBC_URL);
            fBuf.append(fProps.getProperty(KEY_FILEDIR));
            fSrcConn = DriverManager.getConnection(fBuf.toString());
        }

        if (fTgtConn == null || fTgtConn.isClosed())
        {
            Class.forName(fProps.getProperty(KEY_DRIVER));
            fTgtConn = DriverManager.getConnection(fProps.getProperty(KEY_URL),
                            fProps.getProperty(KEY_DBUSER),
                            fProps.getProperty(KEY_DBPASS));
            // With auto-commit off, inserts become visible only through the per-table commit in
            // loadTable or the commit in close().
            fTgtConn.setAutoCommit(false);
        }
    }

    /**
     * @return A JDBC connection to the target database.
     */
    public Connection getDBConnection()
    {
        return fTgtConn;
    }

    /**
     * Close the source and target database connections.
     *
     * @throws SQLException  Thrown on database errors.
     */
    public void close() throws SQLException
    {
        if (fSrcConn != null && !fSrcConn.isClosed())
        {
            fSrcConn.close();
            fSrcConn = null;
        }

        if (fTgtConn != null && !fTgtConn.isClosed())
        {
            // Commit before close, so rows not yet committed by loadTable are kept.
            fTgtConn.commit();
            fTgtConn.close();
            fTgtConn = null;
        }
    }

    /**
     * For each table listed in the properties file, the corresponding
     * template filename is read in as a Properties instance, and then
     * passed to {@link #loadTable(Properties, boolean, PrintWriter)}.
     *
     * @param load  <CODE>true</CODE> if data <STRONG>should</STRONG> be
     *              inserted into database.
     *
     * @param out   Optional stream to which (INSERT) statements are written.
     *
     * @throws IOException   Thrown on non-database IO errors.
     * @throws SQLException  Thrown on database errors.
     */
    public void load(boolean load, PrintWriter out)
                                    throws IOException, SQLException
    {
        // When neither loading nor writing SQL, there is nothing to do, and no mapping file is
        // even opened.
        if (out == null && !load)
            return;

        // One Properties object is reused for every mapping file. clear() below stops keys from
        // the previous table leaking into the next.
        Properties props = new Properties();
        FileInputStream in = null;

        // Map.count must be present and numeric; a missing value makes parseInt throw. Mapping
        // files are named by Map.file0 to Map.file(count-1).
        int numtables = Integer.parseInt(fProps.getProperty(KEY_MAPCOUNT));

        for (int i = 0; i < numtables; i++)
        {
            fBuf.setLength(0);
            fBuf.append(KEY_MAPNAME);
            fBuf.append(i);
            System.err.println(fBuf);
            in = new FileInputStream(fProps.getProperty(fBuf.toString()));
            props.clear();
            props.load(in);
            in.close();
            in = null;

            // Each table commits on its own when loading, so a failure in a later table leaves
            // earlier tables committed.
            loadTable(props, load, out);
        }
    }

    /**
     * Convert a single CSV database table into a database table.
     *
     * @param props Properties instance describing a CSV table and
     *              the columns from this table that should be extracted,
     *              and the target table, columns and column types.
     *
     * @param load  <CODE>true</CODE> if data <STRONG>should</STRONG> be
     *              inserted into database.
     *
     * @param out   Optional stream to which (INSERT) statements are written.
     *
     * @throws SQLException  Thrown on database errors.
     */
    public void loadTable(Properties props, boolean load, PrintWriter out)
                                        throws SQLException
    {
        if (out == null && !load)
            return;

        int i, colcount;
        ResultSet rs;
        Statement query;
        PreparedStatement pstat;

        // SELECT COL,... FROM ...
        fBuf.setLength(0);
        fBuf.append("SELECT ");

        // Use a PreparedStatement so data types are correctly formatted.
        // INSERT INTO ... (COL,...) VALUES(?,...)
        fSql.setLength(0);
        fSql.append("INSERT INTO ");
        fSql.append(props.getProperty(MakeConfig.DB_TABLE));
        fSql.append(" (");

        // Column keys are indexed 0..numcols-1. For 3 columns this builds "SELECT a,b,c FROM t"
        // and "INSERT INTO T (x,y,z) VALUES (?,?,?)".
        colcount = Integer.parseInt(props.getProperty(MakeConfig.CSV_NUMCOLS));

        // Setup SELECT and PrepareStatement SQL fragments for
        // each of the columns in this table.
        for (i = 0; i < colcount; i++)
        {
            fBuf.append(props.getProperty(MakeConfig.CSV_COL + i));

            // The comma goes only between entries, never after the last one.
            if (i < colcount - 1)
                fBuf.append(',');

            fSql.append(props.getProperty(MakeConfig.DB_COL + i));

            if (i < colcount - 1)
                fSql.append(',');
        }

        fBuf.append(" FROM ");
        // The CSV table name uses the plain, unindexed CSV.table key, as written into templates by
        // MakeConfig.printTable.
        fBuf.append(props.getProperty(MakeConfig.KEY_TBLNAME));
        System.err.println(fBuf);

        fSql.append(") VALUES (");

        for (i = 0; i < colcount; i++)
        {
            fSql.append('?');

            if (i < colcount - 1)
                fSql.append(',');
        }

        fSql.append(')');
        System.err.println(fSql);

        // Whether the current column is an integer column.
        boolean isint = false;

        // Skip the header details and only read in the table data.
        boolean indata = false;

        // Reads come from the CSV connection and writes go to the target, so connect() must have
        // been called first.
        query = fSrcConn.createStatement();
        pstat = fTgtConn.prepareStatement(fSql.toString());
        rs = query.executeQuery(fBuf.toString());

        String value = null;

        while (rs.next())
        {
            // The first selected column classifies the row. A null there skips the row entirely,
            // even inside the data block.
            value = rs.getString(1);

            if (rs.wasNull())
                continue;

            // A TBL_ row starts the table data, the next one ends it.
            if (value.matches("TBL_.*"))
            {
                // Turn on reading after we see the first row.
                if (!indata)
                {
                    indata = true;
                    continue;
                }

                // A later TBL_ row closes the block. Markers toggle, so a third one would reopen
                // reading.
                indata = false;
                continue;
            }

            // Rows before the first marker or after the closing one are never inserted.
            if (!indata)
                continue;

            // Skip separator rows.
            if (value.matches("-+"))
                continue;

            // Every column must have a DBTable.typeN key, since a missing one makes equals() fail
            // on null. Any value other than "integer", including empty, is bound as a string.
            for (i = 0; i < colcount; i++)
            {
                isint = false;
                fBuf.setLength(0);
                fBuf.append(MakeConfig.DB_TYPE);
                fBuf.append(i);

                if (props.getProperty(fBuf.toString()).equals(VAL_DBINT))
                    isint = true;

                // Reading the value as a string first lets wasNull() report on this column.
                // Integer columns are then read again with getInt.
                value = rs.getString(i + 1);

                if (rs.wasNull())
                {
                    // Tell the driver the SQL type of the null column.
                    if (isint)
                        pstat.setNull(i + 1, Types.INTEGER);
                    else
                        pstat.setNull(i + 1, Types.VARCHAR);
                }
                else
                {
                    // Parameter indexes are 1-based and follow the SELECT column order, so CSV
                    // column i maps to DB column i.
                    if (isint)
                        pstat.setInt(i + 1, rs.getInt(i + 1));
                    else
                        pstat.setString(i + 1, value);
                }
            }

            // The printed text is the prepared statement's toString, so its form depends on the
            // target driver.
            if (out != null)
                out.println(pstat);

            // Every row is also echoed to stderr, whatever -o says.
            System.err.println(pstat);

            // With load false, parameters are still bound and printed, but nothing is executed.
            if (load)
                pstat.executeUpdate();
        }

        // One commit per table, needed because connect() turned auto-commit off.
        if (load)
            pstat.getConnection().commit();

        // Closing the query statement also closes its result set.
        pstat.close();
        query.close();
    }

    /**
     * Print program usage summary.
     */
    public static void usage()
    {
        System.err.print("Usage: java EDU.syriria.nmrstar.dictionary.Load [-h]");
        System.err.println(" [-n] [-c DIR] [-o FILE]");
        System.err.println("  -h: print this usage summary");
        System.err.print("  -n: do not load data into database (use with -o ");
        System.err.println("to generate SQL script)");
        System.err.print("  -o FILE: output SQL INSERT statements to FILE (use");
        System.err.println(" dash to print to stdout)");
        System.err.print("  -c DIR: use configuration (properties) files in ");
        System.err.println("directory DIR instead of user's home directory");
    }

    /**
     * All command-line options are optional and include the ones described
     * in {@link #usage()}. Properties are read from
     * <CODE>loader.properties</CODE> in the configuration directory, the
     * schema script is run and the mapped tables are loaded.
     *
     * @param args  command-line arguments.
     */
    public static void main(String args[])
    {
        try
        {
            boolean load = true;
            Getopt g = new Getopt("EDU.syriria.nmrstar.dictionary.Load", args, "hnc:o:");

            int opt;
            String confdir = null;
            String outfile = null;

            while ((opt = g.getopt()) != -1)
            {
                switch (opt)
                {
                    case 'c':
                        confdir = g.getOptarg();
                        break;

                    case 'n':
                        load  = false;
                        break;

                    case 'o':
                        outfile = g.getOptarg();
                        break;

                    case 'h':
                        // -h returns normally, while an unknown option exits with status 1.
                        usage();
                        return;
                    default:
                        usage();
                        System.exit(1);
                }
            }

            if (confdir != null)
            {
                // A trailing separator is added so the file name can be appended directly, e.g.
                // "conf" becomes "conf/loader.properties" on Unix.
                if (confdir.charAt(confdir.length() - 1) != File.separatorChar)
                    confdir = confdir + File.separatorChar;
            }
            else
                confdir = System.getProperty("user.home") + File.separatorChar;

            Properties props = new Properties();
            FileInputStream in = new FileInputStream(confdir + DEF_PROPFILE);
            props.load(in);
            in.close();
            System.err.println("Loaded properties from " + confdir);

            PrintWriter out = null;

            if (outfile != null)
            {
                if (outfile.equals("-"))
                    out = new PrintWriter(System.out);
                else
                    out = new PrintWriter(new FileOutputStream(outfile));
            }

            Load loader = new Load(props);
            loader.connect();

            // The Schema.pretables script runs on the target before any table is loaded, and its
            // SQL goes to the same writer.
            CreateSchema.createSchema(loader.getDBConnection(), props.getProperty(KEY_SCRIPT), out, null);
            loader.load(load, out);
            // close() commits the target connection before closing it.
            loader.close();

            if (out != null)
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
