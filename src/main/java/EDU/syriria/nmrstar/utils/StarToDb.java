/*
 * Loads NMR-STAR data into existing database tables: each saveframe whose value names a table
 * selects that table, and each loop's values are inserted into it as rows. load reads the table
 * list through fetchTableNames, then runs SimpleStarParser with this object as both content
 * handler and error handler. tag collects column names, and the first data value calls initRows to
 * read the column types and prepare an INSERT. Each value is then bound by its column type, and a
 * row is inserted, and committed when auto-commit is off, once every column is bound. endSaveFrame
 * and endLoop clear the per-table and per-loop state, so the callbacks must arrive in parse order.
 */
package EDU.syriria.nmrstar.utils;

import EDU.syriria.lib.ErrorList;
import EDU.syriria.sansj.ErrorHandler;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SimpleStarParser;
import EDU.syriria.sansj.StarContentHandler;
import EDU.syriria.sansj.starlib.DataNameNode;
import EDU.syriria.sansj.starlib.DataValueNode;
import EDU.syriria.sansj.starlib.StarNode;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class loads NMR-STAR data into a database.
 *
 *
 */

public class StarToDb implements StarContentHandler, ErrorHandler {

    private static final boolean DEBUG = false;

    /**
     * These keys are read from the properties file given with -c; user and password may be absent,
     * in which case null is passed to DriverManager.
     */
    public static final String DRIVER_KEY = "DB.Driver";
    public static final String DBURL_KEY = "DB.Url";
    public static final String DBUSER_KEY = "DB.User";
    public static final String DBPASSWD_KEY = "DB.Password";

    private static final String ERR_COLTYPES = "Cannot get column types";
    private static final String ERR_DBEXC = "DB exception";
    private static final String ERR_DBTYPE = "Wrong data type for value ";

    // the table named by the current saveframe
    private String fTableName = null;

    // data types for positions
    private int[] fColTypes = null;

    // insert statement, prepared for each loop
    private PreparedStatement fStat = null;

    // column names taken from the loop tags
    private List fColumns = null;

    // database connection
    private Connection fConn = null;

    // if we also want to create SQL statements for use later
    private PrintWriter fOut = null;

    // the errors to fillin for future reference
    private ErrorList fErrs = null;

    // the column positions - index of a table column that gets the value (zero based)
    private int fColNum = 0;

    /**
     * Holds the upper-cased name of every table the connection reports, filled by fetchTableNames;
     * startSaveFrame accepts a saveframe only if its value equals one of them.
     */
    private List fTables = null;

    // is this oracle?
    private boolean fOracle = false;

    /**
     * errs may be null, as main passes it, and every report to fErrs is guarded, while errors are
     * printed to standard error in any case. A null out turns off the echo of SQL text.
     */
    public StarToDb(Connection conn, PrintWriter out, ErrorList errs) {
        fConn = conn;
        fOut = out;
        fErrs = errs;
        fColumns = new ArrayList();
        fTables = new ArrayList();
    }

    /**
     * Column 3 of the getTables result is the table name. For Oracle, the search is limited to the
     * schema of the connected user, while other products list tables of every schema. This method
     * also sets fOracle, which data uses to choose between the two binders.
     */
    private void fetchTableNames() throws SQLException {
        if(fConn == null || fConn.isClosed()) {
            System.err.println("Not connected to database");
            return;
        }

        String[] type = new String[1];
        type[0] = "TABLE";
        DatabaseMetaData md;
        ResultSet rs;

        md = fConn.getMetaData();

        if(md.getDatabaseProductName().matches(".*Oracle.*")) {
            fOracle = true;
            rs = md.getTables(null, md.getUserName(), null, type);
        }
        else {
            fOracle = false;
            rs = md.getTables(null, null, null, type);
        }

        while(rs.next()) {
            // wasNull reports on the last column read, so the name is read once to test it and
            // again to store it.
            rs.getString(3);
            if(!rs.wasNull()) fTables.add(rs.getString(3).toUpperCase());
        }
    }

