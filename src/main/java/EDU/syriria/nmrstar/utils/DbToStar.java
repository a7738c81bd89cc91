package EDU.syriria.nmrstar.utils;

import EDU.syriria.lib.ErrorList;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This class writes database tables as NMR-STAR, in the form StarToDb loads back: one data block,
 * and per table a saveframe named after the table holding one loop with a tag per column. NULL
 * and empty values are written as ".".
 *
 * @see StarToDb
 */
public class DbToStar {

    // database connection
    private Connection fConn = null;

    // where the STAR text goes
    private PrintWriter fOut = null;

    // the errors to fill in, possibly null
    private ErrorList fErrs = null;

    public DbToStar(Connection conn, PrintWriter out, ErrorList errs) {
        fConn = conn;
        fOut = out;
        fErrs = errs;
    }

    /**
     * Writes the tables in the order given, or every table of the database when tables is null.
     * Tables with no rows are left out. The writer is flushed, not closed.
     */
    public void print(List tables) throws SQLException {
        if(tables == null) tables = fetchTableNames();

        fOut.println("data_tables");
        for(int i = 0; i < tables.size(); i++) {
            try {
                printTable(tables.get(i).toString().toUpperCase());
            }
            catch(SQLException e) {
                if(fErrs == null) throw e;
                fErrs.add(true, -1, -1, -1, "Cannot dump table " + tables.get(i) + ": " + e.getMessage());
            }
        }
        fOut.flush();
    }

    /**
     * Every table of the database, as StarToDb lists them on HSQLDB.
     */
    private List fetchTableNames() throws SQLException {
        List names = new ArrayList();
        DatabaseMetaData md = fConn.getMetaData();
        ResultSet rs = md.getTables(null, null, null, new String[] {"TABLE"});
        while(rs.next())
            names.add(rs.getString(3));
        rs.close();
        return names;
    }

    private void printTable(String table) throws SQLException {
        Statement query = fConn.createStatement();
        try {
            ResultSet rs = query.executeQuery("SELECT * FROM " + table);
            if(! rs.next()) return;

            ResultSetMetaData md = rs.getMetaData();
            int cols = md.getColumnCount();
            fOut.println();
            fOut.println("save_" + table);
            fOut.println("    loop_");
            for(int i = 1; i <= cols; i++)
                fOut.println("        _" + md.getColumnName(i).toUpperCase());
            fOut.println();

            StringBuffer row = new StringBuffer();
            do {
                row.setLength(0);
                row.append("       ");
                for(int i = 1; i <= cols; i++) {
                    String val = rs.getString(i);
                    row.append(' ');
                    if(val == null || val.length() == 0) row.append('.');
                    else row.append(QuoteString.quoteForSTAR(val));
                }
                fOut.println(row);
            } while(rs.next());
            rs.close();

            fOut.println("    stop_");
            fOut.println("save_");
        }
        finally {
            query.close();
        }
    }
}
