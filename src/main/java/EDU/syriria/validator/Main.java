/*
 * Entry point that reads an entry from a file or standard input into the database and then runs
 * either the numbered validation or editing functions, or one data validation function chosen with
 * -d. After parsing the options, a Config is built, -x may override its error limit, and the
 * function numbers come from -f or from the config. A Validator shared with one ErrorList and one
 * Star_DB then selects those functions, can instead list functions or categories and return, opens
 * the database, loads the input and runs the chosen work. Errors are printed to standard output or
 * to the -o file only after the database is closed. Every failure path returns from main rather
 * than exiting, except a -d run that has neither an input file nor -n.
 */
package EDU.syriria.validator;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Overall main class to read entry from file into database
 * and validate with functions from functions package.
 * Clients pick functions via integer identifier,
 * then call method validate() to perform function on loaded data.
 */

public class Main {
    public static void usage() {
        System.err.println("Usage: java EDU.syriria.validator.Validator [-c FILE] [-i FILE] [-o FILE] [-n] [-e] [-f NUM [-f NUM ...]] [-h] [-hfuncs]");
        System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
        System.err.println("  -i FILE: input file name (default: stdin)");
        System.err.println("  -n: validate current database contents (-i is ignored if present)");
        System.err.println("  -o FILE: output file name (default: stdout)");
        System.err.println("  -f NUM: validation function to run.");
        System.err.print  ("     Multiple -f's are allowed. If omitted, apply functions");
        System.err.println("     selected in config file. If no functions are selected,");
        System.err.println("     read the input and print any parse errors/warnings");
        System.err.println("  -e: run editing functions (default: run validation functions)");
        System.err.println("  -d NUM: data validation function to run (overrides -e and -f).");
        System.err.println("  -x NUM: stop after NUM errors (default: 50).");
        System.err.println("  -v: verbose");
        System.err.println("  -h: print this message");
        System.err.println("  -hfuncs: list available validation functions");
        System.err.println("  -hcats: list available function catgories");
    }

