/*
 * Reads the options, builds a Config, selects the numbered functions on a Validator, opens the
 * database, runs the functions against one input file and prints the collected errors to standard
 * output or to the -o file. The Validator, the Star_DB connection and the ErrorList are created
 * once and shared, so anything a function reports ends up in the list printed at the end. The call
 * order matters: functions are selected before the database opens, metadata is loaded before
 * validation or editing, and the input stream is rewound in between so both passes see the whole
 * file.
 */
package EDU.syriria.validator;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Command-line tool that loads one entry from a file, runs the chosen validation or editing
 * functions on it and prints the collected errors. Exit status: 1 for a bad option, 2 for no input
 * file, 3 for no functions, 4 for a failed metadata load, 5 for a database that does not open or an
 * uncaught exception.
 */
public class Jedit {
    private static final boolean DEBUG = false;

    public static void usage() {
        System.err.println("Usage: java EDU.syriria.validator.Validator [-c FILE] <-i FILE> [-o FILE] [-f NUM [-f NUM ...]] [-n] [-e]  [-h]");
        System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
        System.err.println("  -i FILE: input file name (required)");
        System.err.println("  -o FILE: output file name (default: stdout)");
        System.err.println("  -f NUM: validation function to run.");
        System.err.print  ("     Multiple -f's are allowed. If omitted, apply functions");
        System.err.println("     selected in config file. If no functions are selected,");
        System.err.println("     read the input and print any parse errors/warnings");
        System.err.println("  -n: do not load metadata into database");
        System.err.println("  -e: run editing functions (default: validation functions)");
        System.err.println("  -h: print this message");
    }

    public static void main( String[] av) {
        long now = System.currentTimeMillis();

        try {
            // initializing
            Getopt g = new Getopt( "Jedit", av, "c:i:o:f:neh");
            int c;
            String conffile = null;
            String infile = null;
            String outfile = null;
            Integer num = null;
            boolean load = true;
            boolean edit = false;
            List functions = new ArrayList();
            while ((c = g.getopt()) != -1) {
                switch (c) {
                    case 'c':
                        conffile = g.getOptarg();
                        break;
                    case 'i':
                        infile = g.getOptarg();
                        break;
                    case 'n':
                        load = false;
                        break;
                    case 'o':
                        outfile = g.getOptarg();
                        break;
                    case 'e':
                        edit = true;
                        break;
                    case 'f':
                        String arg = g.getOptarg();
                        try {
                            num = new Integer( arg);
                        }
                        catch (NumberFormatException nfe) {
                            num = null;
                        }
                        // A non-numeric -f prints usage and returns from main without calling
                        // System.exit, so none of the listed exit codes is set for it.
                        if (num == null) {
                            System.err.println("Invalid option: -f " + arg);
                            usage();
                            return;
                        }
                        functions.add( num);
                        break;
                    default:
                        usage();
                        System.exit( 1);
                }
            }
            if (infile == null) {
                usage();
                System.exit( 2);
            }
            Config config;
            if (conffile != null) {
                config = new Config( conffile);
            }
            else {
                config = new Config();
            }
            // Numbers given with -f replace the config selection; the config list is used only
            // when no -f was given.
            if (functions.size() < 1) {
                functions = config.listSelectedFunctions();
            }
            // Only a null list stops here with status 3; an empty list goes on with nothing
            // selected.
            if (functions == null) {
                // user error
                usage();
                System.exit( 3);
            }

            ErrorList errs = new ErrorList();
            Stardb db = new Star_DB( config.getProperties());
            Validator validator = new Validator( errs, config, db);

            // Clearing every selection first means that exactly the requested numbers run; an
            // unknown number is reported and skipped rather than ending the run.
            validator.deselectAll();
            for (Iterator i = functions.iterator(); i.hasNext();) {
                Integer fnum = (Integer)i.next();
                if (validator.select( fnum.intValue()) == false) {
                    System.err.println("No such function: " + fnum.intValue());
                }
            }

            if (db.connect( false) == false) {
                System.err.println( "Failed to open database");
                errs.add( new Error( true, -1, -1, -1, "Failed to open database"));
                System.exit( 5);
            }

            FileInputStream in = new FileInputStream( infile);
            // The starting offset is recorded so the same stream can be reused after the metadata
            // pass has read through it.
            long fstart = in.getChannel().position();
            boolean fine = true;

            if (load == true) {
                fine = validator.loadMetadata( new BufferedReader( new InputStreamReader( in, "ISO-8859-1")));
                // The BufferedReader may have read well past what it returned, so the channel is
                // set back to the recorded offset; without this, validation would start in the
                // middle of the file or at its end.
                in.getChannel().position( fstart);
            }
            if (fine == false) {
                System.exit( 4);
            }
            if (edit == false) {
                // With -n, loading is skipped and fine stays true, so validation or editing still
                // runs against whatever the database already holds.
                validator.validate( in, fstart);
            }
            else {
                validator.edit();
            }
            in.close();

            // The database is closed before the error list is printed; the output file is created
            // fresh, replacing any earlier content.
            db.disconnect();
            if (outfile == null) {
                errs.printErrors( System.out);
                System.out.flush();
                return;
            }

            FileOutputStream out = new FileOutputStream( outfile);
            errs.printErrors( out);
            out.close();
        }
        catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
            System.exit( 5);
        }
    }
}
