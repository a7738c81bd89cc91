/*
 * Runs the final batch edit of a deposited entry and writes the edited entry back out. It parses
 * the options, opens a database from the configuration properties, and loads the dictionary and
 * then the reference data, each as schema script, data file, constraints script. It then loads the
 * entry, runs a fixed sequence of editing functions that share one ErrorList, Config and database,
 * and removes some loop categories with direct SQL. Finally it rebuilds a data block from the
 * database, adds the input file's data tags and unparses the result. The flag rc collects
 * failures, and the finally block disconnects, prints the collected errors and exits with status 5
 * if any step failed.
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
import EDU.syriria.validator.functions.EditExperimentNames;
import EDU.syriria.validator.functions.EditResidueLabels;
import EDU.syriria.validator.functions.FixFramecodes;
import EDU.syriria.validator.functions.InsertDataSetCount;
import EDU.syriria.validator.functions.InsertEntryID;
import EDU.syriria.validator.functions.InsertLocalIDs;
import EDU.syriria.validator.functions.InsertResidueLoop;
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
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
* Utility script for final ADIT processing.
* This script does all the necessary editing to ADIT
* deposited entries.
*/
public class ADITPostProcess3 {
  private static final boolean DEBUG = false;
  /**
   * Property keys whose values are SQL script paths, read through db.getProperty; each schema
   * script runs before its data file is loaded and each constraints script runs after it.
   */
  public static final String DICT_SCHEMA = "Dictionary.schema";
  public static final String DICT_CONSTR = "Dictionary.constraints";
  public static final String REFDB_SCHEMA= "Refdata.schema";
  public static final String REFDB_CONSTR= "Refdata.constraints";

  /**
  * Usage explanation.
  */
  public static void usage() {
    System.out.print("Usage: java EDU.syriria.validator.ADITPostProcess3 <-d FILE> ");
    System.out.println("<-r FILE> <-i FILE> [-c FILE] [-o FILE] [-l FILE] [-h]");
    System.out.println(" -d FILE: dictionary FILE");
    System.out.println(" -r FILE: reference data FILE");
    System.out.println(" -i FILE: input FILE");
    System.out.print(" -c FILE: config FILE, default: ~/");
    System.out.println("validator.properties");
    System.out.println(" -o FILE: output FILE, use dash for stdout");
    System.out.println(" -l FILE: log FILE, use dash for stdout");
    System.out.println(" -h: print this message and exit");
  }

