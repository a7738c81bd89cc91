/*
 * Builds a whole working database and runs a fixed post-processing pipeline over one entry: the
 * schema and constraint SQL scripts named in the properties are run around the loading of the
 * dictionary file and the reference data file, then the entry is loaded and committed. After that
 * a fixed sequence of editing and checking functions runs against the shared Stardb and ErrorList;
 * each failure clears the fine flag but never stops the later steps. The edited database is turned
 * back into a STAR data node, merged with data tags parsed again from the original input file and
 * written out. The finally block owns cleanup: it closes the database, prints errors to the log or
 * to standard output and sets exit status 5 whenever fine is false.
 */
package EDU.syriria.validator;

import EDU.syriria.stardb.AddDataTags;
import EDU.syriria.stardb.AddDictionaryInfo;
import EDU.syriria.stardb.LoadMetadata;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.UnparseToStarlib;
import EDU.syriria.starlibj.BlockNode;
import EDU.syriria.starlibj.StarUnparser;
import EDU.syriria.validator.functions.AddRowIndexes;
import EDU.syriria.validator.functions.CheckCharset;
import EDU.syriria.validator.functions.CheckDataTypes;
import EDU.syriria.validator.functions.CheckDataValues;
import EDU.syriria.validator.functions.CheckEmptyRows;
import EDU.syriria.validator.functions.CheckFrameCodes;
import EDU.syriria.validator.functions.CheckInvalidTags;
import EDU.syriria.validator.functions.CheckMandatoryTags;
import EDU.syriria.validator.functions.CheckResidueSequence;
import EDU.syriria.validator.functions.CheckSaveFrames;
import EDU.syriria.validator.functions.CheckTagOrder;
import EDU.syriria.validator.functions.CheckXlinkBond;
import EDU.syriria.validator.functions.EditResidueLabels;
import EDU.syriria.validator.functions.FixFramecodes;
import EDU.syriria.validator.functions.InsertDataSetCount;
import EDU.syriria.validator.functions.InsertEntryID;
import EDU.syriria.validator.functions.InsertLocalIDs;
import EDU.syriria.validator.functions.InsertValues;
import EDU.syriria.validator.functions.MarkFramecodeValues;
import EDU.syriria.validator.functions.TrimAditDeposition;
import EDU.syriria.validator.functions.TrimValues;
import EDU.syriria.validator.functions.UpdateRelatedTags;

import EDU.syriria.nmrstar.utils.StarToDb;
import EDU.syriria.stardb.CreateSchema;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Loads dictionary, reference data and an entry into the database,
 * runs editing and validation functions on it and writes the entry out.
 */
public class JurgensChecks {
    private static final boolean DEBUG = false;

    /**
     * These four are property keys, not file names; db.getProperty maps each one to the path of an
     * SQL script that is read with a FileReader and run through CreateSchema.
     */
    public static final String DICT_SCHEMA = "Dictionary.schema";
    public static final String DICT_CONSTR = "Dictionary.constraints";
    public static final String REFDB_SCHEMA = "Refdata.schema";
    public static final String REFDB_CONSTR = "Refdata.constraints";

    public static void usage() {
        System.out.print  ("Usage: java EDU.syriria.validator.ADITPostProcess3 <-d FILE> ");
        System.out.println("<-r FILE> <-i FILE> [-c FILE] [-o FILE] [-l FILE] [-h]");
        System.out.println(" -d FILE: dictionary FILE");
        System.out.println(" -r FILE: reference data FILE");
        System.out.println(" -i FILE: input FILE");
        System.out.print  (" -c FILE: config FILE, default: ~/");
        System.out.println("validator.properties");
        System.out.println(" -o FILE: output FILE, use dash for stdout");
        System.out.println(" -l FILE: log FILE, use dash for stdout");
        System.out.println(" -h: print this message and exit");
    }

