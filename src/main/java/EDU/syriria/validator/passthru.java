/*
 * Command-line driver that loads a data dictionary, reference data and one input entry into a
 * database reached through Stardb, then runs numbered validation or editing functions over it.
 * Each function is registered in a TreeMap keyed by the number it reports, so validate and edit
 * visit functions in ascending number order, whatever order they were added in. main parses
 * options, selects the requested numbers, then runs SQL scripts and loaders in a fixed order:
 * dictionary schema, dictionary data, dictionary constraints, reference schema, reference data,
 * reference constraints, and finally the entry itself. In edit mode it writes the edited entry in
 * STAR format; otherwise it prints the error list. The input file's start offset is recorded so
 * several readers can each parse it from the beginning.
 */
package EDU.syriria.validator;

import EDU.syriria.stardb.AddDataTags;
import EDU.syriria.stardb.AddDictionaryInfo;
import EDU.syriria.stardb.HSQLdb;
import EDU.syriria.stardb.LoadMetadata;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.UnparseToStarlib;
import EDU.syriria.starlibj.BlockNode;
import EDU.syriria.starlibj.StarUnparser;
import EDU.syriria.validator.functions.AddComments;
import EDU.syriria.validator.functions.AddRowIndexes;
import EDU.syriria.validator.functions.CheckAmbiguityCodes;
import EDU.syriria.validator.functions.CheckCharset;
import EDU.syriria.validator.functions.CheckDataTypes;
import EDU.syriria.validator.functions.CheckDataValues;
import EDU.syriria.validator.functions.CheckEmptyRows;
import EDU.syriria.validator.functions.CheckFrameCodes;
import EDU.syriria.validator.functions.CheckInvalidTags;
import EDU.syriria.validator.functions.CheckLocalIds;
import EDU.syriria.validator.functions.CheckMandatoryTags;
import EDU.syriria.validator.functions.CheckRelatedTags;
import EDU.syriria.validator.functions.CheckResidueSequence;
import EDU.syriria.validator.functions.CheckRowIndexes;
import EDU.syriria.validator.functions.CheckSampleSaveframe;
import EDU.syriria.validator.functions.CheckSaveFrames;
import EDU.syriria.validator.functions.CheckShiftLoop;
import EDU.syriria.validator.functions.CheckShiftStats;
import EDU.syriria.validator.functions.CheckTagOrder;
import EDU.syriria.validator.functions.CheckXlinkBond;
import EDU.syriria.validator.functions.EditResidueLabels;
import EDU.syriria.validator.functions.ExpandExperimentList;
import EDU.syriria.validator.functions.ExpandSpectrometerList;
import EDU.syriria.validator.functions.ExtractResidueSequence;
import EDU.syriria.validator.functions.FixFramecodes;
import EDU.syriria.validator.functions.InsertDataSetCount;
import EDU.syriria.validator.functions.InsertEntryID;
import EDU.syriria.validator.functions.InsertLocalIDs;
import EDU.syriria.validator.functions.InsertMandatoryTags;
import EDU.syriria.validator.functions.InsertResidueLoop;
import EDU.syriria.validator.functions.InsertResidueSequence;
import EDU.syriria.validator.functions.InsertShiftReference;
import EDU.syriria.validator.functions.InsertValues;
import EDU.syriria.validator.functions.MarkFramecodeValues;
import EDU.syriria.validator.functions.RemoveComments;
import EDU.syriria.validator.functions.SortTags;
import EDU.syriria.validator.functions.TrimValues;
import EDU.syriria.validator.functions.UpdateRelatedTags;

import EDU.syriria.nmrstar.utils.StarToDb;
import EDU.syriria.stardb.CreateSchema;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Just run the given function(s) to demonstrate how they work.
 */

public class passthru {
    private static final boolean DEBUG = false;

    /**
     * Property keys looked up through star.getProperty in main; each value is the path of an SQL
     * script run before (schema) or after (constraints) the dictionary data is loaded.
     */
    public static final String DICT_SCHEMA = "Dictionary.schema";
    public static final String DICT_CONSTR = "Dictionary.constraints";

    /**
     * Same pair of keys for the reference data scripts, which are run around the reference data
     * load in the same schema, data, constraints order.
     */
    public static final String REFDB_SCHEMA = "Refdata.schema";
    public static final String REFDB_CONSTR = "Refdata.constraints";