    /**
     * Needs an open connection, because the table list and fOracle are ready only after
     * fetchTableNames. The final commit covers anything still pending when auto-commit is off.
     */
    public void load(BufferedReader in) throws SQLException {
        STARLexer lex;
        SimpleStarParser p;

        if(fConn == null || fConn.isClosed()) {
            System.err.println("Not connected to database");
            return;
        }

        fetchTableNames();

        lex = new STARLexer(in);
        p = new SimpleStarParser(lex, this, this);
        p.parse();

        if(! fConn.getAutoCommit())
            fConn.commit();
    }

    public static void usage() {
        System.out.print("Usage: java EDU.syriria.javalib.StarToDb ");
        System.out.println("[-h] [-c FILE] [-i FILE] [-o FILE]");
        System.out.println("  -h: print this usage summary");
        System.out.println("  -c FILE: configuration FILE");
        System.out.println("  -i FILE: input FILE (default: stdin)");
        System.out.print("  -o FILE: output FILE for SQL statements (use ");
        System.out.println("single dash '-' for stdout)");
    }

    public static void main( String[] args )
      {

        // Only -c is required. -o names a file for the SQL text, or - for standard output, and
        // without it no SQL is echoed.
        Getopt g = new Getopt("EDU.syriria.lib.StarToDb", args, "hc:i:o:");
        int c;
        String conffile = null;
        String infile = null;
        String outfile = null;

        while ((c = g.getopt()) != -1) {
            switch(c) {
                case 'h':
                    usage();
                    return;

                case 'c':
                    conffile = g.getOptarg();
                    break;

                case 'i':
                    infile = g.getOptarg();
                    break;

                case 'o':
                    outfile = g.getOptarg();
                    break;

                default: usage();
                            return;
            }
        }

        if(conffile == null) {
            usage();
            return;
        }

        Connection conn = null;
        try {
            // database connection info, mainly
            Properties props = new Properties();

            FileInputStream fin = new FileInputStream(conffile);
            props.load(fin);
            fin.close();

            BufferedReader in;
            if(infile == null)
                in = new BufferedReader(new InputStreamReader(System.in));
            else in = new BufferedReader(new FileReader(infile));

            PrintWriter out = null;
            if(outfile != null) {
                if(outfile.equals("-"))
                    out = new PrintWriter(System.out);
                else {
                    FileOutputStream fos =
                        new FileOutputStream(outfile);
                    out = new PrintWriter(fos);
                }
            }

            String drv = props.getProperty(DRIVER_KEY);
            if(drv == null) throw new NullPointerException("Missing DB driver");

            String url = props.getProperty(DBURL_KEY);
            if(url == null) throw new NullPointerException("Missing DB URL");

            // Loading the driver class lets DriverManager find it by the URL. Auto-commit is
            // turned off, so the explicit commits after each row, each loop and the whole load
            // decide when data is stored.
            Class.forName (drv);
            conn = DriverManager.getConnection (url,
                props.getProperty(DBUSER_KEY), props.getProperty(DBPASSWD_KEY));

            conn.setAutoCommit(false);
            // No ErrorList is given, so problems are reported only on standard error.
            StarToDb loader = new StarToDb(conn, out, null);

            loader.load(in);
            conn.close();
        }
        catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

    }

    // ErrorHandler interface

    public void error(int line, int col, String str) {
        System.err.print("Parse error in line ");
        System.err.print(line);
        System.err.print(", column ");
        System.err.print(col);
        System.err.print(": ");
        System.err.println(str);
    }

    /**
     * Warnings are printed and false is returned, as every handler here does when it has nothing
     * to report.
     */
    public boolean warning(int line, int col, String str) {
        System.err.print("Parse warning in line ");
        System.err.print(line);
        System.err.print(", column ");
        System.err.print(col);
        System.err.print(": ");
        System.err.println(str);

        return false;
    }

    // StarContentHandler Interface

    public boolean startData(StarNode starNode) {
        return false;
    }

