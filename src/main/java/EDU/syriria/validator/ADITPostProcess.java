/*
 * Command-line tool that creates database tables, loads a dictionary file and a reference data
 * file into them, loads one NMR-STAR entry, runs a fixed chain of editing functions over the
 * stored entry, and writes the result back out as STAR text. main does all of this through one
 * Stardb connection: SQL scripts named in the properties go through CreateSchema, data files
 * through StarToDb, the entry through LoadEntry, and each EditingFunction gets the same ErrorList,
 * Config and Stardb. Collected errors are printed at the end, and with -l each phase's elapsed
 * milliseconds are logged.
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
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class ADITPostProcess
{
   private static final boolean DEBUG = false;
   /**
    * Property keys whose values name the SQL scripts passed to CreateSchema. For both the
    * dictionary and the reference data, the schema script runs before its file is loaded and the
    * constraints script runs after it.
    */
   public static final String DICT_SCHEMA =
      "Dictionary.schema";
   public static final String DICT_CONSTR =
      "Dictionary.constraints";
   public static final String REFDB_SCHEMA =
      "Refdata.schema";
   public static final String REFDB_CONSTR =
      "Refdata.constraints";

   /**
    * Prints the option summary to standard output. main calls it for -h, for any unrecognised
    * option, and when -d or -r is missing.
    */
   public static void usage ()
   {
      System.out.print(
         "Usage: java EDU.syriria.validator.ADITPostProcess <-d FILE> ");
      System.out.println(
         "<-r FILE> [-c FILE] [-i FILE] [-o FILE] [-l FILE] [-h]");
      System.out.println(" -d FILE: dictionary FILE");
      System.out.println(" -r FILE: reference data FILE");
      System.out.print(" -c FILE: config FILE, default: ~/");
      System.out.println("validator.properties");
      System.out.println(" -i FILE: input FILE, default: stdin");
      System.out.println(" -o FILE: output FILE, use dash for stdout");
      System.out.println(" -l FILE: log FILE, use dash for stdout");
      System.out.println(" -h: print this message and exit");
   }

   /**
    * Runs the phases in a fixed order: options, config and connection, dictionary, reference data,
    * entry load, dictionary info, editing, unparse. Each phase uses tables or data left by the
    * ones before it.
    */
   public static void main(String[] args)
   {
      Getopt g = null;
      int opt;
      Config cf = null;
      PrintStream log = null;
      String conffile = null;
      String logfile = null;
      String outfile = null;
      String infile = null;
      String dictfile = null;
      String reffile = null;
      ErrorList errs = null;
      Stardb star = null;
      BufferedReader din = null;
      StarToDb dl = null;
      Connection conn = null;
      OutputStream out = null;
      StarUnparser unp = null;
      BlockNode data = null;
      String script = null;
      ResultSet rs = null;
      Statement stat = null;
      Reader in = null;
      boolean rc = true;
      // now is reset after each logged phase, so each log line shows that phase's own time in
      // milliseconds. total keeps the start time for the final "Total time" line.
      long now = System.currentTimeMillis();
      long total = now;
      ArrayList list = null;
      // A break out of this block still runs the finally clause, with rc unchanged; a missing SQL
      // script property, a failed load, a failed editing step or an exception sets rc to false and
      // gives exit status 1.
      errors: {
         try {
            // In the option string, a letter followed by a colon takes an argument and h takes
            // none. An unknown option reaches the default branch and ends like -h.
            g = new Getopt("ADITPostProcess", args, "d:c:i:l:o:r:h");
            while ((opt = g.getopt()) != -1)
               switch (opt)
               {
               case 'd':
                  dictfile = g.getOptarg();
                  break;

               case 'c':
                  conffile = g.getOptarg();
                  break;

               case 'i':
                  infile = g.getOptarg();
                  break;

               case 'l':
                  logfile = g.getOptarg();
                  break;

               case 'o':
                  outfile = g.getOptarg();
                  break;

               case 'r':
                  reffile = g.getOptarg();
                  break;

               case 'h':
               default:
                  usage();
                  break errors;
               }
            if (dictfile == null)
            {
               System.err.println("No dictionary");
               usage();
               break errors;
            }
            if (reffile == null)
            {
               System.err.println("No reference data");
               usage();
               break errors;
            }
            // Without -c the no-argument Config is used; usage names ~/validator.properties as the
            // default.
            if (conffile == null)
               cf = new Config();
            else
               cf = new Config(conffile);
            star = new Star_DB(cf.getProperties());
            errs = new ErrorList(true);
            star.connect(false);
            conn = star.getConnection();
            // A log name of "-" sends the log to System.err. Any other name is opened for
            // appending, so repeated runs add to the same file. Without -l, log stays null and
            // every log write below is guarded.
            if (logfile != null)
            {
               if (logfile.equals("-"))
                  log = System.err;
               else
                  log = new PrintStream(new FileOutputStream(logfile, true));
            }
            if (log != null)
            {
               log.println("DB open: " + (System.currentTimeMillis() - now));
               now = System.currentTimeMillis();
            }

            // All four scripts are required. A missing one stops the run before any later data is
            // loaded.
            script = star.getProperty(DICT_SCHEMA);
            if (script == null)
            {
               if (log != null)
                  log.println("Error in properties file: no dictionary SQL "
                     + "script. Terminating");
               System.err.println("Error in properties file: "
                  + "no dictionary SQL script");
               rc = false;
               break errors;
            }
            // The dictionary tables are created first, then the dictionary file is loaded into
            // them, and only then is the constraints script run.
            CreateSchema.createSchema(conn, script, null, null);
            din = new BufferedReader(new FileReader(dictfile));
            dl = new StarToDb(conn, null, errs);
            dl.load(din);
            // din and dl are closed and nulled so the same variables can be reused for the
            // reference data file below.
            din.close();
            din = null;
            dl = null;

            script = star.getProperty(DICT_CONSTR);
            if (script == null)
            {
               if (log != null)
                  log.println("Error in properties file: no dictionary SQL "
                     + "(constraints) script. Terminating");
               System.err.println("Error in properties file: "
                  + "no dictionary (constraints) SQL script");
               rc = false;
               break errors;
            }
            CreateSchema.createSchema(conn, script, null, null);

            if (log != null)
            {
               log.println("Dictionary loaded: "
                  + (System.currentTimeMillis() - now));
               now = System.currentTimeMillis();
            }

            script = star.getProperty(REFDB_SCHEMA);
            if (script == null)
            {
               if (log != null)
                  log.println("Error in properties file: no refdb SQL "
                     + "script. Terminating");
               System.err.println("Error in properties file: "
                  + "no refdb SQL script");
               rc = false;
               break errors;
            }
            CreateSchema.createSchema(conn, script, null, null);
            din = new BufferedReader(new FileReader(reffile));
            dl = new StarToDb(conn, null, errs);
            dl.load(din);
            din.close();
            din = null;
            dl = null;

            script = star.getProperty(REFDB_CONSTR);
            if (script == null)
            {
               if (log != null)
                  log.println("Error in properties file: no refdb SQL "
                     + "(constraints) script. Terminating");
               System.err.println("Error in properties file: "
                  + "no refdb (constraints) SQL script");
               rc = false;
               break errors;
            }
            CreateSchema.createSchema(conn, script, null, null);

            // The entry is decoded as ISO-8859-15, both from standard input and from a file.
            if (infile == null)
               in = new InputStreamReader(System.in, "ISO-8859-15");
            else
               in = new InputStreamReader(new FileInputStream(infile),
                  "ISO-8859-15");
            LoadEntry ldr = new LoadEntry(star, errs);
            // The load result becomes rc. If it is false, dictionary info, editing and output are
            // all skipped, but the connection is still closed, errors are printed and the exit
            // status is 1.
            rc = ldr.load(in, true);

            if (rc)
            {
               // The loaded entry is committed before dictionary information is added and editing
               // begins.
               star.getConnection().commit();
               if (log != null)
               {
                  log.println("Entry loaded: "
                     + (System.currentTimeMillis() - now));
                  now = System.currentTimeMillis();
               }
               AddDictionaryInfo.addDictionaryInfo(star);
               // A version mismatch is only added to errs. It does not change rc, so it shows in
               // the printed errors without affecting the exit status.
               if (! AddDictionaryInfo.checkVersion(star, null))
                  errs.add(new Error(false, -1, -1, 0,
                     "NMR-STAR versions don't match!"));
               if (log != null)
               {
                  log.println("Added dictionary overrides: "
                     + (System.currentTimeMillis() - now));
                  now = System.currentTimeMillis();
               }

               // Every editing function is called with edit(false). A false result clears rc, but
               // the later functions still run, so one failure anywhere gives exit status 1
               // without stopping the chain.
               EditingFunction fn =
                  new InsertShiftReference(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               fn = new TrimAditDeposition(errs, cf, star);
               if (! fn.edit(false)) rc = false;


               fn = new TrimValues(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               fn = new FixFramecodes(errs, cf, star);
               if (! fn.edit(false)) rc = false;
               fn = new MarkFramecodeValues(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               fn = new InsertValues(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               fn = new InsertLocalIDs(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               // drop the entity component index loops before the residue loop is rebuilt
               list = new ArrayList();
               stat = star.getStatement();
               // The loop IDs are collected before the DELETE on ENTRYTAGS, because afterwards no
               // tag rows would be left to find them by. Each collected ID then removes its row
               // from ENTRYLOOPS.
               rs = stat.executeQuery("SELECT DISTINCT LOOPID FROM " +
                  "ENTRYTAGS WHERE NAME LIKE '_Entity_comp_index.%'");
               while (rs.next())
                  list.add(new Integer(rs.getInt(1)));
               rs.close();
               stat.executeUpdate("DELETE FROM ENTRYTAGS WHERE NAME "
                  + "LIKE '_Entity_comp_index.%'");
               for (int i = 0; i < list.size(); ++i)
                  stat.executeUpdate("DELETE FROM ENTRYLOOPS WHERE ID="
                     + ((Integer) list.get(i)).toString());
               // The commit is only needed when autocommit is off. With autocommit on, each
               // executeUpdate is already committed.
               if (! stat.getConnection().getAutoCommit())
                  stat.getConnection().commit();
               stat.close();
               fn = new InsertResidueLoop(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               fn = new EditResidueLabels(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               // InsertLocalIDs runs a second time, now after InsertResidueLoop and
               // EditResidueLabels have changed the entry's tables.
               fn = new InsertLocalIDs(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               fn = new InsertEntryID(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               fn = new UpdateRelatedTags(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               fn = new InsertDataSetCount(errs, cf, star);
               if (! fn.edit(false)) rc = false;

               // AddRowIndexes runs last, after every other edit.
               fn = new AddRowIndexes(errs, cf, star);
               if (! fn.edit(false)) rc = false;
               fn = null;

               if (log != null)
               {
                  log.println("Edited: "
                     + (System.currentTimeMillis() - now));
                  now = System.currentTimeMillis();
               }

               // With no -o, or with "-", output goes to System.out; otherwise the named file is
               // created or overwritten.
               if (outfile == null || outfile.equals("-"))
                  out = System.out;
               else
                  out = new FileOutputStream(outfile);
               // Both flags must be set before createDataNode, which builds the whole STAR tree
               // from the database. The connection is closed before the tree is written out.
               star.setSortTags(true);
               star.setReindexLoops(true);
               data = UnparseToStarlib.createDataNode(star, true);
               star.disconnect();
               unp = new StarUnparser(out);
               unp.writeOut(data, 0);
               // System.out is left open so the process can still write to standard output
               // afterwards.
               if (out != System.out) out.close();
               if (log != null)
               {
                  log.println("Unparse finished: "
                     + (System.currentTimeMillis() - now));
                  now = System.currentTimeMillis();
               }

            }
            // Reached whether or not the entry loaded, so the connection is closed on both paths
            // before the total time is logged.
            star.disconnect();
            if (log != null)
               log.println("Total time: " 
                  + (System.currentTimeMillis() - total));
         }
         catch (Exception e)
         {
            // Any exception from the steps above, including SQL and I/O errors, is printed with
            // its stack trace to standard error and, when logging, to the log too. rc is then
            // cleared.
            System.err.println(e);
            e.printStackTrace();
            if (log != null)
            {
               log.println(e);
               e.printStackTrace(log);
            }
            rc = false;
         }
         finally
         {
            // Runs on every path, including the breaks out of the labelled block. disconnect is
            // called here even when it has already run above.
            if (star != null) star.disconnect();
            if (log != null)
               log.println("DB closed: "
                  + (System.currentTimeMillis() - now));
            // Collected errors are printed even when rc is true, for example a version mismatch.
            // They go to the log when there is one, otherwise to standard output.
            if (errs != null && errs.size() > 0)
            {
               if (log != null)
                  errs.printErrors(log);
               else
                  errs.printErrors(System.out);
            }
            if (log != null)
            {
               // The log is flushed and closed before the possible System.exit below, so buffered
               // lines reach the file. When the log is System.err, this closes standard error as
               // well.
               log.flush();
               log.close();
            }
            // Only a false rc gives exit status 1. Otherwise main simply returns.
            if (rc == false) System.exit(1);
         }
      }
   }
}
