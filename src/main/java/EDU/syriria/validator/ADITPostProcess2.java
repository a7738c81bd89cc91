/*
 * Builds an NMR-STAR working database from a dictionary file and a reference data file, loads one
 * entry from a file or standard input, and runs a fixed series of edits on it. It also deletes the
 * _Entity_comp_index tags and their loops, then writes the entry back out as STAR text. Everything
 * runs in main in one order: config, connection, dictionary, reference data, entry load, edits,
 * cleanup, unparse. Elapsed times go to an optional log. The shared ErrorList is printed in the
 * finally block.
 */
package EDU.syriria.validator;

import EDU.syriria.stardb.CreateSchema;
import EDU.syriria.nmrstar.utils.StarToDb;
import EDU.syriria.stardb.AddDictionaryInfo;
import EDU.syriria.stardb.LoadEntry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.UnparseToStarlib;
import EDU.syriria.starlibj.BlockNode;
import EDU.syriria.starlibj.StarUnparser;
import EDU.syriria.validator.functions.AddRowIndexes;
import EDU.syriria.validator.functions.EditResidueLabels;
import EDU.syriria.validator.functions.ExpandSpectrometerList;
import EDU.syriria.validator.functions.FixFramecodes;
import EDU.syriria.validator.functions.InsertDataSetCount;
import EDU.syriria.validator.functions.InsertEntryID;
import EDU.syriria.validator.functions.InsertLocalIDs;
import EDU.syriria.validator.functions.InsertResidueLoop;
import EDU.syriria.validator.functions.InsertShiftReference;
import EDU.syriria.validator.functions.InsertValues;
import EDU.syriria.validator.functions.MarkFramecodeValues;
import EDU.syriria.validator.functions.TrimAditDeposition;
import EDU.syriria.validator.functions.TrimValues;
import EDU.syriria.validator.functions.UpdateRelatedTags;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class ADITPostProcess2
{
  private static final boolean DEBUG = false;

  /**
   * Property keys looked up through stardb.getProperty; each names an SQL script that CreateSchema
   * runs against the open connection.
   */
  public static final String DICT_SCHEMA = "Dictionary.schema";
  public static final String DICT_CONSTR = "Dictionary.constraints";

  public static final String REFDB_SCHEMA = "Refdata.schema";
  public static final String REFDB_CONSTR = "Refdata.constraints";

  /**
   * Called for any unrecognised option, including -h, and when -d or -r is missing; those paths
   * return while ok is still true, so the process ends without calling System.exit(1).
   */
  public static void usage()
  {
    System.out.print("Usage: java EDU.syriria.validator.ADITPostProcess ");
    System.out.print("<-d FILE> ");
    System.out.println("<-r FILE> [-c FILE] [-i FILE] [-o FILE] [-l FILE] [-h]");
    System.out.println(" -d FILE: dictionary FILE");
    System.out.println(" -r FILE: reference data FILE");
    System.out.print(" -c FILE: config FILE, default: ~/");
    System.out.println("validator.properties");
    System.out.println(" -i FILE: input FILE, default: stdin");
    System.out.println(" -o FILE: output FILE, use dash for stdout");
    System.out.println(" -l FILE: log FILE, use dash for stdout");
    System.out.println(" -h: print this message and exit");
  } // usage()

  public static void main(String[] args)
  {
    // lap is reset after each logged step, so each log line shows milliseconds for that step
    // alone; start_time is kept for the total.
    long lap = System.currentTimeMillis();
    long start_time = lap;
    int arg;
    Config config;
    Stardb stardb = null;
    ErrorList errors = null;
    PrintStream logOut = null;
    Getopt g;
    // Cleared by a missing script property, a failed entry load, any failed edit or a caught
    // exception; the finally block turns false into exit status 1.
    boolean ok = true;

    try
    {
      // A colon after a letter means that option takes an argument; h has none and is not matched
      // by any case, so it reaches the default branch.
      g = new Getopt("ADITPostProcess", args, "d:c:i:l:o:r:h");
      arg = -1;
      String dictionary = null;
      String reference = null;
      String configFile = null;
      String input = null;
      String output = null;
      String log = null;

      while ((arg = g.getopt()) != -1)
      {
        switch (arg)
        {
          case 'd':
            dictionary = g.getOptarg();
            break;
          case 'r':
            reference = g.getOptarg();
            break;
          case 'c':
            configFile = g.getOptarg();
            break;
          case 'i':
            input = g.getOptarg();
            break;
          case 'o':
            output = g.getOptarg();
            break;
          case 'l':
            log = g.getOptarg();
            break;
          default:
            usage();
            return;
        }
      }

      // Both the dictionary and the reference data are required because their tables are created
      // and filled before the entry is loaded.
      if (dictionary == null)
      {
        System.err.println("No dictionary");
        usage();
        return;
      }

      if (reference == null)
      {
        System.err.println("No reference data");
        usage();
        return;
      }

      if (configFile == null)
      {
        config = new Config();
      }
      else
      {
        config = new Config(configFile);
      }

      // The database object takes its settings from the config properties, so the script paths
      // read below come from the same source as the connection settings.
      stardb = new Star_DB(config.getProperties());
      errors = new ErrorList(true);
      stardb.connect(false);

      Connection db_conn = stardb.getConnection();

      // A log name of "-" sends log lines to System.err; any other name opens that file in append
      // mode, so repeated runs add to it.
      if (log != null)
      {
        if (log.equals("-"))
          logOut = System.err;
        else
          logOut = new PrintStream(new FileOutputStream(log, true));
      }
      if (logOut != null)
      {
        logOut.println("DB open: " + (System.currentTimeMillis() - lap));
        lap = System.currentTimeMillis();
      }

      String schema_file = stardb.getProperty(DICT_SCHEMA);

      if (schema_file == null)
      {
        if (logOut != null)
          logOut.println(
                  "Error in properties file: no dictionary SQL script. Terminating");
        System.err.println(
                "Error in properties file: no dictionary SQL script");
        ok = false;
        return;
      }

      // The schema script creates the dictionary tables; the dictionary STAR file is then loaded
      // into them, and only after that is the constraints script run.
      CreateSchema.createSchema(db_conn, schema_file, null, null);

      BufferedReader tmpReader;
      StarToDb star2dbLoader;
      tmpReader = new BufferedReader(new FileReader(dictionary));
      star2dbLoader = new StarToDb(db_conn, null, errors);
      star2dbLoader.load(tmpReader);
      tmpReader.close();
      tmpReader = null;
      star2dbLoader = null;

      String constr_file = stardb.getProperty(DICT_CONSTR);
      if (constr_file == null)
      {
        if (logOut != null)
          logOut.println(
                  "Error in properties file: no dictionary SQL (constraints) script. Terminating");
        System.err.println(
                "Error in properties file: no dictionary (constraints) SQL script");
        ok = false;
        return;
      }
      CreateSchema.createSchema(db_conn, constr_file, null, null);

      if (logOut != null)
      {
        logOut.println("Dictionary loaded: " +
                       (System.currentTimeMillis() - lap));
        lap = System.currentTimeMillis();
      }

      // load the refdb
      schema_file = stardb.getProperty(REFDB_SCHEMA);

      // Same three steps as for the dictionary: schema script, load of the reference STAR file,
      // then constraints script.
      if (schema_file == null)
      {
        if (logOut != null)
          logOut.println(
                  "Error in properties file: no refdb SQL script. Terminating");
        System.err.println(
                "Error in properties file: no refdb SQL script");
        ok = false;
        return;
      }

      CreateSchema.createSchema(db_conn, schema_file, null, null);

      tmpReader = new BufferedReader(new FileReader(reference));
      star2dbLoader = new StarToDb(db_conn, null, errors);
      star2dbLoader.load(tmpReader);
      tmpReader.close();
      tmpReader = null;
      star2dbLoader = null;

      constr_file = stardb.getProperty(REFDB_CONSTR);
      if (constr_file == null)
      {
          if (logOut != null)
              logOut.println(
                      "Error in properties file: no refdb SQL (constraints) script. Terminating");
          System.err.println(
                  "Error in properties file: no refdb (constraints) SQL script");
          ok = false;
          return;
      }
      CreateSchema.createSchema(db_conn, constr_file, null, null);

      InputStreamReader inputStarStream;

      // The entry is read as ISO-8859-15 text whether it comes from standard input or from the -i
      // file.
      if (input == null)
        inputStarStream = new InputStreamReader(System.in, "ISO-8859-15");
      else
        inputStarStream = new InputStreamReader(new FileInputStream(
          input), "ISO-8859-15");

      LoadEntry l;

      l = new LoadEntry(stardb, errors);

      // When the load fails, none of the edits or the output run; the code skips to the disconnect
      // and the finally block, which exits with status 1.
      ok = l.load(inputStarStream, true);

      if (ok)
      {

        // The loaded entry is committed before any edit touches it.
        stardb.getConnection().commit();

        if (logOut != null)
        {
          logOut.println("Entry loaded: " + (System.currentTimeMillis() - lap));
          lap = System.currentTimeMillis();
        }

        AddDictionaryInfo.addDictionaryInfo(stardb);

        // check file versions
        if (!AddDictionaryInfo.checkVersion(stardb, null))
        {
            // A version mismatch is only recorded in the error list; it does not clear ok and so
            // does not change the exit status.
            errors.add(new Error(false, -1, -1, 0, "NMR-STAR versions don't match!"));
        }

        if (logOut != null)
        {
          logOut.println("Added dictionary overrides: " +
                         (System.currentTimeMillis() - lap));
          lap = System.currentTimeMillis();
        }

        // Each edit returns false on failure, which clears ok, but the next edits still run, so
        // one run reports the errors from all of them.
        if (!new InsertShiftReference(errors, config, stardb).edit(false))
          ok = false;

        if (!new TrimAditDeposition(errors, config, stardb).edit(false))
          ok = false;

        if (!new TrimValues(errors, config, stardb).edit(false))
          ok = false;

        if (!new FixFramecodes(errors, config, stardb).edit(false))
          ok = false;

        if (!new MarkFramecodeValues(errors, config, stardb).edit(false))
          ok = false;

        if (!new InsertValues(errors, config, stardb).edit(false))
          ok = false;

        // InsertLocalIDs runs here and again later, after the _Entity_comp_index cleanup and the
        // residue, label and spectrometer edits have changed the tables.
        if (!new InsertLocalIDs(errors, config, stardb).edit(false))
          ok = false;

        // clean up the entry tags
        ArrayList entityCompLoopIDs = new ArrayList();
        Statement stmt = stardb.getStatement();
        ResultSet rset = null;
        // find the entity_comp_index loops
        rset = stmt.executeQuery( "SELECT DISTINCT LOOPID FROM ENTRYTAGS " +
                                  "WHERE NAME LIKE '_Entity_comp_index.%'" );
        // The loop IDs are collected before the tag rows are deleted, because the deletion removes
        // the only rows that link those loops to _Entity_comp_index.
        while (rset.next())
            entityCompLoopIDs.add(new Integer(rset.getInt(1)));
        rset.close();
        // remove tags pertaining to the entity_comp_index and the loops themselves
        stmt.executeUpdate( "DELETE FROM ENTRYTAGS WHERE NAME " +
                                  "LIKE '_Entity_comp_index.%'" );
        // Each collected loop row is deleted by its ID. The work is committed only when
        // auto-commit is off, since with auto-commit on each update has already been committed.
        for (int i = 0; i < entityCompLoopIDs.size(); i++)
            stmt.executeUpdate( "DELETE FROM ENTRYLOOPS WHERE ID=" +
                                ((Integer)entityCompLoopIDs.get(i)).toString() );
        // commit and close
        if ( !stmt.getConnection().getAutoCommit() )
            stmt.getConnection().commit();
        stmt.close();

        if (!new InsertResidueLoop(errors, config, stardb).edit(false))
          ok = false;

        if (!new EditResidueLabels(errors, config, stardb).edit(false))
          ok = false;

        if (!new ExpandSpectrometerList(errors, config, stardb).edit(false))
          ok = false;

        // Second pass of InsertLocalIDs over the entry as it stands after the edits above.
        if (!new InsertLocalIDs(errors, config, stardb).edit(false))
          ok = false;

        if (!new InsertEntryID(errors, config, stardb).edit(false))
          ok = false;

        if (!new UpdateRelatedTags(errors, config, stardb).edit(false))
          ok = false;

        if (!new InsertDataSetCount(errors, config, stardb).edit(false))
          ok = false;

        // AddRowIndexes is the last edit before the entry is unparsed.
        if (!new AddRowIndexes(errors, config, stardb).edit(false))
          ok = false;

        if (logOut != null)
        {
          logOut.println("Edited: " + (System.currentTimeMillis() - lap));
          lap = System.currentTimeMillis();
        }
        OutputStream outStream = null;
        // No -o option or a dash writes to System.out; any other value creates or overwrites that
        // file.
        if (output == null || output.equals("-"))
            outStream = System.out;
        else
            outStream = new FileOutputStream(output);

        // Both flags are set before createDataNode so that the tree it builds has sorted tags and
        // reindexed loops.
        stardb.setSortTags(true);
        stardb.setReindexLoops(true);
        BlockNode entryData = UnparseToStarlib.createDataNode(stardb, true);
        // The connection is closed once the BlockNode tree is built; the unparser writes from that
        // tree.
        stardb.disconnect();
        StarUnparser unparser;
        unparser = new StarUnparser( outStream );
        unparser.writeOut( entryData, 0 );
        // Only a file stream opened here is closed; System.out is left open.
        if (outStream != System.out)
            outStream.close();
        if (logOut != null)
        {
          logOut.println("Unparse finished: " +
                         (System.currentTimeMillis() - lap));
          lap = System.currentTimeMillis();
        }
    }
    stardb.disconnect();

    if (logOut != null)
      logOut.println("Total time: " + (System.currentTimeMillis() - start_time));
  }
  catch (Exception e)
  {
    System.err.println(e);
    e.printStackTrace();
    if (logOut != null)
    {
      logOut.println(e);
      e.printStackTrace(logOut);
    }
    ok = false;
  }
  finally
  {
    // Runs on normal completion, on the early returns for missing script properties, and after an
    // exception, so the disconnect, error printing and exit code apply on every path past option
    // parsing.
    if (stardb != null)
      stardb.disconnect();

    if (logOut != null)
      logOut.println("DB closed: " + (System.currentTimeMillis() - lap));

    // Collected errors go to the log when one was opened and otherwise to System.out; an empty
    // list prints nothing.
    if (errors != null)
    {
      if ( (errors != null) && (errors.size() > 0))
      {
        if (logOut != null)
          errors.printErrors(logOut);
        else
          errors.printErrors(System.out);
      }
    }
    if (logOut != null)
    {
      logOut.flush();
      logOut.close();
    }
    // Any missing SQL script property, failed edit, failed load or caught exception gives exit
    // status 1.
    if (!ok)
      System.exit(1);
  }
}
}
