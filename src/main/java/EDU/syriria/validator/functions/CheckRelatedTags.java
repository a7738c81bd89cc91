/*
 * Checks that each child-tag value read from a STAR file also appears as a value of its parent tag
 * in the entry database. validate prepares three queries, then runs a SansParser that calls back
 * into this object both as content handler and as error handler, so each data item reaches data.
 * Loop values are first matched against a per-loop cache of parent values that fillCache builds
 * and endLoop empties. Values outside loops, and loop values that match the cache, are then
 * checked against the database directly.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.sansj.ContentHandler;
import EDU.syriria.sansj.DataItemNode;
import EDU.syriria.sansj.ErrorHandler;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SansParser;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.DataValidationFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;
import EDU.syriria.validator.Triple;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
Tag dependencies. Parent and child tags where value in child tag must
have the same value in the parent tag.
*/

public class CheckRelatedTags extends DataValidationFunction implements ErrorHandler,ContentHandler
{
  private static final boolean DEBUG = false;
  public static final int NUMBER = 13;

  /**
   * Holds the latest result of whichever query ran last; data and fillCache both reassign it, and
   * validate closes it once after parsing.
   */
  private ResultSet fRs;
  private PreparedStatement fTagQuery;
  private PreparedStatement fValQuery;
  private PreparedStatement fCacheQuery;
  /**
   * Each entry holds the child tag name, its parent tag name and the parent's non-null entry
   * values; the third element is null when the child has no parent rule or the parent has no
   * values.
   */
  private ArrayList<Triple<String,String,ArrayList<String>>> fLoopCache;

  public CheckRelatedTags(ErrorList list, Config config)
  {
    super(list, config);
    fRs = null;
    fTagQuery = null;
    fValQuery = null;
    fCacheQuery = null;
    fLoopCache = null;
    fNum = NUMBER;
    fName = className(getClass().getName());
    init(NUMBER);
    fLoopCache = new ArrayList<Triple<String,String,
                                      ArrayList<String>>>();
  }