    public static void main( String[] av) {
        long now = System.currentTimeMillis();

        try {
            // initializing
            Getopt g = new Getopt( "validator", av, "nevsc:x:i:o:f:d:h::");
            int c;
            String arg = null;
            String conffile = null;
            String infile = null;
            String outfile = null;
            Integer num = null;
            boolean verbose = false;
            boolean load = true;
            // -1 means no -x was given, so the config's own error limit stays in force; -x 0 is
            // still applied because the check below is for values of 0 or more.
            int maxerrs = -1;
            boolean printfuncs = false;
            boolean printcats = false;
            boolean interactive = true;
            boolean edit = false;
            // -1 means no data function was chosen; any value of 0 or more sends the run down the
            // validateData path and ignores -e and -f.
            int dataFunction = -1;
            Vector list = new Vector();

            while ((c = g.getopt()) != -1) {
                switch (c) {
                    case 'c':
                        conffile = g.getOptarg();
                        if (conffile == null) {
                            System.err.println("Invalid option: -c " + conffile);
                            return;
                        }
                        break;
                    case 'i':
                        infile = g.getOptarg();
                        if (infile == null) {
                            System.err.println("Invalid option: -i " + infile);
                            return;
                        }
                        break;
                    case 'n':
                        load = false;
                        break;
                    case 'o':
                        outfile = g.getOptarg();
                        if (outfile == null) {
                            System.err.println("Invalid option: -i " + outfile);
                            return;
                        }
                        break;
                    case 's':
                        interactive = false;
                        break;
                    case 'v':
                        verbose = true;
                        break;
                    case 'e':
                        edit = true;
                        break;
                    case 'd':
                        arg = g.getOptarg();
                        try {
                            num = new Integer( arg);
                        }
                        catch (NumberFormatException nfe) {
                            num = null;
                        }
                        if (num == null) {
                            System.err.println("Invalid option: -d " + arg);
                            usage();
                            return;
                        }
                        dataFunction = num.intValue();
                        break;
                    case 'x':
                        arg = g.getOptarg();
                        try {
                            num = new Integer( arg);
                        }
                        catch (NumberFormatException nfe) {
                            num = null;
                        }
                        if (num == null) {
                            System.err.println("Invalid option: -x " + arg);
                            usage();
                            return;
                        }
                        maxerrs = num.intValue();
                        break;
                    // A bare -h prints usage; the attached word is compared case-insensitively, so
                    // -hFUNCS also lists functions, and any other word prints usage.
                    case 'h':
                        arg = g.getOptarg();
                        if (arg == null) {
                            usage();
                            return;
                        }
                        if ( arg.toLowerCase().equals( "funcs") == true) {
                            printfuncs = true;
                        } else if ( arg.toLowerCase().equals( "cats") == true) {
                            printcats = true;
                        } else {
                            usage();
                            return;
                        }
                        break;
                    case 'f':
                        arg = g.getOptarg();
                        try {
                            num = new Integer( arg);
                        }
                        catch (NumberFormatException nfe) {
                            num = null;
                        }
                        if (num == null) {
                            System.err.println("Invalid option: -f " + arg);
                            usage();
                            return;
                        }
                        list.addElement( num);
                        break;
                    // An unknown option or a missing argument just returns from main, leaving any
                    // message to Getopt.
                    default:
                        return;
                }
            }

            // A data function needs the input twice, once to load metadata and once to validate,
            // so it cannot read standard input unless -n says the database already holds the
            // entry.
            if (dataFunction >= 0) {
                if ((load == true) && (infile == null)) {
                    System.err.println( "Must specify input file or '-n' to run data validation functions");
                    System.exit( 1);
                }
            }

            // config
            Config config;
            if (conffile != null) {
                config = new Config( conffile);
            }
            else {
                config = new Config();
            }
            // -x overrides the error limit of the config file.
            if (maxerrs >= 0) {
                config.set( Config.PROPKEY_MAXERRORS, Integer.toString( maxerrs));
            }

            Integer[] nums = null;
            // With no -f, the config selection is used; if that is null or empty, the selection
            // block below is skipped and the Validator keeps whatever functions it starts with.
            if (list.size() < 1) {
                nums = config.getSelectedFunctions();
            }
            else {
                nums = new Integer[( list.size())];
                for (int i=0; i < list.size(); i++) {
                    nums[ i] = (Integer) list.elementAt(i);
                }
            }
            list.clear();
            list = null;

            ErrorList errs = new ErrorList();
            Stardb star = new Star_DB( config.getProperties());
            Validator validator = new Validator( errs, config, star);
            validator.setInteractive( interactive);

            String[] names = null;
            // The listing options return before the database is opened, so they work without a
            // connection; -hfuncs wins if both are given.
            if (printfuncs) {
                names = validator.listFunctions();
                System.out.println("Available functions:");
                if (names != null) {
                    for (int i=0; i < names.length; i++) {
                        System.out.println( names[i]);
                    }
                }
                return;
            }
            else if (printcats) {
                names = validator.listCategories();
                System.out.println("Function categories:");
                if (names != null) {
                    for (int i=0; i < names.length; i++) {
                        System.out.println( names[i]);
                    }
                }
                return;
            }

            if ((nums != null) && (nums.length > 0)) {
                validator.deselectAll();
                for (int i=0; i < nums.length; i++) {
                    if (validator.select( nums[i].intValue()) == false) {
                        System.err.println("No such function: " + nums[i].intValue());
                    }
                }
            }
            validator.setVerbose( verbose);

            // On a failed connection the error is added to the list, but main returns before the
            // list is printed, so only the message on standard error is seen.
            if ( star.connect( false) == false) {
                System.err.println( "Failed to open database");
                errs.add( new Error( true, -1, -1, -1, "Failed to open database"));
                return;
            }
            if (verbose) {
                System.err.print( "Database open: ");
                System.err.println( System.currentTimeMillis() - now);
                now = System.currentTimeMillis();
            }

            // load
            boolean abort = false;
            InputStream sin = null;
            BufferedReader in = null;
            // A reader is opened when loading, or when a data function runs with -n; in the -n
            // case nothing is loaded and the reader is passed on untouched to validateData.
            if ((load == true) || (dataFunction >= 0)) {
                if (infile == null) {
                    sin = System.in;
                }
                else {
                    sin = new FileInputStream(infile);
                }
                in = new BufferedReader(new InputStreamReader( sin));

                // load
                if (load == true) {
                    if (verbose) { System.err.println("Loading"); }
                    // A data function needs only the metadata loaded; every other run loads the
                    // full entry, and a false result from either loader sets abort, which skips
                    // all functions.
                    if (dataFunction >= 0) {
                        abort = !validator.loadMetadata( in);
                    }
                    else {
                        abort = !validator.load( in);
                    }
                }
            }

            if (verbose) {
                System.err.print( "DB loaded: ");
                System.err.println( System.currentTimeMillis() - now);
                now = System.currentTimeMillis();
            }

            if (abort == false) {
                if (dataFunction != -1) {
                    // The first reader was consumed by the metadata load, so the file is opened
                    // again to give validateData a stream from the start; the check at the top
                    // guarantees infile is not null here.
                    if (load == true) {
                        in = new BufferedReader( new InputStreamReader(
                                new FileInputStream( infile)));
                    }
                    validator.validateData( dataFunction, in);
                }
                else {
                    // -e runs the editing functions instead of validating; both use the functions
                    // selected above.
                    if (edit == true) {
                        validator.edit();
                    }
                    else {
                        // run functions
                        validator.validate();
                    }
                }
            }
            if (verbose) {
                System.err.print( "validated: ");
                System.err.println( System.currentTimeMillis() - now);
                now = System.currentTimeMillis();
            }

            // cleanup
            star.disconnect();
            if (verbose) {
                System.err.print( "DB closed: ");
                System.err.println( System.currentTimeMillis() - now);
                now = System.currentTimeMillis();
            }
            // Without -o, the errors go to standard output and main returns; otherwise they go to
            // a new file that replaces any earlier content.
            if (outfile == null) {
                errs.printErrors( System.out);
                return;
            }

            FileOutputStream out = new FileOutputStream( outfile);
            errs.printErrors( out);
        }
        catch (Exception e) {
            // Only the message and stack trace are printed on failure; no exit status is set, so
            // an exception still ends the process like a normal return.
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }
}