    public void endData(StarNode starNode) { }


    /**
     * The node's value is compared exactly with the upper-cased table names, so a value with
     * lower-case letters never matches. With no match, fTableName is cleared, and every tag and
     * value up to the next saveframe is ignored.
     */
    public boolean startSaveFrame(StarNode starNode) {
        String tablename = starNode.getValue();

        // check to see if a valid table - set fTableName if so.
        for(int i = 0; i < fTables.size(); i++) {
            if(tablename.equals(fTables.get(i))) {
                fTableName = tablename;
                return false;
            }
        }

        System.err.print("Invalid table: ");
        System.err.print(tablename);
        System.err.print(" in line ");
        System.err.println(starNode.getLineNum());

        fTableName = null;
        return false;
    }

    public boolean endSaveFrame(StarNode starNode) {
        fTableName = null;
        return false;
    }


    public boolean startLoop(StarNode starNode) {
        return false;
    }

    public boolean endLoop(StarNode starNode) {
        if(fTableName == null) return false;

        try {
            // Clearing the types makes the first value of the next loop build a new insert for
            // that loop's tags, and its first value goes to the first column even when this loop's
            // last row was incomplete.
            fColTypes = null;
            fColNum = 0;
            fColumns.clear();

            // The rows bound so far are committed and the statement is closed, so the next loop
            // gets a fresh INSERT from initRows.
            if(fStat != null) {
                if(! fStat.getConnection().getAutoCommit())
                    fStat.getConnection().commit();

                fStat.close();
                fStat = null;
            }
        }

        catch(SQLException e) {
            if(fErrs != null)
                fErrs.add(true, -1, -1,
                    starNode.getLineNum(), ERR_DBEXC);

            System.err.println(ERR_DBEXC);
            e.printStackTrace();
                    // On an SQLException the error is reported and true is returned; the column
                    // state was already cleared above.
                    return true;
        }

        return false;
    }


    /**
     * The first character of the tag is dropped, so _Atom_ID becomes Atom_ID, which initRows
     * matches against upper-cased column names. fColumns grows with every tag while a table is
     * selected and is cleared only in endLoop, so tags outside a loop also count as columns.
     */
    public boolean tag(DataNameNode node) {

        if(fTableName == null) return false;
        fColumns.add(node.getValue().substring(1));

        return false;
    }

    /**
     * Values outside a known table are skipped. The Oracle path binds every numeric type with
     * setFloat, while the other path uses a separate setter for each type.
     */
    public boolean data(DataValueNode node) {
        if(fTableName == null) return false;

        if(fOracle) return data_orrible(node);
        return data_proper(node);

    }

