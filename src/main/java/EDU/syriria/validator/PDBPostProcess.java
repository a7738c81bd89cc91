package EDU.syriria.validator;

import EDU.syriria.stardb.AddDataTags;
import EDU.syriria.stardb.AddDictionaryInfo;
import EDU.syriria.stardb.LoadMetadata;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.UnparseToStarlib;
import EDU.syriria.stardb.sdbException;
import EDU.syriria.starlibj.BlockNode;
import EDU.syriria.starlibj.StarUnparser;
import EDU.syriria.validator.functions.AddRowIndexes;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Perform post-processing of the PDBx-derived
 * STAR 3 entries.
 * <p>
 * I/O:
 * <ol>
 * <li>read a dictionary in SQL form
 * <li>read an STR file
 * <li>read and original PDBx file (optionally)
 * <li>unparse to a STR file
 * </ol>
 */
public class PDBPostProcess
{
  /** Set when debugging is on */
  private static final boolean DEBUG = false;

  /**
   * Print help message
   */
  public static void usage()
  {
    // Only -d, -r and -i are required; main exits with code 2, 3 or 4 when one is missing, and -h
    // or any unknown option exits with code 1.
    System.out.print("Usage: java EDU.syriria.validator.PDBPostProcess ");
    System.out.print("<-d FILE> ");
    System.out.println("<-r FILE> <-i FILE> [-c FILE] [-p FILE] [-o FILE] [-l FILE] [-h]");
    System.out.println(" -d FILE: dictionary FILE");
    System.out.println(" -r FILE: reference data FILE");
    System.out.println(" -i FILE: input FILE");
    System.out.print(" -p FILE: original PDBX FILE. If omitted, do not extract"); 
    System.out.println("          additional information from PDBX");
    System.out.print(" -c FILE: config FILE, default: ~/");
    System.out.println("validator.properties");
    System.out.println(" -o FILE: output FILE, use dash for stdout");
    System.out.println(" -l FILE: log FILE, use dash for stdout");
    System.out.println(" -h: print this message and exit");
  }
  
  /**
   * Property holding the path to the SQL file which creates the dictionary schema
   */
  public static final String DICT_SCHEMA = "Dictionary.schema";
  
  /**
   * Property holding the path to the SQL file which defines dictionary constraints
   */
  public static final String DICT_CONSTR = "Dictionary.constraints";
  
  /**
   * Property holding the path to the SQL file which creates the refdb schema
   */
  public static final String REFDB_SCHEMA = "Refdata.schema";
  
  /**
   * Property holding the path to the SQL file which creates the refdb constraints
   */
  public static final String REFDB_CONSTR = "Refdata.constraints";