  /**
  * Main.
  */
  public static void main(String[] args) {
    // lap is reset after each phase so that each log line shows that phase's time. start keeps
    // the start for the total.
    long lap = System.currentTimeMillis();
    long start = lap;
    Stardb db = null;
    BufferedReader reader=null;
    ErrorList errs=null;
    PrintStream flog=null;
    boolean rc = true;
    try {
      // In the option string a letter followed by a colon takes an argument; h has none, so -h
      // reaches the default case below just like an unknown option.
      Getopt opts = new Getopt("ADITPostProcess3", args, "d:c:i:l:o:r:h");
      int ch;
      String dictFile = null;
      String refFile = null;
      String confFile = null;
      String inputFile = null;
      String outFile = null;
      String flogName = null;

      while ((ch=opts.getopt()) != -1) {
        switch(ch) {
          case 'd':
            dictFile = opts.getOptarg();
            break;
          case 'r':
            refFile = opts.getOptarg();
            break;
          case 'c':
            confFile = opts.getOptarg();
            break;
          case 'i':
            inputFile = opts.getOptarg();
            break;
          case 'o':
            outFile = opts.getOptarg();
            break;
          case 'l':
            flogName = opts.getOptarg();
            break;
          // Getopt returns -h and any unrecognised option or missing argument here, so each prints
          // usage and exits with status 1.
          default:
          usage();
          System.exit(1);
        }
      }

      // The required options are checked in this order and only the first missing one is reported,
      // with exit status 2, 3 or 4 respectively.
      if (dictFile == null) {
        System.err.println("No dictionary");
        usage();
        System.exit(2);
      }
      if (refFile == null) {
        System.err.println("No reference data");
        usage();
        System.exit(3);
      }
      if (inputFile == null) {
        System.err.println("No input file");
        usage();
        System.exit(4);
      }

      Config conf=null;
      // Without -c, Config reads validator.properties (or the name in the validator.config system
      // property) from the home directory; Config only prints a load failure, so the run goes on
      // with whatever properties were read.
      if (confFile == null) {
        conf = new Config();
      } else {
        conf = new Config(confFile);
      }

      // db is assigned before connect is called, so the finally block can still disconnect if
      // connect throws.
      db = new Star_DB(conf.getProperties());
      // One error list collects entries from every step; it is printed only in the finally block.
      errs = new ErrorList(true);
      db.connect(false);

      if (flogName != null) {
        // A dash sends the log to System.err; any other name is opened in append mode, so repeated
        // runs add to the same log file.
        if (flogName.equals("-")) {
          flog = System.err;
        } else {
          flog = new PrintStream(new FileOutputStream(flogName, true));
        }
      }

      if (flog != null) {
        flog.println("DB open: " + (System.currentTimeMillis()-lap));
      }
      lap = System.currentTimeMillis();

      //Load data dictionary
      String script = db.getProperty(DICT_SCHEMA);
      // Returning here still runs the finally block, which exits with status 5 as rc is false.
      if (script == null) {
        if (flog != null) {
          flog.println("Error in properties file: no dictionary SQL script. Terminating");
        }
        System.err.println("Error in properties file: no dictionary SQL script");
        rc = false;
        return;
      }

      // The schema script must run first so the tables exist before StarToDb loads the dictionary
      // file into them.
      reader = new BufferedReader(new FileReader(script));
      CreateSchema.createSchema(db.getConnection(), reader, null, null);
      reader.close();
      reader = new BufferedReader(new FileReader(dictFile));
      // The same loader is reused for the reference data file further down.
      StarToDb ld = new StarToDb(db.getConnection(), null, null);
      ld.load(reader);
      reader.close();
      reader = null;

      script = db.getProperty(DICT_CONSTR);
      if (script == null) {
        if (flog != null) {
          flog.println("Error in properties file: no dictionary SQL (constraints) script. Terminating");
        }
        System.err.println("Error in properties file: no dictionary (constraints) SQL script");
        rc = false;
        return;
      }

      // Constraints are applied only after the dictionary data is in the tables.
      reader = new BufferedReader(new FileReader(script));
      CreateSchema.createSchema(db.getConnection(), reader, null, null);
      reader.close();
      reader = null;

      if (flog != null) {
        flog.println("Dictionary loaded: " + (System.currentTimeMillis()-lap));
      }
      lap = System.currentTimeMillis();

      //Load reference data
      script = db.getProperty(REFDB_SCHEMA);
      if (script == null) {
        if (flog != null) {
          flog.println("Error in properties file: no refdb SQL script. Terminating");
        }
        System.err.println("Error in properties file: no refdb SQL script");
        rc = false;
        return;
      }

      reader = new BufferedReader(new FileReader(script));
      CreateSchema.createSchema(db.getConnection(), reader, null, null);
      reader.close();
      // Reference data goes through the same sequence: schema script, then data through ld, then
      // constraints.
      reader = new BufferedReader(new FileReader(refFile));
      ld.load(reader);
      reader.close();
      reader = null;

      script = db.getProperty(REFDB_CONSTR);
      if (script == null) {
        if (flog != null) {
          flog.println("Error in properties file: no refdb SQL (constraints) script. Terminating");
        }
        System.err.println("Error in properties file: no refdb (constraints) SQL script");
        rc = false;
        return;
      }

      reader = new BufferedReader(new FileReader(script));
      CreateSchema.createSchema(db.getConnection(), reader, null, null);
      reader.close();
      reader = null;

      //Load entry
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "ISO-8859-15"));
      // The input is decoded as ISO-8859-15; the second read of the same file before output uses
      // the same encoding.
      LoadMetadata lm = new LoadMetadata(db, errs);
      // A false result skips all editing and output, leaving rc false so that the finally block
      // exits with status 5.
      rc = lm.load(reader, true);
      reader.close();
      reader=null;