    /**
     * On this path, the value 1.5 in an INTEGER column is bound as a float, whereas data_proper
     * would fail in Integer.parseInt and report the value. REAL columns have no case here and
     * reach the default branch.
     */
    public boolean data_orrible(DataValueNode node) {

        // The first value of each loop builds the INSERT through initRows; if that fails, true is
        // returned for this value.
        if(fColTypes == null && ! initRows()) return true;

        try {
            switch(fColTypes[fColNum]) {
                // A CHAR value other than . falls through to the VARCHAR case and is bound as a
                // string; . becomes SQL NULL in every type handled here.
                case Types.CHAR:
                    if(node.getValue().equals(".")) {
                        // JDBC parameters are numbered from 1, so position fColNum binds parameter
                        // fColNum+1.
                        fStat.setNull(fColNum+1, Types.CHAR);
                        break;
                    }
                case Types.VARCHAR:
                    if(node.getValue().equals("."))
                        fStat.setNull(fColNum+1, Types.VARCHAR);
                    else
                        fStat.setString(fColNum+1, node.getValue());
                break;

                case Types.NUMERIC:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                    if(node.getValue().equals("."))
                        fStat.setNull(fColNum+1, Types.DOUBLE);
                    else fStat.setFloat(fColNum+1, Float.parseFloat(node.getValue()));
                break;

                default:
                    if(fErrs != null)
                        fErrs.add(true, -1, -1,
                            node.getLineNum(), ERR_DBTYPE+node.getValue()+" "+fColTypes[fColNum]);

                    System.err.println(ERR_DBTYPE+node.getValue()+" "+fColTypes[fColNum]);
                    return true;
            }

            // Once every column of a row is bound, the row is inserted and, without auto-commit,
            // committed. With three columns and seven values, the third and sixth values trigger
            // inserts, and the seventh stays bound until more values arrive or endLoop resets.
            fColNum++;
            if(fColNum == fColTypes.length) {
                fColNum = 0;

                fStat.executeUpdate();
                if(! fStat.getConnection().getAutoCommit())
                    fStat.getConnection().commit();
            }
        }

        catch(NumberFormatException ne) {
            // A value that does not parse is reported with its text and true is returned; fColNum
            // has not advanced, so the next value binds to the same column.
            if(fErrs != null)
            fErrs.add(true, -1, -1, node.getLineNum(), ERR_DBTYPE+node.getValue());

            System.err.println(ERR_DBTYPE+node.getValue());
            System.err.println(ne.getMessage());
            ne.printStackTrace();
            return true;
        }

        catch(SQLException e) {
            if(fErrs != null)
                fErrs.add(true, -1, -1, node.getLineNum(), ERR_DBEXC);

            System.err.println(ERR_DBEXC);
            System.err.println(e.getMessage());
            e.printStackTrace();
            return true;
        }

        return false;
    }

    public boolean data_proper(DataValueNode node) {

        if(fTableName == null) return false;
        if(fColTypes == null && ! initRows()) return true;

        try {
            switch(fColTypes[fColNum]) {
                case Types.CHAR:
                    if(node.getValue().equals(".")) {
                        fStat.setNull(fColNum+1, Types.CHAR);
                        break;
                    }
                case Types.VARCHAR:
                    if(node.getValue().equals("."))
                        fStat.setNull(fColNum+1, Types.VARCHAR);
                    else
                        fStat.setString(fColNum+1, node.getValue());
                break;
                // NUMERIC is bound as a decimal, so a value such as 1.5 keeps its fraction.
                case Types.NUMERIC:
                    if(node.getValue().equals(".")) fStat.setNull(fColNum+1, Types.NUMERIC);
                    else fStat.setBigDecimal(fColNum+1, new BigDecimal(node.getValue()));
                break;

                // Integer.parseInt rejects a fraction, so 2.0 in an INTEGER column throws
                // NumberFormatException and is reported below.
                case Types.INTEGER:
                    if(node.getValue().equals(".")) fStat.setNull(fColNum+1, Types.INTEGER);
                    else fStat.setInt(fColNum+1, Integer.parseInt(node.getValue()));
                break;

                case Types.SMALLINT:
                    if(node.getValue().equals(".")) fStat.setNull(fColNum+1, Types.SMALLINT);
                    else fStat.setShort(fColNum+1,
                        Short.parseShort(node.getValue()));
                break;

                // FLOAT and REAL share setFloat, while DOUBLE uses setDouble; for both FLOAT and
                // REAL, . binds NULL typed as FLOAT.
                case Types.FLOAT:
                case Types.REAL:
                    if(node.getValue().equals(".")) fStat.setNull(fColNum+1, Types.FLOAT);
                    else fStat.setFloat(fColNum+1, Float.parseFloat(node.getValue()));
                break;

                case Types.DOUBLE:
                    if(node.getValue().equals(".")) fStat.setNull(fColNum+1, Types.DOUBLE);
                    else fStat.setDouble(fColNum+1, Double.parseDouble(node.getValue()));
                break;

                default:
                    if(fErrs != null)
                        fErrs.add(true, -1, -1,
                            node.getLineNum(), ERR_DBTYPE+node.getValue()+" "+fColTypes[fColNum]);

                    System.err.println(ERR_DBTYPE+node.getValue()+" "+fColTypes[fColNum]);
                    return true;
            }

            fColNum++;
            if(fColNum == fColTypes.length) {
                fColNum = 0;

                fStat.executeUpdate();
                if(! fStat.getConnection().getAutoCommit())
                    fStat.getConnection().commit();
            }
        }

        catch(NumberFormatException ne) {
            if(fErrs != null)
            fErrs.add(true, -1, -1, node.getLineNum(), ERR_DBTYPE+node.getValue());

            System.err.println(ERR_DBTYPE+node.getValue());
            System.err.println(ne.getMessage());
            ne.printStackTrace();
            return true;
        }

        catch(SQLException e) {
            if(fErrs != null)
                fErrs.add(true, -1, -1, node.getLineNum(), ERR_DBEXC);

            System.err.println(ERR_DBEXC);
            System.err.println(e.getMessage());
            e.printStackTrace();
            return true;
        }

        return false;
    }

