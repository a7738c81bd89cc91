package EDU.syriria.nmrstar.dictionary;

import EDU.syriria.stardb.CreateSchema;
import EDU.syriria.lib.ErrorList;
import EDU.syriria.nmrstar.utils.StarToDb;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This class takes an NMR-STAR dictionary and loads it into a database.
 *
 * @see EDU.syriria.nmrstar.dictionary.Load
 */
public class FromStarForAdit
{
    /**
     * Reads an NMR-STAR dictionary from <CODE>in</CODE>
     * and creates the appropriate database tables and loads data therein.
     *
     * @param in        BufferedReader for dictionary.
     * @param con       Connection to database.
     * @param schemaIn  InputStream from which to read SQL script to
     *                  intialize database, possibly null.
     * @param constraintsIn  InputStream from which to read SQL script to
     *                       intialize database constraints, possibly null.
     * @param out       PrintWriter into which to write SQL statements, possibly null.
     * @param errs      ErrorList to receive parse exceptions, possibly null.
     *
     * @throws SQLException  Thrown on database errors.
     * @throws IOException   Thrown on IO errors.
     */
    public static void load(BufferedReader in, Connection con,
                            InputStream schemaIn, InputStream constraintsIn,
                            PrintWriter out, ErrorList errs)
                                throws SQLException, IOException
    {
        // The schema script runs before any dictionary rows are inserted, so the tables already
        // exist when the loader writes into them. A null stream skips this step.
        if (schemaIn != null)
            CreateSchema.createSchema(con, new InputStreamReader(schemaIn), out, null);

        // The loader shares the caller's connection and writer. Its statements therefore land in
        // the same transaction and the same SQL echo.
        StarToDb loader = new StarToDb(con, out, errs);
        loader.load(in);

        // Constraints are applied only after all data is in, so the rows themselves are not
        // checked against them while loading. A null stream skips this step.
        if (constraintsIn != null)
            CreateSchema.createSchema(con, new InputStreamReader(constraintsIn), out, null);
    }

    /**
     * Print program usage summary.
     */
    public static void usage()
    {
        System.out.print("Usage: java EDU.syriria.nmrstar.dictionary.FromStarForAdit [-h]");
        System.out.println(" [-c FILE] [-i FILE] ");
        System.out.println("  -h: print this usage summary");
        System.out.print("  -c FILE: use configuration FILE (default: ");
        System.out.print(System.getProperty("user.home"));
        System.out.print(File.separatorChar);
        System.out.print("validator.properties");
        System.out.println(')');
        System.out.println("  -i FILE: input FILE (default: stdin)");
    }

    /**
     * Account info is read from the properties file given with the
     * <CODE>-c</CODE> option. If none is given,
     * <CODE>validator.properties</CODE> in the user's home directory is
     * used. A DB connection is created, the SQL scripts named by the
     * <CODE>Dictionary.schema</CODE> and <CODE>Dictionary.constraints</CODE>
     * properties are run before and after the dictionary, read from the
     * <CODE>-i</CODE> file or standard input, is loaded.
     *
     * @param args  command-line arguments.
     */
    public static void main(String args[])
    {
        // "s" is accepted by the option string but has no case below. It reaches the default
        // branch and prints usage.
        Getopt g = new Getopt("EDU.syriria.nmrstar.dictionary.FromSTAR", args,
                "hsc:i:o:");
        int opt;

        String propfile = null;
        String infile = null;
        String outfile = null;

        while ((opt = g.getopt()) != -1)
        {
            switch (opt)
            {
            case 'c':
                propfile = g.getOptarg();
                break;

            case 'i':
                infile = g.getOptarg();
                break;

            case 'o':
                outfile = g.getOptarg();
                break;

            case 'h':
            case '?':
            default:
                usage();
                return;
            }
        }

        // Without -c the file is in the home directory, e.g. "/home/u" gives
        // "/home/u/validator.properties", matching the usage text.
        if (propfile == null)
        {
            StringBuffer buf = new StringBuffer(System.getProperty("user.home"));
            buf.append(File.separatorChar);
            buf.append("validator.properties");
            propfile = buf.toString();
        }

        try
        { 
            Properties props = new Properties();
            FileInputStream propin = new FileInputStream(propfile);
            props.load(propin);
            propin.close();

            String schema = props.getProperty("Dictionary.schema");
            // A relative resource name is resolved against this class's package, so the script is
            // looked up on the class path, not the file system. Without the key, load() runs no
            // schema script.
            InputStream schemaIn = (schema == null) ? null : FromStarForAdit.class.getResource(schema).openStream();
            String constraints = props.getProperty("Dictionary.constraints");
            // The constraints script is optional: an absent key or an unresolved resource gives a
            // null stream, and load() then skips it.
            URL constraintsUrl = (constraints == null) ? null :
                FromStarForAdit.class.getResource(constraints);
            InputStream constraintsIn =
                (constraintsUrl == null) ? null : constraintsUrl.openStream();

            PrintWriter out = null;

            if (outfile != null)
            {
                // "-" sends the SQL echo to standard output. With no -o at all, no SQL is written
                // anywhere.
                if (outfile.equals("-"))
                    out = new PrintWriter(System.out);
                else
                    out = new PrintWriter(new FileOutputStream(outfile));
            }

            String driver = props.getProperty(Props.DB_DRIVER);
            // An explicit message makes the catch block below print a readable reason instead of a
            // bare null.
            if (driver == null)
                throw new NullPointerException("Missing DB Driver");

            // Loading the driver class lets it register with DriverManager before getConnection is
            // called.
            Class.forName(driver);

            String dbstr = props.getProperty(Props.DB_URL);
            if (dbstr == null)
                throw new NullPointerException("Missing DB URL");

            Connection con = DriverManager.getConnection(dbstr,
                                    props.getProperty(Props.DB_USER),
                                    props.getProperty(Props.DB_PASS));
            BufferedReader in = null;

            if (infile == null)
                in = new BufferedReader(new InputStreamReader(System.in));
            else
                in = new BufferedReader(new FileReader(infile));

            // A null ErrorList is passed to the loader.
            load(in, con, schemaIn, constraintsIn, out, null);
            in.close();
            // Commit comes before close, so inserted rows are persisted whether or not the loader
            // committed them.
            con.commit();
            con.close();

            // The writer is only flushed, never closed, so System.out stays usable when "-" was
            // given.
            if (out != null)
                out.flush();
        }
        catch (Exception ex)
        {
            // Any failure ends the program here with a message, stack trace and exit status 1.
            System.err.println(ex.getLocalizedMessage());
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
