/*
 * Executes an SQL script, given as a file name or a Reader, over one JDBC statement. Lines are
 * trimmed, and blank lines, lines starting with "--" and "quit" lines are skipped. Trailing "--"
 * comments are cut off, and text is collected until a ';' ends a statement. Statements mentioning
 * drop have their errors printed and ignored, and those mentioning commit commit the connection.
 * The result is true on success; on failure errs is emptied and holds one error.
 */
package EDU.syriria.stardb;

import EDU.syriria.validator.ErrorList;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class CreateSchema {
    public CreateSchema() {
    }

    /**
     * script is a file path, opened here and closed when the run ends.
     */
    public static boolean createSchema(Connection conn, String script, PrintWriter out, ErrorList errs) {
        return createSchema(conn, script, null, out, errs);
    }

    /**
     * Runs an SQL script read from the given reader, with the same rules; the reader is not closed.
     */
    public static boolean createSchema(Connection conn, Reader script, PrintWriter out, ErrorList errs) {
        return createSchema(conn, null, script, out, errs);
    }

    /// Runs the script from in, or from the named file when in is null.
    private static boolean createSchema(Connection conn, String script, Reader in, PrintWriter out, ErrorList errs) {
        // The connection is committed explicitly, so its auto-commit setting does not decide when
        // statements take effect.
        Statement stat = null;
        BufferedReader reader = null;
        try {
            stat = conn.createStatement();
            reader = new BufferedReader(in != null ? in : new InputStreamReader(new FileInputStream(script)));
            String line;
            StringBuffer sql = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.equals("") || (line.charAt(0)=='-' && line.charAt(1) == '-' ) ||
                    line.toLowerCase().equals("quit"))
                    continue;
                // A "--" anywhere on the line cuts off the rest, including a "--" inside a quoted
                // string.
                int end = line.indexOf("--");
                if (end != -1)
                    line = line.substring(0,end);
                // Only text before the first ';' is kept, so a second statement on the same line
                // is dropped. For example, "INSERT INTO A VALUES(1); INSERT INTO A VALUES(2);"
                // runs only the first insert.
                end = line.indexOf(';');
                if (end != -1) {
                    sql.append(" ");
                    sql.append(line.substring(0,end));
                    if (out != null) {
                        out.println(sql);
                        out.flush();
                    }
                    // errors from DROP statements are reported and ignored
                    if (sql.toString().toLowerCase().indexOf("drop") !=-1) {
                        try {
                            stat.executeUpdate(sql.toString());
                        } catch (SQLException ex) {
                            System.err.println(ex.getMessage());
                            System.err.println(sql);
                        }
                    } else if (sql.toString().toLowerCase().indexOf("commit") !=-1) {
                        // The commit text itself is not sent to the database.
                        conn.commit();
                    } else
                        stat.executeUpdate(sql.toString());
                    sql.setLength(0);
                } else {
                    // Continuation lines are joined with a space, so a statement spread over
                    // several lines runs as one.
                    sql.append(" ");
                    sql.append(line);
                }
            }
            // Text after the last ';' stays in the buffer and is never executed.
            stat.getConnection().commit();
            stat.close();
            if (out != null)
                out.flush();
            return true;
        } catch (SQLException e) {
            if (errs != null) {
                // Clearing first leaves the schema failure as the only entry in errs.
                errs.clear();
                errs.add(new EDU.syriria.validator.Error (true,-1,-1,-1,"Cannot create schema. DB exception, check error output"));
            }
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        } catch (IOException ie) {
            if (errs != null) {
                errs.clear();
                errs.add(new EDU.syriria.validator.Error (true,-1,-1,-1,"Cannot create schema. I/O exception, check error output"));
            }
            System.err.println(ie.getLocalizedMessage());
            ie.printStackTrace();
            return false;
        } finally {
            // The statement is closed on every path, the reader only when it was opened here.
            try {
                if (stat != null)
                    stat.close();
                if (in == null && reader != null)
                    reader.close();
            } catch (SQLException | IOException e) {
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    public static void main(String args[]) {
        long now = System.currentTimeMillis();
        Stardb star;
        if (args.length > 0)
            star = new Star_DB(args[0]);
        else
            star = new Star_DB();
        star.connect(false);
        // Uses the DB.schema property as the script path, with no echo and no error list, so
        // failures show only on standard error.
        if (!CreateSchema.createSchema(star.getConnection(),star.getProperty("DB.schema"),null,null))
            System.err.println("Failed to create schema");

        star.disconnect();
        System.out.println("Elapsed: " + (System.currentTimeMillis()-now));
    }
}
