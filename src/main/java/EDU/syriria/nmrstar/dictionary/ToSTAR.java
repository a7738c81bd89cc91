/*
 * Writes tables from a database out as STAR text, driven from the command line. main parses the
 * -c, -o and repeatable -t options, reads the JDBC driver, URL and account settings from a
 * properties file, and opens a connection. It then hands that connection and a writer to DbToStar,
 * whose print call produces the output. The writer is flushed before the connection is closed.
 */
package EDU.syriria.nmrstar.dictionary;

import EDU.syriria.lib.DBMgr;
import EDU.syriria.nmrstar.utils.DbToStar;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class takes a copy of the NMR-STAR dictionary in a database
 * and generates a STAR file dump of the dictionary.
 *
 */
public class ToSTAR
{
    /**
     * Number of spaces to indent.
     */
    public static final int TABWIDTH = 4;

    private static final String[] ALL_TABLES =
                                        {"DBNAMES",
                                         "DICT",
                                         "SFMANENUM",
                                         "SFCATS",
                                         "TAGMANENUM",
                                         "VALTYPENUM",
                                         "TAGS",
                                         "TAGDEPS",
                                         "TAGRELS",
                                         "VALENUMS"};

    private DBMgr fMgr = null;
    private String[] fTables = null;

    /**
     * Print program usage summary.
     */
    public static void usage()
    {
        System.out.print("Usage: java EDU.syriria.nmrstar.dictionary.ToSTAR [-h]");
        System.out.println(" [-c FILE] [-o FILE] [-t NAME] ...");
        System.out.println("  -h: print this usage summary");
        System.out.print("  -c FILE: use configuration FILE (default: ");
        // The default shown here is the same path main falls back to when -c is absent: user.home,
        // the separator, then Props.DEF_PROPFILE.
        System.out.println(System.getProperty("user.home") +
                                File.separatorChar +
                                Props.DEF_PROPFILE + ")");
        System.out.println("  -o FILE: output FILE (default: stdout)");
        System.out.print("  -t TABLE: dump table NAME (default: all tables).");
        System.out.println("Multiple -t options are supported.");
    }

    /**
     * Properties are read from the file given with the <CODE>-c</CODE>
     * option. If none is given, <CODE>Props.DEF_PROPFILE</CODE> in the
     * user's home directory is used. A DB connection is created and the
     * dictionary tables are written to the <CODE>-o</CODE> file or
     * <CODE>System.out</CODE>.
     *
     * @param args  command-line arguments.
     */
    public static void main(String args[])
    {
        Getopt g = new Getopt("EDU.syriria.nmrstar.dictionary.ToSTAR", args,
                                "hc:o:t:");
        int opt;

        String conffile = null;
        String outfile = null;
        // This list is created only when the first -t is seen, so it stays null when no -t is
        // given, and that null is what reaches print. Each -t appends a name, so the names keep
        // their command-line order.
        List tables = null;

        while ((opt = g.getopt()) != -1)
        {
            switch (opt)
            {
            case 'c':
                conffile = g.getOptarg();
                break;

            case 'o':
                outfile = g.getOptarg();
                break;

            case 't':

                if (tables == null)
                    tables = new ArrayList();

                tables.add(g.getOptarg());
                break;

            // Getopt returns '?' for an unknown option or a missing option argument. In every such
            // case usage is printed and main returns before reading any configuration.
            case 'h':
            case '?':
            default:
                usage();
                return;
            }
        }

        if (conffile == null)
        {
            conffile = System.getProperty("user.home") + File.separatorChar +
                Props.DEF_PROPFILE;
        }

        try
        { 
            Properties props = new Properties();
            FileInputStream in = new FileInputStream(conffile);
            props.load(in);
            in.close();
            in = null;

            String value = props.getProperty(Props.DB_DRIVER);

            // The explicit exception carries a readable message, which the catch block prints,
            // instead of Class.forName failing on a null name.
            if (value == null)
                throw new NullPointerException("Missing DB driver");

            Class.forName(value);

            value = props.getProperty(Props.DB_URL);

            if (value == null)
                throw new NullPointerException("Missing DB URL");

            // The user and password keys are optional; a missing key passes null to DriverManager.
            Connection conn =
                DriverManager.getConnection(value,
                    props.getProperty(Props.DB_USER),
                    props.getProperty(Props.DB_PASS));

            PrintWriter out = null;

            // A dash, like a missing -o, selects standard output.
            if (outfile == null || outfile.equals("-"))
                out = new PrintWriter(System.out);
            else
                out= new PrintWriter(new FileOutputStream(outfile));

            DbToStar dumper = new DbToStar(conn, out, null);
            dumper.print(tables);

            if (tables != null)
                tables.clear();

            // The PrintWriter wraps its stream in a buffer, so without this flush the end of the
            // dump could be lost.
            out.flush();
            conn.close();
        }
        catch (Exception ex)
        {
            // Errors are printed here, but main then returns normally without calling System.exit.
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
}