    /**
     * Exit status: 1 for an unknown option, 2 for no dictionary, 3 for no reference data, 4 for no
     * input file. Status 5 covers a missing SQL script property, a failed entry load, any failing
     * edit or check, or an exception; it is set in finally, after errors are printed.
     */
    public static void main( String[] av) {
        long now = System.currentTimeMillis();
        // start keeps the program start for the total time, while now is reset after each logged
        // step so every log line shows the milliseconds spent on that step alone.
        long start = now;
        Stardb db = null;
        ErrorList errs = null;
        PrintStream log = null;
        boolean fine = true;

        try {
            // Every option except -h takes an argument; -h has no case of its own and ends in
            // default, which prints usage and exits with status 1.
            Getopt g = new Getopt( "ADITPostProcess3", av, "d:c:i:l:o:r:h");
            int c;
            String dictfile = null;
            String reffile = null;
            String conffile = null;
            String infile = null;
            String outfile = null;
            String logfile = null;

            while ((c = g.getopt()) != -1) {
                switch (c) {
                    case 'c':
                        conffile = g.getOptarg();
                        break;
                    case 'd':
                        dictfile = g.getOptarg();
                        break;
                    case 'i':
                        infile = g.getOptarg();
                        break;
                    case 'o':
                        outfile = g.getOptarg();
                        break;
                    case 'l':
                        logfile = g.getOptarg();
                        break;
                    case 'r':
                        reffile = g.getOptarg();
                        break;
                    default:
                        usage();
                        System.exit( 1);
                }
            }
            // The three required files are checked in order, so a run missing both -d and -i
            // reports only the dictionary and exits with 2.
            if (dictfile == null) {
                System.err.println( "No dictionary");
                usage();
                System.exit( 2);
            }
            if (reffile == null) {
                System.err.println( "No reference data");
                usage();
                System.exit( 3);
            }
            if (infile == null) {
                System.err.println( "No input file");
                usage();
                System.exit( 4);
            }

            Config config;
            if (conffile == null) {
                config = new Config();
            }
            else {
                config = new Config( conffile);
            }
            db = new Star_DB( config.getProperties());
            // errs is assigned inside the try so the finally block can print whatever was
            // collected up to an exception or early return; before this point it is still null and
            // nothing is printed.
            errs = new ErrorList( true);

            // The boolean result of connect is not checked; a connection that failed shows up
            // later as an exception from the first statement that uses it.
            db.connect( false);
            BufferedReader rd;
            StarToDb lder;
            // Without -l there is no log and errors go to standard output at the end; a dash sends
            // the log to standard error, and any other name is opened in append mode, so repeated
            // runs accumulate in one file.
            if (logfile != null) {
                if (logfile.equals("-")) {
                    log = System.err;
                }
                else {
                    log = new PrintStream( new FileOutputStream( logfile, true));
                }
            }
            if (log != null) {
                log.println( "DB open: " + (System.currentTimeMillis() - now));
                now = System.currentTimeMillis();
            }

            // dictionary
            String sqlfile = db.getProperty( DICT_SCHEMA);
            // A return here still runs the finally block, which exits with status 5 as fine is false.
            if (sqlfile == null) {
                if (log != null) {
                    log.println( "Error in properties file: no dictionary SQL script. Terminating");
                }
                System.err.println( "Error in properties file: no dictionary SQL script");
                fine = false;
                return;
            }
            // The schema script runs before the dictionary file is loaded so that the tables exist
            // for StarToDb to fill; the constraints script runs only after the rows are in.
            rd = new BufferedReader(new FileReader( sqlfile));
            CreateSchema.createSchema( db.getConnection(), rd, null, null);
            rd.close();
            rd = new BufferedReader( new FileReader( dictfile));
            // The same StarToDb loader, bound to this connection, is reused for the reference data
            // below.
            lder = new StarToDb( db.getConnection(), null, null);
            lder.load( rd);
            rd.close();
            sqlfile = db.getProperty( DICT_CONSTR);
            if (sqlfile == null) {
                if (log != null) {
                    log.println( "Error in properties file: no dictionary SQL (constraints) script. Terminating");
                }
                System.err.println( "Error in properties file: no dictionary (constraints) SQL script");
                fine = false;
                return;
            }
            rd = new BufferedReader(new FileReader( sqlfile));
            CreateSchema.createSchema( db.getConnection(), rd, null, null);
            rd.close();

            if (log != null) {
                log.println( "Dictionary loaded: " + (System.currentTimeMillis() - now));
                now = System.currentTimeMillis();
            }

            // reference database
            sqlfile = db.getProperty( REFDB_SCHEMA);
            if (sqlfile == null) {
                if (log != null) {
                    log.println( "Error in properties file: no refdb SQL script. Terminating");
                }
                System.err.println( "Error in properties file: no refdb SQL script");
                fine = false;
                return;
            }
            rd = new BufferedReader(new FileReader( sqlfile));
            CreateSchema.createSchema( db.getConnection(), rd, null, null);
            rd.close();
            // Reference data goes into the same database as the dictionary, with its own schema
            // script before it and constraints script after it.
            rd = new BufferedReader( new FileReader( reffile));
            lder.load( rd);
            rd.close();
            sqlfile = db.getProperty( REFDB_CONSTR);
            if (sqlfile == null) {
                if (log != null) {
                    log.println( "Error in properties file: no refdb SQL (constraints) script. Terminating");
                }
                System.err.println( "Error in properties file: no refdb (constraints) SQL script");
                fine = false;
                return;
            }
            rd = new BufferedReader(new FileReader( sqlfile));
            CreateSchema.createSchema( db.getConnection(), rd, null, null);
            rd.close();

            // The entry is read as ISO-8859-15, while the dictionary and reference files are read
            // with the platform default charset through FileReader.
            rd = new BufferedReader( new InputStreamReader( new FileInputStream( infile), "ISO-8859-15"));
            LoadMetadata loader = new LoadMetadata( db, errs);
            // The result of the entry load decides whether anything else runs; on false the whole
            // editing, checking and unparsing block is skipped, the errors are printed in finally
            // and the exit status is 5.
            fine = loader.load( rd, true);
            rd.close();

            if (fine == true) {
                // Only a successful entry load is committed, so the functions below see the loaded
                // entry together with the dictionary and reference data.
                db.getConnection().commit();
                if (log != null) {
                    log.println( "Entry loaded: " + (System.currentTimeMillis() - now));
                    now = System.currentTimeMillis();
                }

                // Dictionary information is added before the version check and before any function
                // runs, and the functions below work on the database as it stands after this step.
                AddDictionaryInfo.addDictionaryInfo( db);
                if (AddDictionaryInfo.checkVersion( db, null) == false) {
                    // version mismatch is reported but does not fail the run
                    errs.add( new Error( false, -1, -1, 0, "NMR-STAR versions don't match!"));
                }
                if (log != null) {
                    log.println( "Added dictionary overrides: " + (System.currentTimeMillis() - now));
                    now = System.currentTimeMillis();
                }
                // Editing functions get the Stardb itself, while checking functions below get only
                // its Connection; every one writes to the same ErrorList, and a false result
                // clears fine without stopping the rest.
                TrimAditDeposition trimmer = new TrimAditDeposition( errs, config, db);
                if (trimmer.edit( false) == false) {
                    fine = false;
                }
                TrimValues trimval = new TrimValues( errs, config, db);
                if (trimval.edit( false) == false) {
                    fine = false;
                }
                FixFramecodes framecoder = new FixFramecodes( errs, config, db);
                if (framecoder.edit( false) == false) {
                    fine = false;
                }
                MarkFramecodeValues markFramecodes = new MarkFramecodeValues( errs, config, db);
                if (markFramecodes.edit( false) == false) {
                    fine = false;
                }
                InsertValues inserter = new InsertValues( errs, config, db);
                if (inserter.edit( false) == false) {
                    fine = false;
                }
                // The checks run after trimming, framecode fixing and value insertion, so they see
                // the edited values rather than the raw deposition.
                CheckSaveFrames csaveframes = new CheckSaveFrames( errs, config);
                if (csaveframes.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckInvalidTags cit = new CheckInvalidTags( errs, config);
                if (cit.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckMandatoryTags cmt = new CheckMandatoryTags( errs, config);
                if (cmt.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckTagOrder cot = new CheckTagOrder( errs, config);
                if (cot.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckFrameCodes cfc = new CheckFrameCodes( errs, config);
                if (cfc.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckDataTypes dtypes = new CheckDataTypes( errs, config);
                if (dtypes.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckDataValues dvalues = new CheckDataValues( errs, config);
                if (dvalues.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckEmptyRows erows = new CheckEmptyRows( errs, config);
                if (erows.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckCharset ccharset = new CheckCharset( errs, config);
                if (ccharset.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckXlinkBond cxbond = new CheckXlinkBond( errs, config);
                if (cxbond.validate( db.getConnection()) == false) {
                    fine = false;
                }
                CheckResidueSequence cfseqn = new CheckResidueSequence( errs, config);
                if (cfseqn.validate( db.getConnection()) == false) {
                    fine = false;
                }
                // The second group of edits runs after all checks, so IDs, related tags, counts
                // and row indexes added here are not seen by any check in this run.
                EditResidueLabels editResLabels = new EditResidueLabels( errs, config, db);
                if (editResLabels.edit( false) == false) {
                    fine = false;
                }
                InsertLocalIDs inserter2 = new InsertLocalIDs( errs, config, db);
                if (inserter2.edit( false) == false) {
                    fine = false;
                }
                InsertEntryID insertEntryId = new InsertEntryID( errs, config, db);
                if (insertEntryId.edit( false) == false) {
                    fine = false;
                }
                UpdateRelatedTags updateRelatedTags = new UpdateRelatedTags( errs, config, db);
                if (updateRelatedTags.edit( false) == false) {
                    fine = false;
                }
                InsertDataSetCount insertDataSetCount = new InsertDataSetCount( errs, config, db);
                if (insertDataSetCount.edit( false) == false) {
                    fine = false;
                }
                AddRowIndexes indexer = new AddRowIndexes( errs, config, db);
                if (indexer.edit( false) == false) {
                    fine = false;
                }

                if (log != null) {
                    log.println( "Edited: " + (System.currentTimeMillis() - now));
                    now = System.currentTimeMillis();
                }

                // Tag sorting and loop reindexing are switched on before createDataNode, so they
                // take effect in the node built from the database.
                db.setSortTags( true);
                db.setReindexLoops( true);
                BlockNode addnode = UnparseToStarlib.createDataNode( db, true);
                AddDataTags adder = new AddDataTags( addnode, db);
                // The original input file is opened and parsed again, this time by AddDataTags,
                // which works on the node built from the database; it must be a fresh reader
                // because the first one was consumed and closed during loading.
                rd = new BufferedReader( new InputStreamReader( new FileInputStream( infile), "ISO-8859-15"));
                adder.parse( rd);
                rd.close();

                StarUnparser unparser;
                // Without -o, or with a dash, the entry goes to standard output.
                if (outfile == null || outfile.equals("-")) {
                    unparser = new StarUnparser( System.out);
                }
                else {
                    unparser = new StarUnparser(new FileOutputStream(outfile));
                }
                // The unparser writes the node with an indent of 0; with a dash or no -o, the
                // entry goes to standard output, where the errors will also be printed if no log
                // was given.
                unparser.writeOut( addnode, 0);

                if (log != null) {
                    log.println( "Unparse finished: " + (System.currentTimeMillis() - now));
                    now = System.currentTimeMillis();
                }
            }

            // The finally block calls disconnect again, which also covers early returns and
            // exceptions where this line is never reached.
            db.disconnect();
            if (log != null) {
                log.println( "Total time: " + (System.currentTimeMillis() - start));
            }
        }
        catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
            if (log != null) {
                log.println(e);
                e.printStackTrace( log);
            }
            fine = false;
        }
        finally {
            if (db != null) {
                db.disconnect();
            }
            if (log != null) {
                log.println( "DB closed: " + (System.currentTimeMillis() - now));
            }
            // Errors go to the log when one exists, otherwise to standard output after the entry;
            // an empty list prints nothing.
            if ((errs != null) && (errs.size() > 0)) {
                if (log != null) {
                    errs.printErrors( log);
                }
                else {
                    errs.printErrors( System.out);
                }
            }
            // The log is flushed and closed before System.exit, since exiting inside finally ends
            // the JVM and any unwritten output would be lost.
            if (log != null) {
                log.flush();
                log.close();
            }
            if (fine == false) {
                System.exit( 5);
            }
        }
    }
}