    /**
     * Database holding the loaded dictionary, reference data and entry, shared with every editing
     * function through its constructor.
     */
    private Stardb fStar = null;
    private Config fConf = null;
    private ErrorList fErrs = null;

    /**
     * Functions keyed by their own number; the TreeMap gives ascending-number iteration, and a
     * second function with the same number replaces the first.
     */
    private Map<Integer, Function> fFuncs = null;
    /**
     * Same functions keyed by name; a later function with an equal name replaces the earlier
     * entry.
     */
    private Map<String, Function> fNames = null;

    /**
     * Passed to each selected editing function's edit call; starts true.
     */
    private boolean fInteractive = true;

    /**
     * init must run before init_functions, because add writes into the two maps that init creates.
     */
    public passthru(ErrorList errs, Config conf, Stardb star) {
        fErrs = errs;
        fConf = conf;
        fStar = star;
        init();
        init_functions();
    }

    private void init() {
        fFuncs = new TreeMap<Integer, Function>();
        fNames = new HashMap<String, Function>();
        // Connects only when not already connected; main calls connect again before loading, and
        // its result is checked there.
        if (!fStar.isConnected())
            fStar.connect(false);
    }


    /**
     * The order of these add calls does not set the run order; the number each function returns
     * from getNumber does.
     */
    private void init_functions() {
        // Validators:
        add(new CheckSaveFrames(fErrs, fConf));
        add(new CheckInvalidTags(fErrs, fConf));
        add(new CheckMandatoryTags(fErrs, fConf));
        add(new CheckTagOrder(fErrs, fConf));
        add(new CheckFrameCodes(fErrs, fConf));
        add(new CheckDataTypes(fErrs, fConf));
        add(new CheckDataValues(fErrs, fConf));
        add(new CheckRelatedTags(fErrs, fConf));
        add(new CheckLocalIds(fErrs, fConf));
        add(new CheckEmptyRows(fErrs, fConf));
        add(new CheckRowIndexes(fErrs, fConf));
        add(new CheckCharset(fErrs, fConf));
        add(new CheckShiftStats(fErrs, fConf));
        add(new CheckShiftLoop(fErrs, fConf));
        add(new CheckAmbiguityCodes(fErrs, fConf));
        add(new ExtractResidueSequence(fErrs, fConf));
        add(new CheckXlinkBond(fErrs, fConf));
        add(new CheckResidueSequence(fErrs, fConf));

        // Make sure the sample saveframe exists
        add(new CheckSampleSaveframe(fErrs, fConf));

        // Editors:
        add(new InsertValues(fErrs, fConf, fStar));
        // Mark framecode data values
        add(new MarkFramecodeValues(fErrs, fConf, fStar));

        // Trim all data values
        add(new TrimValues(fErrs, fConf, fStar));

        // Fix saveframe and loop frame codes
        add(new FixFramecodes(fErrs, fConf, fStar));

        // Sort data tags
        add(new SortTags(fErrs, fConf, fStar));
        
        // Add row indexes
        add(new AddRowIndexes(fErrs, fConf, fStar));

        // Insert shift reference tag
        add(new InsertShiftReference(fErrs, fConf, fStar));

        // Insert data set counts
        add(new InsertDataSetCount(fErrs, fConf, fStar));

        // Remove comments
        add(new RemoveComments(fErrs, fConf, fStar));

        // Expand the spectrometer list
        add(new ExpandSpectrometerList(fErrs, fConf, fStar));

        // Expand the experiment list
        add(new ExpandExperimentList(fErrs, fConf, fStar));

        add(new InsertResidueLoop(fErrs, fConf, fStar));
        add(new EditResidueLabels(fErrs, fConf, fStar));

        // Post Processing

        // Add Ids (e.g. Entry_ID, Entity_ID etc.)
        add(new InsertEntryID(fErrs, fConf, fStar));
        add(new InsertLocalIDs(fErrs, fConf, fStar));

        // Update related tags
        add(new UpdateRelatedTags(fErrs, fConf, fStar));

        // Insert mandatory tags
        add(new InsertMandatoryTags(fErrs, fConf, fStar));

        // Insert the residue sequence
        add(new InsertResidueSequence(fErrs, fConf, fStar));

        // Add comments
        add(new AddComments(fErrs, fConf, fStar));
    }

