package EDU.syriria.stardb;

import EDU.syriria.nmrstar.utils.QuoteString;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
*
*  Recreates STAR file from entry in the DB.
*
**/

public class Unparse {


  //_______________________________________________________________
  // package constants

  public static final int TABWIDTH = 4;

  //_______________________________________________________________
  // instance members

  private ErrorList fErrs = null;

  private LoopTable fLoopTable = null;
  private Stardb fStar = null;

  /**
   * Holds the ids of loops already printed during the current unparse, so a loop is printed once.
   */
  private List<Integer> fLoops = null;

  private PreparedStatement fTagStat = null;
  private PreparedStatement fTagSortStat = null;
  private PreparedStatement fTagUnsStat = null;
  private PreparedStatement fValStat = null;
  private PreparedStatement fCommentStat = null;
  private PreparedStatement fSfStat = null;
  private PreparedStatement fTagLenStat = null;

  /**
   * This scratch buffer is shared by unparse and printValue, and each use resets its length first.
   */
  private StringBuffer fBuf = null;

  private int fVerbose = 0;

  //_______________________________________________________________
  // constructor

  public Unparse (Stardb star) throws SQLException {
    fStar = star;
    fLoopTable = new LoopTable (star);
    fLoops = new ArrayList<> ();
    fBuf = new StringBuffer ();
    init ();
  }

  public Unparse (Stardb star, ErrorList errs) throws SQLException {
    fStar = star;
    fErrs = errs;
    fLoopTable = new LoopTable (star, errs);
    fLoops = new ArrayList<> ();
    fBuf = new StringBuffer ();
    init ();
  }


  /**
   * Star and error list are taken from the loop table, so both objects report into one list.
   */
  public Unparse (LoopTable loop) throws SQLException {
    fLoopTable = loop;
    fStar = loop.getStar ();
    fErrs = loop.getErrs ();
    fLoops = new ArrayList<> ();
    fBuf = new StringBuffer ();
    init ();
  }


  //_______________________________________________________________
  // 

  public void init () throws SQLException {
    fTagStat = fStar.getPreparedStatement ("SELECT NAME FROM ENTRYTAGS WHERE LOOPID IS NULL AND SFID = ?");
    fTagSortStat = fStar.getPreparedStatement ("SELECT ID, LOOPID, NAME, PRECOMMENT FROM ENTRYTAGS WHERE SFID = ? ORDER BY SEQ");
    fTagUnsStat = fStar.getPreparedStatement ("SELECT ID, LOOPID, NAME, PRECOMMENT FROM ENTRYTAGS WHERE SFID = ? ORDER BY LINE");
    fValStat = fStar.getPreparedStatement ("SELECT VAL, DELIMITER, PRECOMMENT FROM ENTRYVALS WHERE TAGID = ?");

  }

  @Override
  public void finalize () {
    try {
      fTagStat.close ();
      fTagSortStat.close ();
      fTagUnsStat.close ();
      fValStat.close ();
      fCommentStat.close ();
      fLoops.clear ();
    } catch (Exception e) {
      System.err.println ("DB exception while trying to close statements");
      System.err.println (e.getLocalizedMessage ());
      e.printStackTrace ();
    }
  }


  //_______________________________________________________________
  // getters/setters

  public int getVerbose () {
    return fVerbose;
  }

  public void setVerbose (int verbose) {
    fVerbose = verbose;
  }

  //_______________________________________________________________
  // start here public functions

  public void print (PrintWriter out) throws SQLException, sdbException {
    // With the option set, comments are added to the DB first, so the unparse below reads them
    // back.
    if (fStar.getAddComments ()) {
      AddComments ac = new AddComments (fStar);
      ac.addComments (false);
    }

    unparse (out);
  }


  public void unparse (PrintWriter out) throws SQLException, sdbException {
    // Clearing the list lets a second unparse call print loops that an earlier call already
    // printed.
    fLoops.clear ();
    Statement query = fStar.getQueryStatement ();
    ResultSet rs = null;

    if (fVerbose > 2)
      System.err.println ("Line 285");
    
    rs = query.executeQuery ("SELECT NAME,PRECOMMENT FROM ENTRYINFO");

    if (fVerbose > 2)
      System.err.println ("Line 287");

    // An empty ENTRYINFO aborts the unparse. Only the first row is used.
    if (!rs.next ())
      throw new sdbException ("Nothing to unparse");

    // precomment, entry id
    rs.getString (2);
    if (!rs.wasNull ())
      out.println (rs.getString (2));
    out.print ("data_");
    out.println (rs.getString (1));
    out.println ();

    // name, precomment, id
    fBuf.setLength (0);
    fBuf.append ("SELECT NAME,PRECOMMENT,ID,SEQ,LINE FROM ENTRYSFS");
    // With sorting on, frames go by dictionary SEQ with LINE breaking ties. Otherwise they keep
    // file order.
    if (fStar.getSortTags ())
      fBuf.append (" ORDER BY SEQ,LINE");
    else
      fBuf.append (" ORDER BY LINE");
    rs = query.executeQuery (fBuf.toString ());
    while (rs.next ()) {
      rs.getString (2);
      if (!rs.wasNull ()) {
        out.println (rs.getString (2));
        out.println ();
      }
      printSaveFrame (out, rs.getString (1), rs.getInt (3));
    }
    out.flush ();
    rs.close ();
    query.close ();
    // Closed here and prepared anew by the next run: HSQLDB hands a new prepare of the same SQL
    // the statement an open one had recompiled after LoopTable's DROP/CREATE, and that one then
    // fails with "statement is invalid".
    for (PreparedStatement stat : new PreparedStatement[] {fTagLenStat, fSfStat, fCommentStat})
      if (stat != null)
        stat.close ();
  }  