    // must run when first data value is received
    private boolean initRows() {

        // SELECT * is run only to read the column metadata, and no rows are fetched. The table
        // must have exactly as many columns as tags collected, and each tag must equal a column
        // name once that name is upper-cased.
        Statement query = null;
        try {
            // read-only query, used only for the column metadata
            query = fConn.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // initialization tasks: query the table for its column types
            // NOTE: having to do all this just for inserts
            StringBuffer sql = new StringBuffer("SELECT * FROM ");
            sql.append(fTableName);
            if (fOut != null) {
                fOut.println(sql);
                fOut.flush();
            }

            ResultSet rs = query.executeQuery(sql.toString());
            ResultSetMetaData dat = rs.getMetaData();
            int numcols = dat.getColumnCount();

            // The counts must match: with tags _A and _B and a table of three columns, false is
            // returned here and the value that triggered the call is reported as failed.
            if(numcols != fColumns.size()) {
                if(fErrs != null)
                    fErrs.add(true, -1, -1, -1, ERR_COLTYPES);

                System.err.println(ERR_COLTYPES);
                return false;
            }

            fColTypes = new int[numcols];
            sql.setLength(0);
            sql.append("INSERT INTO ");
            sql.append(fTableName);
            sql.append(" (");
            // For each tag, a linear search finds the column with the same upper-cased name, and
            // its type is stored at the tag's position rather than the table's, so binding follows
            // tag order. Tags _B,_A against columns A,B give INSERT INTO T (B,A) VALUES (?,?),
            // with B's type first in fColTypes.
            for(int i = 0; i < numcols; i++) {
                String column = (String)fColumns.get(i);
                int j = 0;
                while(j < numcols && ! column.equals(
                        dat.getColumnName(j+1).toUpperCase()))
                    j++;

                if(j == numcols) {
                    if(fErrs != null)
                        fErrs.add(true, -1, -1, -1, ERR_COLTYPES);

                    System.err.println(ERR_COLTYPES);
                    rs.close();
                    query.close();
                    return false;
                }

                fColTypes[i] = dat.getColumnType(j+1);
                sql.append(column);
                if(i != numcols-1) sql.append(',');
            }

            sql.append(") VALUES (");
            for(int i = 0; i < numcols; i++) {
                sql.append('?');
                if(i != numcols-1) sql.append(',');
            }
            sql.append(')');

            // The prepared statement stays in fStat until endLoop closes it, and its text is
            // echoed to fOut when that is set.
            fStat = fConn.prepareStatement(sql.toString());

            rs.close();
            query.close();

            if (fOut != null) {
                fOut.println(sql);
                fOut.flush();
            }

            sql.setLength(0);
            return true;
        }

        catch(Exception e) {
            // Any failure, including a table the SELECT cannot read, is printed and returns false,
            // which the caller in data turns into a reported failure.
            System.err.println(ERR_COLTYPES);
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }

        // Closing the query also closes its result set, on every return above.
        finally {
            try {
                if(query != null) query.close();
            }
            catch(SQLException e) { }
        }
    }

}