    /**
     * Indexes the function under both its number and its name; nothing is selected here.
     */
    public void add(Function f) {
        fFuncs.put(f.getNumber(), f);
        fNames.put(f.getName(), f);
    }

    /**
     * Select a function for validation/editing, identified by
     * number. Return true if successful, false if no function
     * with the given number was loaded.
     */
    public boolean select(Integer n) {
        // Returns false for a number that no registered function reports; main records that as an
        // INFO error and goes on.
        Function f = fFuncs.get(n);
        if (f == null) {
            return false;
        }
        f.setSelected(true);
        return true;
    }

    /**
     * main calls this right after construction so that only the functions named with -f end up
     * selected.
     */
    public void deselectAll() {
        for(Function f: fFuncs.values()) {
            f.setSelected(false);
        }
    }

    /**
     * pos is the stream offset where the entry starts; DataValidationFunction instances parse the
     * raw input, so the channel is moved back to pos after each one so the next starts from the
     * beginning.
     */
    public void validate(FileInputStream in, long pos) throws IOException {
        if (fErrs == null) {
            throw new NullPointerException("No error list");
        }

        for (Function f: fFuncs.values()) {
            // The check runs before every function, selected or not. For example, with
            // getMaxErrors returning 50 and 51 errors listed, one CRIT error with code 32000 is
            // appended and the loop stops, so no later function runs.
            if (fErrs.size() > fConf.getMaxErrors()) {
                fErrs.add(new Error(Severity.CRIT, -1, -1, 32000,
                                    "Too many previous errors"));
                break;
            }
            // ValidationFunction works only on the database connection, while
            // DataValidationFunction also reads the input text; any other kind, such as an editing
            // function, is skipped here.
            if (f instanceof ValidationFunction) {
                if (f.isSelected()) {
                    System.out.printf("Running %s (#%d)\n",
                                      f.getName(), f.getNumber());
                    ((ValidationFunction)f).validate(fStar.getConnection());
                }
            } else if (f instanceof DataValidationFunction) {
                if (f.isSelected()) {
                    System.out.printf("Running %s (#%d)\n",
                                      f.getName(), f.getNumber());
                    ((DataValidationFunction)f).validate(fStar.getConnection(),
                                                         new InputStreamReader(
                                                             in, "ISO-8859-1"));
                    // rewind the input for the next function
                    in.getChannel().position(pos);
                }
            }
        }
    }

    /**
     * Stops once the list holds more errors than getMaxErrors, the same limit as validate, but
     * adds no error saying so.
     */
    public void edit() {
        if (fErrs == null) {
            throw new NullPointerException("No error list");
        }

        Iterator<Function> it = fFuncs.values().iterator();
        Function f = null;
        while (it.hasNext() && (fErrs.size() <= fConf.getMaxErrors())) {
            f = it.next();
            // Only selected EditingFunction instances run; validation functions are skipped in
            // this mode.
            if (f instanceof EditingFunction) {
                if (f.isSelected()) {
                    ((EditingFunction)f).edit(fInteractive);
                }
            }
        }
    }

    /**
     * -d, -r and -i are required; main exits with status 2 if any is missing.
     */
    public static void usage() {
        System.out.print("Usage: java EDU.syriria.validator.passthru <-d FILE> <-i FILE>");
        System.out.println(" <-r FILE> [-c FILE] [-o FILE] <-f NUM> [[-f NUM] ...] [-e]");
        System.out.println(" -d FILE: dictionary file name (required)");
        System.out.println(" -r FILE: reference data file name (required)");
        System.out.println(" -i FILE: input file name (required)");
        System.out.println(" -c FILE: use config FILE instead of ~/validator.conf");
        System.out.println(" -o FILE: output file name (default: stdout)");
        System.out.print(" -f NUM: validation/editing function to run. Multiple");
        System.out.print(" -f's are allowed. (If none specified, read the input");
        System.out.println(" and print parser messages, if any)");
    }