      if (rc == false) {
        //Error!
      } else {
        // The loaded entry is committed before any edit starts, so later edits work on a committed
        // entry.
        db.getConnection().commit();
        if (flog != null) {
          flog.println("Entry loaded: " + (System.currentTimeMillis()-lap));
        }
        lap = System.currentTimeMillis();

        //Update dictionary tags if needed
        AddDictionaryInfo.addDictionaryInfo(db);
        // A version mismatch is only recorded in errs and does not change rc, so on its own it
        // does not cause a failing exit status.
        if (AddDictionaryInfo.checkVersion(db, null) == false) {
          errs.add(new Error(false, -1, -1, 0, "NMR-STAR versions don't match!"));
        }

        if (flog != null) {
          flog.println("Added dictionary overrides: " + (System.currentTimeMillis()-lap));
        }
        lap = System.currentTimeMillis();

        //Trim ADIT deposition
        TrimAditDeposition tad = new TrimAditDeposition(errs, conf, db);
        // Each step's false result only clears rc; the following steps still run, so one failed
        // edit does not stop the pipeline.
        if (tad.edit(false) == false) {
          rc = false;
        }

        //Trim values
        TrimValues tv = new TrimValues(errs, conf, db);
        if (tv.edit(false) == false) {
          rc = false;
        }

        FixFramecodes ffc = new FixFramecodes(errs, conf, db);
        if (ffc.edit(false) == false) {
          rc = false;
        }

        MarkFramecodeValues mfc = new MarkFramecodeValues(errs, conf, db);
        if (mfc.edit(false) == false) {
          rc = false;
        }

        //Insert missing values
        InsertValues iv = new InsertValues(errs, conf, db);
        if (iv.edit(false) == false) {
          rc = false;
        }


        //Insert local IDs
        InsertLocalIDs ilids = new InsertLocalIDs(errs, conf, db);
        if (ilids.edit(false) == false) {
          rc = false;
        }


        //Drop entity_comp_index data
        ArrayList<Integer> toDel = new ArrayList<Integer>();
        final Statement stat = db.getStatement();
        ResultSet rs = stat.executeQuery("SELECT DISTINCT LOOPID FROM ENTRYTAGS WHERE NAME LIKE '_Entity_comp_index.%'");
        while (rs.next()) {
          toDel.add(rs.getInt(1));
        }
        // Running executeUpdate on the same Statement closes the ResultSet it returned earlier,
        // which is why rs can be reassigned without an explicit close.
        stat.executeUpdate("DELETE FROM ENTRYTAGS WHERE NAME LIKE '_Entity_comp_index.%'");
        for (int i : toDel) {
          stat.executeUpdate("DELETE FROM ENTRYLOOPS WHERE ID="+i);
        }
        // The list is cleared so that the next category does not delete the same loop ids again.
        toDel.clear();

        //Drop PDBX data
        //1. PDBX_poly_seq_scheme
        rs = stat.executeQuery("SELECT DISTINCT LOOPID FROM ENTRYTAGS WHERE NAME LIKE '_PDBX_poly_seq_scheme.%'");
        while (rs.next()) {
          toDel.add(rs.getInt(1));
        }
        stat.executeUpdate("DELETE FROM ENTRYTAGS WHERE NAME LIKE '_PDBX_poly_seq_scheme.%'");
        for (int i : toDel) {
          stat.executeUpdate("DELETE FROM ENTRYLOOPS WHERE ID="+i);
        }
        toDel.clear();

        //2. PDBX_nonpoly_scheme
        rs = stat.executeQuery("SELECT DISTINCT LOOPID FROM ENTRYTAGS WHERE NAME LIKE '_PDBX_nonpoly_scheme.%'");
        while (rs.next()) {
          toDel.add(rs.getInt(1));
        }
        rs.close();
        stat.executeUpdate("DELETE FROM ENTRYTAGS WHERE NAME LIKE '_PDBX_nonpoly_scheme.%'");
        for (int i : toDel) {
          stat.executeUpdate("DELETE FROM ENTRYLOOPS WHERE ID="+i);
        }
        toDel.clear();

        // An explicit commit is needed only when auto-commit is off; otherwise each delete is
        // already committed.
        if (stat.getConnection().getAutoCommit() == false) {
          stat.getConnection().commit();
        }
        stat.close();

        //Insert residue rows
        InsertResidueLoop irl = new InsertResidueLoop(errs, conf, db);
        if (irl.edit(false) == false) {
          rc = false;
        }

        EditResidueLabels erl = new EditResidueLabels(errs, conf, db);
        if (erl.edit(false) == false) {
          rc = false;
        }

        //Insert local IDs again (after editing residue labels)
        ilids = new InsertLocalIDs(errs, conf, db);
        if (ilids.edit(false) == false) {
          rc = false;
        }

        InsertEntryID iei = new InsertEntryID(errs, conf, db);
        if (iei.edit(false) == false) {
          rc = false;
        }

        UpdateRelatedTags urt = new UpdateRelatedTags(errs, conf, db);
        if (urt.edit(false) == false) {
          rc = false;
        }

        InsertDataSetCount idsc = new InsertDataSetCount(errs, conf, db);
        if (idsc.edit(false) == false) {
          rc = false;
        }

        AddRowIndexes ar = new AddRowIndexes(errs, conf, db);
        if (ar.edit(false) == false) {
          rc = false;
        }
        EditExperimentNames een = new EditExperimentNames(errs, conf, db);
        if (een.edit(false) == false) {
          rc = false;
        }
        een = null;

        if (flog != null) {
          flog.println("Edited: " + (System.currentTimeMillis()-lap));
        }
        lap = System.currentTimeMillis();

        // Both flags are set on db before the tree is built from it by createDataNode.
        db.setSortTags(true);
        db.setReindexLoops(true);
        BlockNode parent = UnparseToStarlib.createDataNode(db, true);
        // Add data tags from the input file
        AddDataTags add_data_tags = new AddDataTags(parent, db);
        // The input file is opened a second time because LoadMetadata has already consumed and
        // closed the first reader; AddDataTags parses it to add its data tags to parent.
        BufferedReader reader2 = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "ISO-8859-15"));
        add_data_tags.parse(reader2);
        reader2.close();

        StarUnparser su=null;
        // A missing -o or a dash writes to standard output.
        if (outFile == null || outFile.equals("-")) {
          su = new StarUnparser(System.out);
        } else {
          su = new StarUnparser(new FileOutputStream(outFile));
        }
        su.writeOut(parent, 0);
        if (flog != null) {
          flog.println("Unparse finished: " + (System.currentTimeMillis()-lap));
        }
        lap = System.currentTimeMillis();
      }
      db.disconnect();
      if (flog != null) {
        flog.println("Total time: " + (System.currentTimeMillis()-start));
      }
    } catch (Exception e) {
      System.err.println(e);
      e.printStackTrace();
      if (flog != null) {
        flog.println(e);
        e.printStackTrace(flog);
      }
      rc = false;
    } finally {
      // The finally block runs after normal completion, after an early return on a missing script
      // property, and after an exception, so cleanup and the exit status are handled in one place.
      if (db != null) {
        db.disconnect();
      }
      if (flog != null) {
        // lap still holds the start of the last phase, so this figure includes that phase's time.
        flog.println("DB closed: " + (System.currentTimeMillis()-lap));
      }
      //Print out errors
      if (errs != null && errs.size() > 0) {
        if (flog != null) {
          errs.printErrors(flog);
        } else {
          errs.printErrors(System.out);
        }
      }
      if (flog != null) {
        flog.flush();
        flog.close();
      }

      // Only a failed run ends with an explicit exit status, 5; a successful run simply returns
      // from main.
      if (rc == false) {
        System.exit(5);
      }
    }
  }//end method


}//end class