  public void printSaveFrame (PrintWriter out, String name, int id) throws SQLException, sdbException {
    long now = 0;
    if (fVerbose > 1)
      now = System.currentTimeMillis ();
    ResultSet rs = null;
    out.print ("save_");
    out.println (name);
    int loopid = -1;
    int tagid = -1;

    // first see how much space we will need for values:
    // the value column is the length of the longest SF tag PLUS 4
    int valoffset = 0;
    if (fTagLenStat == null || fTagLenStat.isClosed ()) 
      fTagLenStat = fStar.getPreparedStatement ("SELECT MAX(LENGTH(NAME)) FROM ENTRYTAGS WHERE LOOPID IS NULL AND SFID=?");
    fTagLenStat.setInt (1, id);
    rs = fTagLenStat.executeQuery ();
    if (rs.next ()) {
      int length = rs.getInt (1);
      if (length > valoffset)
        valoffset = length;
    }
    valoffset += TABWIDTH;

    // loopid, name, precomment, id
    if (fSfStat == null || fSfStat.isClosed ())
      fSfStat = fStar.getPreparedStatement ("SELECT ID,LOOPID,NAME,PRECOMMENT,SEQ,LINE FROM ENTRYTAGS WHERE SFID=? ORDER BY " + (fStar.getSortTags () ? "SEQ,LINE" : "LINE"));
    fSfStat.setInt (1, id);
    rs = fSfStat.executeQuery ();
    while (rs.next ()) {
      // need id, loopid:
      loopid = rs.getInt (2);
      // A NULL LOOPID marks a free tag. Every tag of a loop calls printLoop, but only the first
      // call prints.
      if (rs.wasNull ()) {
        // need precomment:
        rs.getString (4);
        if (!rs.wasNull ()) {
          out.println (rs.getString (4));
          out.println ();
        }
        // need name
        for (int i = 0; i < TABWIDTH; ++i)
          out.print (" ");
        out.print (rs.getString (3));

        // now indent this to value column
        for (int i = rs.getString (3).length (); i < valoffset; ++i) {
          out.print (' ');
        }

        printValue (out, rs.getInt (1));
        out.println ();
      } else 
        printLoop (out, loopid);
    } // while
    out.println ("save_");
    out.println ();
    rs.close ();
    if (fVerbose > 1) {
      System.err.print (name);
      System.err.print (':');
      System.err.println (System.currentTimeMillis () - now);
    }
  }


  /**
  Get loop from DB and print it out.
  Saves loop ids printed, detects multiple parent saveframes:
  if loop ID is already in list of printed loop ids, it just returns
  without printing ANYTHING.
  **/

  public void printLoop (PrintWriter out, int id) throws SQLException, sdbException {
    long now = 0;
    if (fVerbose > 1)
      now = System.currentTimeMillis ();

    // check that this loop ID is not already in the slist
    // of loop ID's that are processed and exit if it is
    for (int i = 0; i < fLoops.size (); ++i)
      if (fLoops.get (i) == id)
        return;	// loop already exists
    // mark that this loop ID is already processed
    fLoops.add (id);

    if (fVerbose > 1) {
      System.err.print ("Loop ");
      System.err.println (id);
    }

    // create the line structure from the DB
    fLoopTable.setLoopId (id);
    if (!fLoopTable.load ())
      throw new sdbException ("Cannot load loop into temp. table");
    if (fVerbose > 1) {
      System.err.print (" table loaded : ");
      System.err.print (System.currentTimeMillis () - now);
      now = System.currentTimeMillis ();
    }

    // print the data
    fLoopTable.print (out);
    if (fVerbose > 1) {
      System.err.print (" printed : ");
      System.err.println (System.currentTimeMillis () - now);
    }

    // after all printing is finished
    out.flush ();
  }