    public static void main (String... argv) {
        String confName = null;
        String inName = null;
        String outName = null;
        String dictName = null;
        String refdbName = null;
        boolean edit = false;
        ArrayList<Integer> funcNos = new ArrayList<Integer>();

        // c, d, i, o, r and f take an argument; e and h take none, and h falls to the default
        // branch, printing usage and exiting with status 1.
        Getopt g = new Getopt("passthru", argv, "c:d:i:o:r:f:eh");
        int c;
        String arg;

        PrintWriter err = null;
        ErrorList errs = null;

        try {
            while ((c = g.getopt()) != -1) {
                switch(c) {
                case 'c':
                    confName = g.getOptarg();
                    break;
                case 'd':
                    dictName = g.getOptarg();
                    break;
                case 'e':
                    edit = true;
                    break;
                case 'f':
                    arg = g.getOptarg();
                    try {
                        // Each -f adds one decimal function number; repeated -f options add
                        // several. A non-numeric value prints usage and returns from main without
                        // calling System.exit.
                        funcNos.add(new Integer(arg));
                    } catch (NumberFormatException ex) {
                        System.err.printf("Invalid option -f %s\n", arg);
                        usage();
                        return;
                    }
                    break;
                case 'i':
                    inName = g.getOptarg();
                    break;
                case 'o':
                    outName = g.getOptarg();
                    break;
                case 'r':
                    refdbName = g.getOptarg();
                    break;
                default:
                    usage();
                    System.exit(1);
                }
            }
            if (inName == null || dictName == null || refdbName == null) {
                usage();
                System.exit(2);
            }
            // Edit mode accepts no -f at all; then no editing function is selected, edit runs
            // nothing, and the loaded entry is simply written back out.
            if (edit == false && funcNos.size() < 1) {
                System.err.println("No functions selected");
                usage();
                System.exit(3);
            }

            Config config = null;
            // Without -c the no-argument Config constructor is used; with it the named file is
            // passed.
            if (confName == null) {
                config = new Config();
            } else {
                config = new Config(confName);
            }
            errs = new ErrorList();
            Stardb star = new HSQLdb(config.getProperties());
            // The constructor already connects the database and registers every function before
            // any selection happens.
            passthru validator = new passthru(errs, config, star);
            validator.deselectAll();

            int miss = 0;
            for (Integer n: funcNos) {
                // An unknown number is not fatal: it adds an INFO error and the remaining numbers
                // are still selected.
                if (validator.select(n) == false) {
                    errs.add(new Error(Severity.INFO,
                                       -1, -1, -1, "No such function: %d\n", n));
                    ++miss;
                }
            }

            BufferedReader reader = null;
            BufferedReader schReader = null;
            String name = null;

            // Connect to the database
            if (star.connect(false) == false) {
                // Every CRIT failure below follows the same pattern: record the error, then throw
                // ValidatorException so the catch block prints the list and exits with status 4.
                errs.add(new Error(Severity.CRIT, -1, -1, -1,
                                   "Failed to open database"));
                throw new ValidatorException();
            }

            // Load dictionary
            name = star.getProperty(DICT_SCHEMA);

            if (name == null) {
                errs.add(new Error(Severity.CRIT, -1, -1, -1,
                                   "Error in properties file: missing dictinary SQL script %s\n",
                                   DICT_SCHEMA));
                throw new ValidatorException();
            }

            // The schema script runs before the dictionary data is loaded and the constraints
            // script after it, so the constraints are added only once the rows are in place.
            schReader = new BufferedReader(new FileReader(name));

            CreateSchema.createSchema(star.getConnection(), schReader, null, null);

            // @TODO: check errors
            schReader.close();

            reader = new BufferedReader(new FileReader(dictName));
            // This loader is reused below for the reference data file, on the same connection.
            StarToDb dictLoader = new StarToDb(star.getConnection(), null, null);
            dictLoader.load(reader);

            // @TODO: check errors
            reader.close();

            name = star.getProperty(DICT_CONSTR);

            if (name == null) {
                errs.add(new Error(Severity.CRIT, -1, -1, -1,
                                   "Error in properties file: missing dictinary SQL script %s\n",
                                   DICT_CONSTR));
                throw new ValidatorException();
            }

            schReader = new BufferedReader(new FileReader(name));

            CreateSchema.createSchema(star.getConnection(), schReader, null, null);

            // @TODO: check errors
            schReader.close();

            // Load the reference database
            name = star.getProperty(REFDB_SCHEMA);

            if (name == null) {
                errs.add(new Error(Severity.CRIT, -1, -1, -1,
                                   "Error in properties file: missing refdb SQL script %s\n",
                                   REFDB_SCHEMA));
                throw new ValidatorException();
            }

            schReader = new BufferedReader(new FileReader(name));
            CreateSchema.createSchema(star.getConnection(), schReader, null, null);

            // @TODO: check errors
            schReader.close();

            reader = new BufferedReader(new FileReader(refdbName));
            dictLoader.load(reader);

            // @TODO: check errors
            reader.close();

            name = star.getProperty(REFDB_CONSTR);

            if (name == null) {
                errs.add(new Error(Severity.CRIT, -1, -1, -1,
                                   "Error in properties file: missing refdb SQL script %s\n",
                                   REFDB_CONSTR));
                throw new ValidatorException();
            }

            schReader = new BufferedReader(new FileReader(name));
            CreateSchema.createSchema(star.getConnection(), schReader, null, null);
            schReader.close();

            // Load the metadata
            boolean metadataLoaded = false;
            // The start offset is recorded before any reading, because the metadata loader, the
            // data validation functions and AddDataTags each parse this same stream.
            FileInputStream in = new FileInputStream(inName);
            long pos = in.getChannel().position();
            BufferedReader inbr = new BufferedReader(new InputStreamReader(in,
                                                                           "ISO-8859-1"));
            LoadMetadata metadataLoader = new LoadMetadata(star, errs);
            metadataLoaded = metadataLoader.load(inbr, true);
            // Rewinds the channel after the metadata load so that the next reader of in starts at
            // the beginning of the file again.
            in.getChannel().position(pos);

            // A failed entry load is fatal, since every function works on the loaded entry.
            if (!metadataLoaded) {
                errs.add(new Error(Severity.CRIT, -1, -1, -1,
                                   "Cannot load entry"));
                throw new ValidatorException();
            }

            AddDictionaryInfo.addDictionaryInfo(star);

            // A version mismatch only adds a WARN error; processing continues in either mode.
            if (AddDictionaryInfo.checkVersion(star, null) == false) {
                errs.add(new Error(Severity.WARN, -1, -1, -1,
                                   "NMR-STAR versions don't match"));
            }

            if (edit) {
                // Edit mode. Run the selected functions, write the output
                // in STAR format.
                validator.edit();

                // Output
                star.setReindexLoops(true);
                // Both flags are set on the database before createDataNode builds the output tree
                // from it.
                star.setSortTags(true);
                BlockNode node = UnparseToStarlib.createDataNode(star, true);

                // The raw input is parsed once more from the rewound position, now decoded as
                // ISO-8859-15 rather than ISO-8859-1, to add data tags to the tree built from the
                // database.
                AddDataTags adder = new AddDataTags(node, star, true);
                adder.setErrorList(errs);
                adder.parse(new InputStreamReader(in, "ISO-8859-15"));

                PrintStream out = null;
                // Without -o the STAR text goes to standard output; otherwise a PrintStream on the
                // named file creates or truncates it.
                if (outName == null) {
                    out = new PrintStream(System.out);
                    System.out.flush();
                } else {
                    out = new PrintStream(outName);
                    out.flush();
                }

                StarUnparser unp = new StarUnparser(out);
                unp.writeOut(node, 0);
                out.flush();

                // In edit mode errors go to standard error, keeping standard output for the STAR
                // text.
                if (errs != null) {
                    if (errs.size() > 0) {
                        err = new PrintWriter(System.err);
                        errs.print(err, true);
                    }
                }
            } else {
                // Validation mode. Just print the error list.
                validator.validate(in, pos);
                // In validation mode the error list is the program's output, written to standard
                // output or to the -o file.
                if (outName == null) {
                    err = new PrintWriter(System.out);
                    errs.print(err, true);
                    System.out.flush();
                } else {
                    // PrintWriter on a file name creates or truncates it; the explicit flush is
                    // needed because the writer is not closed before main ends.
                    err = new PrintWriter(outName);
                    errs.print(err, true);
                    err.flush();
                }
            }
            in.close();
            star.close();
        } catch (Exception e) {
            // Errors gathered so far are printed to standard error, and the exception and its
            // stack trace go to both standard error and standard output, before exiting with
            // status 4.
            if (errs != null) {
                errs.print(new PrintWriter(System.err), true);
            }
            System.err.println(e);
            e.printStackTrace();
            System.out.println(e);
            e.printStackTrace(System.out);

            System.exit(4);
        }
    }
}