  /**
   * Load the dictionary and the reference data into the database. Read
   * the SQL file paths from the &ldquo;Dictionary.schema&rdquo;,
   * &ldquo;Dictionary.constraints&rdquo;, &ldquo;Refdata.schema&rdquo;
   * and &ldquo;Refdata.constraints&rdquo; properties. If anything goes
   * wrong, report the problem and return false. Otherwise, return true.
   * @param s an open database connection
   * @param dictFile path to the dictionary
   * @param refdataFile path to the reference data
   * @param errs where to report errors
   * @param log where to report errors (null for none)
   * @return false if an error was encountered, true otherwise
   */
  private static boolean loadDictionary(Stardb s,
                                        String dictFile,
                                        String refdataFile,
                                        ErrorList errs,
                                        PrintStream log)
  {
    try
    {
      // Order matters: the schema script runs first, then the dictionary rows are loaded, then the
      // constraints script runs. The reference data below repeats the same three steps.
      String sqlFile = s.getProperty(DICT_SCHEMA);
      // A missing property ends loading here without rolling back scripts that already ran; the
      // caller only sees false.
      if (sqlFile == null)
      {
        if (log != null)
        {
          log.println("Error in properties file: no dictionary SQL script. Terminating");
        }

        System.err.println("Error in properties file: no dictionary SQL script");
        return false;
      }

      PrintWriter dlog = null;
      if (log != null)
      {
        dlog = new PrintWriter(log);
      }

      BufferedReader r = new BufferedReader(new FileReader(sqlFile));
      CreateSchema.createSchema(s.getConnection(), r, null, null);
      r.close();

      // Load the dictionary
      r = new BufferedReader(new FileReader(dictFile));
      // This loader stays bound to this connection and is reused below for the reference data.
      StarToDb load = new StarToDb(s.getConnection(), null, null);
      load.load(r);
      r.close();
      
      // Load dictionary constraints
      sqlFile = s.getProperty(DICT_CONSTR);
      if (sqlFile == null)
      {
        if (log != null)
        {
          log.println("Error in properties file: no dictionary SQL (constraints) script. Terminating");
        }

        System.err.println("Error in properties file: no dictionary (constraints) SQL script");
        return false;
      }
      
      r = new BufferedReader(new FileReader(sqlFile));
      CreateSchema.createSchema(s.getConnection(), r, null, null);
      r.close();
      
      // Now the same for refData
      // Read the SQL script to set up the database schema
      sqlFile = s.getProperty(REFDB_SCHEMA);
      if (sqlFile == null)
      {
        if (log != null)
        {
          log.println("Error in properties file: no refdb SQL script. Terminating");
        }

        System.err.println("Error in properties file: no refdb SQL script");
        return false;
      }

      r = new BufferedReader(new FileReader(sqlFile));
      CreateSchema.createSchema(s.getConnection(), r, null, null);
      r.close();

      // Load the reference data
      r = new BufferedReader(new FileReader(refdataFile));
      // This is the same StarToDb instance that loaded the dictionary, fed the reference data file
      // this time.
      load.load(r);
      r.close();
      
      // Load refData constraints
      sqlFile = s.getProperty(REFDB_CONSTR);
      if (sqlFile == null)
      {
        if (log != null)
        {
          log.println("Error in properties file: no refdb SQL (constraints) script. Terminating");
        }

        System.err.println("Error in properties file: no refdb (constraints) SQL script");
        return false;
      }
      
      r = new BufferedReader(new FileReader(sqlFile));
      CreateSchema.createSchema(s.getConnection(), r, null, null);
      r.close();
      
      return true;
    }
    catch(IOException e)
    {
      // Each failure is printed to stderr and, when a log is open, also written to the log.
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
    catch(SQLException e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
  }
  
  /**
   * Load the entry and add the tags not present in
   * the dictionary
   * @param s database connection
   * @param entryFile path to the entry to be loaded
   * @param errs warnings and errors
   * @param log for saving the log
   * @return true if error-free, false otherwise
   */
  private static boolean loadEntry(Stardb s,
                                   String entryFile,
                                   ErrorList errs,
                                   PrintStream log)
  {
    try
    {
      // Load main entry data
      InputStreamReader r =
          new InputStreamReader(new FileInputStream(entryFile),
                                "ISO-8859-15");
      // The file is read as ISO-8859-15, the same encoding used for the PDBx file and for the
      // second read of the entry during unparsing.
      LoadMetadata load = new LoadMetadata(s, errs);
      // The commit happens only after a successful load. Load problems make this method return
      // false; they surface through errs.
      boolean loadingOK = load.load(r, true);
      
      if (loadingOK)
      {
        s.getConnection().commit();
      }
      
      r.close();
      // This runs even when the load reported problems.
      AddDictionaryInfo.addDictionaryInfo(s);

      // Check the version
      if (!AddDictionaryInfo.checkVersion(s, null))
      {
        // A version mismatch is recorded in errs but does not make this method fail.
        Error err = new Error(false, 
                              -1, 
                              -1, 
                              0,
                              "NMR-STAR versions don't match!");
        errs.add(err);
      }

      return loadingOK;
    }
    catch(IOException e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
    catch(SQLException e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
    catch(sdbException e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
  }
  
  /**
   * Unparse the database content into the output file
   * @param s database connection
   * @param entryFile path to the original STR file
   * @param outFile output file, null = stdout
   * @param log log file, null for none
   * @return true if error-free, false otherwise
   */
  private static boolean unparseToStarlib(Stardb s, 
                                          String entryFile,
                                          String outFile,
                                          PrintStream log)
  {
    try
    {
      // Both flags are set before the data node is built from the database.
      s.setSortTags(true);
      s.setReindexLoops(true);
      BlockNode dataNode = UnparseToStarlib.createDataNode(s, true);
      AddDataTags tags = new AddDataTags(dataNode, s);
      // The original entry file is parsed a second time, by AddDataTags, against the node built
      // from the database.
      InputStreamReader r =
          new InputStreamReader(new FileInputStream(entryFile),
                                "ISO-8859-15");
      tags.parse(r);
      r.close();
      
      StarUnparser unp = null;
      // A null outFile or a dash writes to stdout; main passes the -o argument through as given.
      if (outFile == null || outFile.equals("-"))
      {
        unp = new StarUnparser(System.out);
      }
      else
      {
        unp = new StarUnparser(new FileOutputStream(outFile));
      }
      
      unp.writeOut(dataNode, 0);
      return true;
    }
    catch(IOException e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
    catch(SQLException e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
  }
  
  /**
   * Read the struct_conn block of the PDBx file and store it
   * as the new value of _Assembly.Details
   * @param s database connection
   * @param pdbxFile source PDBX file
   * @param log where to log stuff
   * @return true if error-free, false otherwise
   */
  private static boolean readPdbx(Stardb s,
                                  String pdbxFile,
                                  PrintStream log)
  {
    try
    {
      // State variables
      boolean inStructConn = false;
      
      StringBuilder structConn = new StringBuilder();
      BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(pdbxFile),
                                                                  "ISO-8859-15"));
      String line = null;
      while ((line = r.readLine()) != null)
      {
      	// Capture starts at the first line whose trimmed text begins with _struct_conn. and never
      	// switches off again. The loop_ line above that tag is not kept.
      	if ((!inStructConn) &&
            line.trim().matches("^_struct_conn[.].*"))
        {
          inStructConn = true;
        }

        // Don't read more than needed
        if (!inStructConn)
        {
          continue;
        }
        
        // End of the struct_conn block
        if (line.trim().matches("^_struct_conn_.*"))
        {
          break;
        }

        // Lines keep their original, untrimmed text and are joined by newlines.
        structConn.append(line);
        structConn.append('\n');
      }

      r.close();

      // Set dependent tags
      if (structConn.length() > 0)
      {
        Statement tagStatement = s.getQueryStatement();
        ResultSet rs = tagStatement.executeQuery("SELECT v.ID FROM ENTRYVALS v,ENTRYTAGS t WHERE t.NAME='_Assembly.Details' AND v.TAGID=t.ID");
        
        // There'll ALWAYS be at least one row
        if (!rs.next())
        {
          System.err.println("No _Assembly.Details (should never happen)");
          tagStatement.close();
          return false;
        }
        
        // If several _Assembly.Details values exist, only the first returned row is updated.
        String id = rs.getString(1);
        tagStatement.close();
        
        tagStatement = s.getStatement();
        // Single quotes are doubled for the SQL string literal: O'B becomes O''B.
        String data = structConn.toString().replaceAll("'", "''");
        
        tagStatement.executeUpdate("UPDATE ENTRYVALS SET VAL='" + data +
                                   "',DELIMITER=11" +
                                   " WHERE ID=" + id);

        // The commit is explicit only when auto-commit is off; otherwise the update is already
        // committed.
        if (!tagStatement.getConnection().getAutoCommit())
        {
          tagStatement.getConnection().commit();
        }
      }

      return true;
    }
    catch(IOException e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
    catch(SQLException e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
  }
  
  /**
   * Insert additional tables which were not provided in the deposition,
   * if at all possible.
   * @param s database connection
   * @param log log file
   * @return true if no errors, false otherwise
   */
  private static boolean addDataTables(Stardb s,
                                       PrintStream log)
  {
    try
    {
      // This targets the category cell in the same upload loop row as the matched file name.
      PreparedStatement addTag = s.getPreparedStatement("UPDATE ENTRYVALS SET VAL=?,DELIMITER=10" +
                                                        " WHERE LOOPROW=?" +
                                                        " AND" +
                                                        " TAGID=(SELECT ID FROM ENTRYTAGS WHERE NAME='_Upload_data.Data_file_Sf_category')");
      // There is no row condition, so every value of the named tag is updated. A later matching
      // file name overwrites an earlier one.
      PreparedStatement setVal = s.getPreparedStatement("UPDATE ENTRYVALS SET VAL=? " +
                                                        "WHERE TAGID=" +
                                                        "(SELECT ID FROM ENTRYTAGS WHERE NAME=?)");
      Statement st = s.getQueryStatement();
      // Rows are ordered by LOOPROW, so the highest-numbered matching row decides the
      // Data_file_name values set below.
      ResultSet rs = st.executeQuery("SELECT v.VAL," +
      	                             "v.LOOPROW " +
      	                             "FROM ENTRYVALS v,ENTRYTAGS t " +
      	                             "WHERE t.NAME='_Upload_data.Data_file_name' " +
      	                             "AND v.TAGID=t.ID " +
      	                             "ORDER BY v.LOOPROW");
      while (rs.next())
      {
        // Loop through the records. If the file name matches *-cs-*, add a Assigned chemical shifts
        // if the file name mathces *-cc-*, add Coupling constants
        rs.getString(1);
        if (rs.wasNull())
        {
          continue;
        }
        
        // matches() must cover the whole string, hence the .* on both sides, and the test is
        // case-sensitive. Example: bmr-cs-1.txt matches, bmr_cs_1.txt does not.
        if (rs.getString(1).trim().matches(".*-cs-.*"))
        {
          addTag.setString(1, "Assigned chemical shifts");
          addTag.setInt(2, rs.getInt(2));
          addTag.executeUpdate();
          
          // While at it, set _Entry_interview.Assigned_chem_shifts=yes and
          // _Assigned_chem_shift_list.Data_file_name={first column}
          setVal.setString(1, "yes");
          setVal.setString(2, "_Entry_interview.Assigned_chem_shifts");
          setVal.executeUpdate();
          
          setVal.setString(1, rs.getString(1).trim());
          setVal.setString(2, "_Assigned_chem_shift_list.Data_file_name");
          setVal.executeUpdate();
          
          setVal.setString(1, "ask author");
          setVal.setString(2, "_Chem_shift_reference.Proton_shifts_flag");
          setVal.executeUpdate();
        }
        
        // A name with both -cs- and -cc- gets both treatments. Its category cell ends as Coupling
        // constants because this update runs second.
        if (rs.getString(1).trim().matches(".*-cc-.*"))
        {
          addTag.setString(1, "Coupling constants");
          addTag.setInt(2, rs.getInt(2));
          addTag.executeUpdate();
          
          // While at it, set _Entry_interview.Coupling_constants=yes and
          // _Coupling_constant_list.Data_file_name={first column}
          setVal.setString(1, "yes");
          setVal.setString(2, "_Entry_interview.Coupling_constants");
          setVal.executeUpdate();
          
          setVal.setString(1, rs.getString(1).trim());
          setVal.setString(2, "_Coupling_constant_list.Data_file_name");
          setVal.executeUpdate();
        }
      }
      
      rs.close();
      
      if (!addTag.getConnection().getAutoCommit())
      {
        addTag.getConnection().commit();
      }
      
      addTag.close();
      
      if (!setVal.getConnection().getAutoCommit())
      {
        setVal.getConnection().commit();
      }
      
      setVal.close();
      return true;
    }
    catch(SQLException e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      return false;
    }
  }
  
  /**
   * MAIN
   * @param args command-line arguments
   */
  public static void main(String[] args)
  {
    // Log timings are milliseconds per step; stepTime is reset after each report.
    long startTime = System.currentTimeMillis();
    long stepTime = startTime;
    Stardb s = null;
    ErrorList errs = null;
    PrintStream log = null;
    // True while no step has failed so far; false leads to exit code 5 in the finally block.
    boolean ok = true;

    try
    {
      // Parse the command line
      Getopt opts = new Getopt("PDBPostProcess",
                               args,
                               "d:c:i:l:o:p:r:h");
      String dictFileName = null;
      String refDataFileName = null;
      String cfgFileName = null;
      String origEntryFile = null;
      String entryFile = null;
      String outFile = null;
      String logFile = null;
      int c = -1;
      while ((c = opts.getopt()) != -1)
      {
        switch (c)
        {
        case 'd':
          dictFileName = opts.getOptarg();
          break;

        case 'c':
          cfgFileName = opts.getOptarg();
          break;

        case 'r':
          refDataFileName = opts.getOptarg();
          break;
          
        case 'i':
          entryFile = opts.getOptarg();
          break;
          
        case 'l':
          logFile = opts.getOptarg();
          break;
          
        case 'o':
          outFile = opts.getOptarg();
          break;
          
        case 'p':
          origEntryFile = opts.getOptarg();
          break;
          
        // -h has no case of its own and ends up here, printing usage and exiting with 1.
        default:
          usage();
          // System.exit here skips the finally block; nothing has been opened yet.
          System.exit(1);
        }
      }
      
      if (dictFileName == null)
      {
        System.err.println("No dictionary");
        usage();
        System.exit(2);
      }
      
      if (refDataFileName == null)
      {
        System.err.println("No reference data");
        usage();
        System.exit(3);
      }
      
      if (entryFile == null)
      {
        System.err.println("No input file");
        usage();
        System.exit(4);
      }
      
      Config cfg = null;
      // Without -c the Config default is used; the usage text names ~/validator.properties.
      if (cfgFileName == null)
      {
        cfg = new Config();
      }
      else
      {
        cfg = new Config(cfgFileName);
      }
      
      // Create a database and a connection
      s = new Star_DB(cfg.getProperties());
      errs = new ErrorList(true);
      s.connect(false);
      
      if (logFile != null)
      {
        // Open the log; a dash means stderr
        if (logFile.equals("-"))
        {
          log = System.err;
        }
        else
        {
          // The file is opened for appending, so successive runs accumulate in one log.
          log = new PrintStream(new FileOutputStream(logFile, true));
        }
      }

      if (log != null)
      {
        log.println("DB open: " + (System.currentTimeMillis() - stepTime));
        stepTime = System.currentTimeMillis();
      }
      
      // Load dictionary and ref data into the database
      if (!loadDictionary(s, 
                          dictFileName, 
                          refDataFileName, 
                          errs,
                          log))
      {
        // Disconnect without commit
        s.close();
        ok = false;
        // Returning still runs the finally block, which disconnects, prints the collected
        // messages and exits with code 5.
        return;
      }

      if (log != null)
      {
        log.println("Dictionary loaded: " + (System.currentTimeMillis() - stepTime));
        stepTime = System.currentTimeMillis();
      }

      // Load the entry, check version etc
      if (!loadEntry(s,
                     entryFile,
                     errs,
                     log))
      {
        // Disconnect without commit
        s.close();
        ok = false;
        return;
      }

      if (log != null)
      {
        log.println("Entry loaded: " + (System.currentTimeMillis() - stepTime));
        stepTime = System.currentTimeMillis();
      }
      
      // Read the PDBX file to get a new value for _Assembly.Details
      if (origEntryFile != null)
      {
        // A failure here is reported on stderr and the log and clears ok; the steps below still run.
        if (!readPdbx(s, 
               origEntryFile,
               log))
        {
          ok = false;
        }
      }
      
      // Add tables which were not deposited in the file
      addDataTables(s, log);
      
      // Validate and edit with vitall functions
      if (!new TrimAditDeposition(errs, cfg, s).edit(false))
      {
        // Every edit function runs even after an earlier one fails; a failure only clears ok.
        ok = false;
      }
      
      if (!new TrimValues(errs, cfg, s).edit(false))
      {
        ok = false;
      }

      if (!new FixFramecodes(errs, cfg, s).edit(false))
      {
        ok = false;
      }
      
      if (!new MarkFramecodeValues(errs, cfg, s).edit(false))
      {
        ok = false;
      }

      if (!new InsertValues(errs, cfg, s).edit(false))
      {
        ok = false;
      }
      
      if (!new InsertLocalIDs(errs, cfg, s).edit(false))
      {
        ok = false;
      }

      // DELETE the following tables: entity_comp_index, poly_seq_scheme and nonpoly_scheme
      ArrayList<Integer> dropIds = new ArrayList<Integer>();
      // Loop IDs are collected before the tag rows are deleted, because afterwards nothing left in
      // ENTRYTAGS links those loops to the category.
      Statement st = s.getStatement();
      ResultSet rs = st.executeQuery("SELECT DISTINCT LOOPID FROM ENTRYTAGS " +
      		                           "WHERE NAME LIKE '_Entity_comp_index.%'");
      
      while (rs.next())
      {
        dropIds.add(rs.getInt(1));
      }

      st.executeUpdate("DELETE FROM ENTRYTAGS WHERE NAME LIKE '_Entity_comp_index.%'");
      for (int i : dropIds)
      {
        st.executeUpdate("DELETE FROM ENTRYLOOPS WHERE ID=" + i);
      }
      
      dropIds.clear();
      rs = st.executeQuery("SELECT DISTINCT LOOPID FROM ENTRYTAGS " +
      		                 "WHERE NAME LIKE '_PDBX_poly_seq_scheme.%'");
      while (rs.next())
      {
        dropIds.add(rs.getInt(1));
      }

      st.executeUpdate("DELETE FROM ENTRYTAGS WHERE NAME LIKE '_PDBX_poly_seq_scheme.%'");
      for (int i : dropIds)
      {
        st.executeUpdate("DELETE FROM ENTRYLOOPS WHERE ID=" + i);
      }
      
      dropIds.clear();
      rs = st.executeQuery("SELECT DISTINCT LOOPID FROM ENTRYTAGS " +
                           "WHERE NAME LIKE '_PDBX_nonpoly_scheme.%'");
      while (rs.next())
      {
        dropIds.add(rs.getInt(1));
      }

      rs.close();
      st.executeUpdate("DELETE FROM ENTRYTAGS " +
                       "WHERE NAME LIKE '_PDBX_nonpoly_scheme.%'");
      for (int i : dropIds)
      {
        st.executeUpdate("DELETE FROM ENTRYLOOPS WHERE ID=" + i);
      }
      
      dropIds.clear();
      // A commit is needed only when auto-commit is off, as the connection was opened that way or
      // changed since.
      if (!st.getConnection().getAutoCommit())
      {
        st.getConnection().commit();
      }

      st.close();

      if (!new InsertResidueLoop(errs, cfg, s).edit(false))
      {
        ok = false;
      }
      
      if (!new EditResidueLabels(errs, cfg, s).edit(false))
      {
        ok = false;
      }
      
      // This runs a second time so that it sees the tables after the deletions and the residue
      // edits above.
      if (!new InsertLocalIDs(errs, cfg, s).edit(false))
      {
        ok = false;
      }
      
      if (!new InsertEntryID(errs, cfg, s).edit(false))
      {
        ok = false;
      }
      
      if (!new UpdateRelatedTags(errs, cfg, s).edit(false))
      {
        ok = false;
      }

      if (!new InsertDataSetCount(errs, cfg, s).edit(false))
      {
        ok = false;
      }

      if (!new AddRowIndexes(errs, cfg, s).edit(false))
      {
        ok = false;
      }

      if (log != null)
      {
        log.println("Edited: " + (System.currentTimeMillis() - stepTime));
        stepTime = System.currentTimeMillis();
      }

      // Unparse to a STAR file
      if (!unparseToStarlib(s, entryFile, outFile, log))
      {
        ok = false;
      }

      if (log != null)
      {
        log.println("Unparse finished: " + (System.currentTimeMillis() - stepTime));
        stepTime = System.currentTimeMillis();
      }
    }
    catch(Exception e)
    {
      System.err.println(e);
      e.printStackTrace();
      if (log != null)
      {
        log.println(e);
        e.printStackTrace(log);
      }

      // Any unexpected exception ends the pipeline and forces exit code 5.
      ok = false;
    }
    finally
    {
      if (s != null)
      {
        // This runs on every path after the database object exists, including the early returns
        // that already called close().
        s.disconnect();
      }

      if (log != null)
      {
        log.println("DB closed: " + (System.currentTimeMillis() - stepTime));
        log.println("Total time: " + (System.currentTimeMillis() - startTime));
      }

      // Now print/save the messages
      if ((errs != null) && (errs.size() > 0))
      {
        // Collected messages go to the log when one is open, otherwise to stdout.
        if (log != null)
        {
          errs.printErrors(log);
        }
        else
        {
          errs.printErrors(System.out);
        }
      }

      if (log != null)
      {
        // When the log is stderr, this also closes System.err.
        log.flush();
        log.close();
      }
      
      // Exit with an error if needed
      if (!ok)
      {
        // Exit code 5 covers both a failed edit and an exception; on success main simply returns.
        System.exit(5);
      }
    }
  }
}