  @Override
  public boolean validate(Connection db, Reader fileStream)
  {
    try
    {
/*
  for a parent tag return the tag name and the tag id (seq)
  need seq to query for the tag value
*/
      fTagQuery = db.prepareStatement(
                  "SELECT r.PRNTSEQ,d.TAGNAME " +
                  "FROM ENTRYTAGS t " +
                  "JOIN TAGRELS r ON r.CHLDSEQ=t.SEQ " +
                  "JOIN TAGS d ON d.SEQ=r.PRNTSEQ " +
                  "WHERE t.NAME=? AND d.LOCALIDFLAG<>'Y'",
                  ResultSet.TYPE_FORWARD_ONLY,
                  ResultSet.CONCUR_READ_ONLY);
      // Given a parent sequence and the child's value, any returned row means the parent has an
      // entry value exactly equal to it.
      fValQuery = db.prepareStatement(
                  "SELECT t.NAME " +
                  "FROM ENTRYTAGS t " +
                  "JOIN ENTRYVALS v ON v.TAGID=t.ID " +
                  "WHERE t.SEQ=? AND v.VAL=?",
                  ResultSet.TYPE_FORWARD_ONLY,
                  ResultSet.CONCUR_READ_ONLY); 

      // Fetches every entry value of one parent tag by sequence; only fillCache uses it.
      fCacheQuery = db.prepareStatement(
                    "SELECT v.VAL " +
                    "FROM ENTRYTAGS t " +
                    "JOIN ENTRYVALS v ON v.TAGID=t.ID " +
                    "WHERE t.SEQ=?",
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
      // All three statements must be prepared before parse, because the data and fillCache
      // callbacks run during parsing and use them.
      STARLexer lexer = new STARLexer(fileStream);
      SansParser parser = new SansParser(lexer, this, this);
      parser.parse();
      if (fRs != null) fRs.close();
      fCacheQuery.close();
      fTagQuery.close();
      fValQuery.close();
      // Empties the cache so that a later call on the same object does not reuse parent values
      // from this file.
      if (fLoopCache != null)
      {
        for (Triple<String,String,ArrayList<String>> cur : fLoopCache)
        {
          if (cur.getThird() != null) cur.getThird().clear();
        }
        fLoopCache.clear();
      }
      return true;
    }
    catch (SQLException e)
    {
      System.err.println(e);
      e.printStackTrace();
      // data catches its own SQL failures, so this handler covers failures outside those
      // callbacks, such as preparing or closing the statements.
      fErrs.add(new Error(Severity.CRIT, NUMBER, -1,
                          -1, "DB exception, check error output"));
      return false;
    }
  }

  public void error(int line, int col, String s)
  {
    fErrs.add(new Error(Severity.CRIT, NUMBER, -1, line, s));
    System.err.printf("Parse error in line %d, col %d: %s\n", line, col, s);
  }

  public boolean warning(int line, int col, String s)
  {
    fErrs.add(new Error(Severity.ERR, NUMBER, -1, line, s));
    System.err.printf("Parse warning in line %d, col %d: %s\n", line, col, s);
    return false;
  }

  /**
   * Runs at each loop end, so the next loop looks its parent values up again instead of reusing
   * this loop's.
   */
  public boolean endLoop(int line)
  {
/*
  cleanup, clean all the arraylists, clear the list itself
*/
    for (Triple<String,String,ArrayList<String>> cur : fLoopCache)
    {
      if (cur.getThird() != null) cur.getThird().clear();
    }
    fLoopCache.clear();
    
    return false;
  }
  
  public boolean startData(int line, String s)
  {
    return false;
  }
  
  public void endData(int line, String s)
  {
  }

  public boolean data(DataItemNode data)
  {
    // Unknown "?" and null "." values have nothing to match against a parent, so they are skipped.
    if (data.getValue().equals("?") || data.getValue().equals("."))
    {
      return false;
    }
    try
    {
/*
  look into the list of saved tag/value pairs, or in the database, if the
  current child tag is in a loop
  As long as the parent tag can be found, then let go.
*/
      if (data.isInLoop())
      {
        boolean found = false;
        int idx;
        // Linear search by child tag name; on a miss, fillCache appends a new entry and returns
        // its index, so idx is always valid afterwards.
        for (idx = 0; idx < fLoopCache.size(); idx++)
        {
          if (fLoopCache.get(idx).getFirst().equals(data.getName()))
          {
            found = true;
            break;
          }
        }
        if (!found)
        {
          idx = fillCache(data.getName());
        }
// there are no rules for this tag...
        found = false;
        // When the child has no parent rule or the parent has no values, the item is accepted here
        // without reaching the database check.
        if (fLoopCache.get(idx).getThird() == null) return false;
        
        for (String val : fLoopCache.get(idx).getThird())
        {
          if (val.equals(data.getValue()))
          {
            found = true;
            break;
          }
        }
        // A value missing from the cached parent list is reported with code 2 and returns early,
        // so it is not reported again as code 3 below.
        if (!found)
        {
          fErrs.add(new Error(Severity.ERR, NUMBER, 2,
                              data.getValueLine(),
      "Cannot find parent tag %s with value %s (%s)",
                              fLoopCache.get(idx).getSecond(), data.getValue(),
                              data.getName()));
          return false;
        }
      }
/*
  ok, either not in a loop or found a parent tag when reading tag/value
  list for the child tag.
  Have to check now the db if can find the parent tag
  fetch the name of the parent tag whenever a parent is found
*/
      fTagQuery.setString(1, data.getName());
      // Only the first parent row is used; a child with several parents is checked against just
      // one of them.
      fRs = fTagQuery.executeQuery();
      if (fRs.next())
      {
        String parTagName = fRs.getString(2);
        fValQuery.setInt(1, fRs.getInt(1));
        fValQuery.setString(2, data.getValue());
        fRs = fValQuery.executeQuery();
        // No parent entry value equals the child's value, so code 3 is reported at the value's
        // line.
        if (!fRs.next())
        {
          fErrs.add(new Error(Severity.ERR, NUMBER, 3,
                              data.getValueLine(),
      "Cannot find parent tag %s with value %s (%s)",
                              parTagName, data.getValue(),
                              data.getName()));
        }
      }
    }
    catch (SQLException e)
    {
      // A failed query is reported with code 1 at the tag's line; this is the only path in data
      // that returns true.
      fErrs.add(new Error(Severity.ERR, NUMBER, 1,
                               data.getTagLine(),
                               "Cannot fetch parent tag value"));
      System.err.println(e);
      e.printStackTrace();
      return true;
    }
    
    return false;
  }

  /**
   * Looks up the child's parent with fTagQuery, then loads all of the parent's values, and appends
   * the result to fLoopCache. For example, with two entries already cached, the new entry goes in
   * at index 2 and 2 is returned.
   */
  private int fillCache(String tagName)
    throws SQLException
  {
    Triple<String,String,ArrayList<String>> entry = new
    Triple<String,String,ArrayList<String>>();
    entry.setFirst(tagName);
    int tagSeq = -1;
    fTagQuery.setString(1, tagName);
    fRs = fTagQuery.executeQuery();
    // If no parent row is found, tagSeq stays -1, so the value query is skipped and both the
    // parent name and the value list stay null.
    if (fRs.next())
    {
      tagSeq = fRs.getInt(1);
      entry.setSecond(fRs.getString(2));
    }
    else
    {
      entry.setSecond(null);
      entry.setThird(null);
    }
    if (tagSeq >= 0)
    {
      ArrayList<String> list = new ArrayList<String>();
      fCacheQuery.setInt(1, tagSeq);
      fRs = fCacheQuery.executeQuery();
      while (fRs.next())
      {
        fRs.getString(1);
        if (!fRs.wasNull()) list.add(fRs.getString(1));
      }
      // An empty list is stored as null so that data treats it the same as having no rule.
      if (list.size() > 0)
      {
        entry.setThird(list);
      }
      else
      {
        entry.setThird(null);
      }
    }
    int idx = fLoopCache.size();
    fLoopCache.add(idx, entry);
    return idx;
  }
  
  public boolean startSaveFrame(int line, String s){ return false; }
  public boolean endSaveFrame(int line, String s) { return false; }  

  public boolean comment(int line, String s){return false;}

  public boolean startLoop(int line){ return false; }
  
  public static void usage()
  {
    System.err.print("Usage: java EDU.syriria.validator.functions.CheckRelatedTags ");
    System.err.println("[-c FILE] [-i FILE] [-h]");
    System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
    System.err.println("  -i FILE: input file name (default: stdin)");
    System.err.println("  -h: print this message");
  }

  public static void main(String[] args)
  {
    try
    {
      // In "c:i:h", -c and -i take an argument; -h and any unknown option fall through to default,
      // which prints usage and exits.
      Getopt gopt = new Getopt("CheckRelatedTags", args, "c:i:h");
      int curOpt;
      String configFile = null, fileName = null;
      while ((curOpt = gopt.getopt()) != -1)
      {
        switch (curOpt)
        {
          case 'c':
            configFile = gopt.getOptarg();
            break;
          case 'i':
            fileName = gopt.getOptarg();
            break;
          default:
            usage();
            return;
        }
      }
      Config conf;
      if (configFile == null)
      {
        conf = new Config();
      }
      else
      {
        conf = new Config(configFile);
      }
      ErrorList list = new ErrorList();
      Reader stream;
      // Without -i, the STAR text is read from standard input.
      if (fileName == null)
      {
        stream = new BufferedReader(new InputStreamReader(System.in));
      }
      else
      {
        stream = new BufferedReader(new FileReader(fileName));
      }
      // The timings printed to standard error are milliseconds since this point and do not include
      // reading the configuration.
      long start = System.currentTimeMillis();
      Stardb db = new Star_DB(conf.getProperties());
      db.connect(true);
      System.err.println("DB open: " + (System.currentTimeMillis() - start));
      CheckRelatedTags rels = new CheckRelatedTags(list, conf);
      rels.validate(db.getConnection(), stream);
      System.err.println("Validated: " + (System.currentTimeMillis() - start));
      db.disconnect();
      stream.close();
      // Errors are sorted and printed to standard output only when there are any.
      if (list.size() > 0)
      {
        list.sort();
        list.printErrors(System.out);
      }
      System.err.println("Elapsed: " + (System.currentTimeMillis() - start));
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }
}