  public void printValue (PrintWriter out, int id) throws SQLException, sdbException {
    // lots to do here: print comment
    // get id and set value and qualifier (delimiter)
    // print value with leading '$' if qualifier is CHAR2
    // print value, surrounded by ""s if necessary, if qualifier is CHAR1, otherwise,
    // use a ";" delimited blob

    // don't trim value--must preserve some ";\n    <whitespace>" possibilities!
    if (fCommentStat == null || fCommentStat.isClosed ())
      fCommentStat = fStar.getPreparedStatement ("SELECT VAL,DELIMITER,PRECOMMENT FROM ENTRYVALS WHERE TAGID=?");
    fCommentStat.setInt (1, id);
    if (fVerbose > 2)
      System.err.println (fCommentStat);
    ResultSet rs = fCommentStat.executeQuery ();
    // A free tag without a value records an error and throws, which aborts the whole unparse.
    if (!rs.next ()) {
      if (fErrs != null)
        fErrs.add (new EDU.syriria.validator.Error (true, -1, -1, -1, "No value!"));
      throw new sdbException ("No value to print!");
    } else {
      // got comment prep for it
      rs.getString (3);
      // The comment goes on its own lines after the tag name, so the value then starts at the
      // beginning of a line.
      if (!rs.wasNull ()) {
        out.println ();
        out.println (rs.getString (3));
      }
      String val = rs.getString (1);

      // A NULL VAL prints as "." whatever its delimiter.
      if (rs.wasNull ())
        val = ".";
      else {
        int sep = rs.getInt (2);
        fBuf.setLength (0);
        // Whitespace runs become underscores, and "$" is prefixed except for "?" and ".". For
        // example, "my frame" gives "$my_frame".
        if (sep == 12) {
          // char2 get leading
          if (!val.equals ("?") && !val.equals ("."))
            fBuf.append ('$');
          fBuf.append (val.replaceAll ("\\s+", "_"));
          val = fBuf.toString ();
        } else if (sep == 11) {
          // semicolon - just output this hairiest of all cases as is
          fBuf.append ("\n;\n");
          fBuf.append (val);
          fBuf.append ("\n;");
          val = fBuf.toString ();
        } else {
          // char1
          val = QuoteString.quoteForSTAR (val);
        }
      }
      out.print (val);
    }
    rs.close ();
  }

  //_____________________________________________________________________
  // main functions

  public static void usage () {
    System.out.println ("Usage: java EDU.syriria.stardb.Unparse [-h] [-c FILE] [-o FILE] [-m] [-s] [-v]");
    System.out.println ("   -h: print this usage summary");
    System.out.println ("   -c FILE: use config file FILE instead of ~/stardb.properties");
    System.out.println ("   -o FILE: output file (default: stdout)");
    System.out.println ("   -m: add standard comments");
    System.out.println ("   -s: sort tags by sequence number");
    System.out.println ("   -v: verbose (use multiple -v's to see more debugging messages)");
  }


  public static void main (String[] args) {
    long now = System.currentTimeMillis ();
    boolean error = false;
    ErrorList errs = null;
    try {
      String conffile = null;
      String outfile = null;
      boolean sort = false;
      boolean index = false;
      boolean atom_sort = false;
      boolean add_comments = false;
      int verbose = 0;

      int opt;
      Getopt g = new Getopt ("Unparse", args, "c:o:ahimsv");
      while ((opt = g.getopt ()) != -1) {
        switch (opt) {
        case 'a':
          atom_sort = true;
          break;
        case 'c':
          conffile = g.getOptarg ();
          break;
        case 'i':
          index = true;
          break;
        case 'm':
          add_comments = true;
          break;
        case 'o':
          outfile = g.getOptarg ();
          break;
        case 's':
          sort = true;
          break;
        case 'v':
          ++verbose;
          break;
        default:
          usage ();
          return;
        }
      }
      Stardb star;
      if (conffile == null)
        star = new Star_DB ();
      else
        star = new Star_DB (conffile);

      star.connect (false);
      if (verbose > 0) {
        System.err.println ("DB open: " + (System.currentTimeMillis () - now));
        now = System.currentTimeMillis ();
      }
      star.setSortTags (sort);
      star.setReindexLoops (index);
      star.setSortAtoms (atom_sort);
      star.setAddComments (add_comments);

      PrintWriter out;
      if (outfile == null)
        out = new PrintWriter (new OutputStreamWriter (System.out, "ISO-8859-15"));
      else
        out = new PrintWriter (new OutputStreamWriter (new FileOutputStream (outfile), "ISO-8859-15"));
      errs = new ErrorList ();
      LoopTable lt = new LoopTable (star, errs);
      lt.setVerbose (verbose);

      Unparse unp = new Unparse (lt);
      unp.setVerbose (verbose);
      unp.print (out);

      if (verbose > 0) {
        System.err.println ("Unparse finished: " + (System.currentTimeMillis () - now));
        now = System.currentTimeMillis ();
      }

      out.close ();
      star.disconnect ();
      if (verbose > 0)
        System.err.println ("DB closed: " + (System.currentTimeMillis () - now));

    } catch (Exception e) {
      System.err.println (e.getMessage ());
      e.printStackTrace ();
      error = true;
    } finally {
      if (errs != null)
        errs.printErrors (System.out);
      if (error)
        System.exit (1);
    }
  }


}
