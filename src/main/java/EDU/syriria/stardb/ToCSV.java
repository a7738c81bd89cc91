/*
 * Reads one STAR stream through SimpleStarParser callbacks and writes five comma-separated files,
 * one row per data block, saveframe, loop, tag and value. Each id counter is raised before its row
 * is written, so ids start at 0. Each child row carries the current parent's id, which relies on
 * the parser calling startSaveFrame before that frame's tags and startLoop before a loop's tags.
 * Inside a loop, tag ids are kept in order and each value is matched to a column by counting, so
 * all loop tags must arrive before its values, row by row. endData closes every writer, so nothing
 * written after the first data block ends reaches the files.
 */
package EDU.syriria.stardb;

import EDU.syriria.sansj.ErrorHandler;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SimpleStarParser;
import EDU.syriria.sansj.StarContentHandler;
import EDU.syriria.sansj.starlib.DataNameNode;
import EDU.syriria.sansj.starlib.DataValueNode;
import EDU.syriria.sansj.starlib.StarNode;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

/***
*
*  Parser that creates input to the bmrbload command.
*
*  Does not create a schema file. Doesn't connect to DB at all--just 
*  reads STAR from stdin and outputs CSV files. The five files are
*  entryinfo.csv, entrysfs.csv, entryloops.csv, entrytags.csv, entryvals.csv
*
*
*
*  Program flow:
*  Construct -> parser.parse: startData(DATA id) endData() startSaveFrame(SF id) 
*              tag()/data() - alternating, like funtime at the dentist: extract/fill,
*              extract/fill...
*              endSaveFrame() startLoop() endLoop()
*
**/

public class ToCSV implements StarContentHandler, ErrorHandler {


  //______________________________________________________________
  // instance members

  private ErrorList fErrs = null;

  /**
   * Writer for entryinfo.csv, which gets one row per startData call.
   */
  private PrintWriter fInfo = null;

  private PrintWriter fSfs = null;
  /**
   * Starts at -1 so the first saveframe gets id 0; a loop or tag seen before any saveframe would
   * carry -1 as its frame id.
   */
  private int fSfId = -1;

  private PrintWriter fLoops = null;
  private int fLoopId = -1;
  /**
   * Set by startLoop and cleared by endLoop; it decides whether tags are collected as loop columns
   * and whether values are mapped to columns.
   */
  private boolean fInLoop = false;

  private PrintWriter fTags = null;
  private int fTagId = -1;
  /**
   * Tag ids of the current loop in the order they appeared; a value's column index picks its tag
   * from this list.
   */
  private Vector<Integer> fLoopTags = null;

  private PrintWriter fVals = null;
  private int fValId = -1;
  /**
   * Column starts at -1 so the first value in a loop lands in column 0; the row count goes up each
   * time the column wraps back to 0.
   */
  private int fLoopCol = -1;
  private int fLoopRow = 0;


  //______________________________________________________________
  // public constructor

  public ToCSV () throws Exception {
    // Files are created in the working directory, replacing any existing ones; if one cannot be
    // opened, the exception aborts main before parsing starts.
    fInfo = new PrintWriter (new FileOutputStream ("entryinfo.csv"));
    fSfs = new PrintWriter (new FileOutputStream ("entrysfs.csv"));
    fLoops = new PrintWriter (new FileOutputStream ("entryloops.csv"));
    fTags = new PrintWriter (new FileOutputStream ("entrytags.csv"));
    fLoopTags = new Vector<> ();
    fVals = new PrintWriter (new FileOutputStream ("entryvals.csv"));

  }

  //______________________________________________________________
  // static methods

  public static void usage () {
    System.out.println ("Usage: java EDU.syriria.stardb.ToCSV [-c FILE] [-i FILE] [-h]");
    System.out.print (" -c FILE: config FILE, default: ~/");
    System.out.println ("stardb.properties");
    System.out.println (" -i FILE: input FILE, default: stdin");
    System.out.println (" -h: print this message and exit");
  }


  public static void main (String[] args) {
    try {
      // The -c and -i options take an argument; -h or any unknown option prints usage and returns
      // without parsing.
      Getopt g = new Getopt ("tocsv", args, "hc:i:");
      int opt;
      String conffile = null;
      String infile = null;
      while ((opt = g.getopt ()) != -1) {
        switch (opt) {
        case 'c':
          conffile = g.getOptarg ();
          break;
        case 'i':
          infile = g.getOptarg ();
          break;
        case 'h':
          usage ();
          return;
        default:
          usage ();
          return;
        }
      }

      long now = System.currentTimeMillis ();

      ToCSV ldr = new ToCSV ();
      InputStream sin;
      if (infile == null) 
        sin = System.in;
      else
        sin = new FileInputStream (infile);
      BufferedReader in = new BufferedReader (new InputStreamReader (sin));
      STARLexer lex = new STARLexer (in);
      // The same ToCSV instance is passed as both content handler and error handler, so parse
      // events and parse errors all come back to this object.
      SimpleStarParser parser = new SimpleStarParser (lex, ldr, ldr);
      // All CSV output is written during this call, as the parser fires the callbacks below.
      parser.parse ();
      System.out.println ("Elapsed: " + (System.currentTimeMillis () - now));

    } catch (Exception e) {
      System.err.println (e.getLocalizedMessage ());
      e.printStackTrace ();
    }
  }


  //______________________________________________________________
  // implementation of ErrorHandler interface

  public void error (int line, int col, String msg) {
    // fErrs is never assigned in this class, so messages go to stderr with line and column; the
    // ErrorList path would keep only the line.
    if (fErrs != null)
      fErrs.add (new EDU.syriria.validator.Error (true, -1, -1, line, msg));
    else
      System.err.println ("Parse error in line " + line + ", col " + col + ": " + msg);
  }


  public boolean warning (int line, int col, String msg) {
    if (fErrs != null) {
      fErrs.add (new EDU.syriria.validator.Error (false, -1, -1, line, msg));
    } else
      System.err.println ("Parse warning in line " + line + ", col " + col + ": " + msg);
    // Returns false, the same value the content callbacks return on success; they return true only
    // after an exception.
    return false;
  }

  //______________________________________________________________
  // implementation of StarContentHandler interface

  public boolean startData (StarNode node) {
    try {
      // entryinfo_id,pkid,line,col,precomment
      fInfo.print (node.getValue ());
      fInfo.print (',');
      fInfo.print (node.getLineNum ());
      fInfo.print (',');
      fInfo.print (node.getColNum ());
      fInfo.print (',');
      // A null precomment leaves the field empty; the println below writes a trailing comma, so
      // every row ends with an empty field.
      if (node.getPreComment () != null)
        fInfo.print (node.getPreComment ());
      fInfo.println (',');
      return false;
    } catch (Exception e) {
      System.err.println (e.getLocalizedMessage ());
      e.printStackTrace ();
      return true;
    }
  }


  public void endData (StarNode node) {
    try {
      // Closing flushes all five files; later prints to a closed PrintWriter do not reach the
      // file.
      fInfo.close ();
      fSfs.close ();
      fLoops.close ();
      fTags.close ();
      fVals.close ();
    } catch (Exception e) {
      System.err.println (e.getLocalizedMessage ());
      e.printStackTrace ();
    }
  }


  public boolean startSaveFrame (StarNode node) {
    try {
      // columns: entrysfs_id,entryinfo_id,category_id,name,line,col,precomment
      // SF has explicit name, but category_id must be implied when loading DB.
      ++fSfId;
      // Pre-increment: the first saveframe is written as id 0, and tags and loops that follow
      // reuse this value as their frame id.
      fSfs.print (fSfId);
      fSfs.print (',');
      fSfs.print (',');	// not in info
      fSfs.print (',');	// implied category id
      fSfs.print (node.getValue ());
      fSfs.print (',');
      fSfs.print (node.getLineNum ());
      fSfs.print (',');
      fSfs.print (node.getColNum ());
      fSfs.print (',');
      if (node.getPreComment () != null)
        fSfs.print (node.getPreComment ());
      fSfs.println (',');
      return false;
    } catch (Exception e) {
      System.err.println (e.getLocalizedMessage ());
      e.printStackTrace ();
      return true;
    }
  }


  public boolean endSaveFrame (StarNode node) {
    return false;
  }


  public boolean startLoop (StarNode node) {
    try {
      // columns: entryloops_id,entrysfs_id,tagcount,line,col,precomment
      // tagcount not in info (but in DB works just fine!)
      fInLoop = true;
      // Resets the counters so that, in data(), the first value becomes column 0 of row 0.
      fLoopRow = 0;
      fLoopCol = -1;

      ++fLoopId;
      fLoops.print (fLoopId);
      fLoops.print (',');
      // Links the loop to the saveframe opened most recently.
      fLoops.print (fSfId);
      fLoops.print (',');
      fLoops.print (',');	// tagcount - not in info!
      fLoops.print (node.getLineNum ());
      fLoops.print (',');
      fLoops.print (node.getColNum ());
      fLoops.print (',');
      if (node.getPreComment () != null)
        fLoops.print (node.getPreComment ());
      fLoops.println (',');
      // Cleared so that tag ids from an earlier loop are not counted as columns of this one.
      fLoopTags.clear ();
      return false;
    } catch (Exception e) {
      System.err.println (e.getLocalizedMessage ());
      e.printStackTrace ();
      return true;
    }
  }


  public boolean endLoop (StarNode node) {
    // fLoopTags is left as it is; it is only read while fInLoop is true and is cleared by the next
    // startLoop.
    fInLoop = false;
    return false;
  }


  public boolean tag (DataNameNode node) {
    try {
      // columns: entrytags_id,entrysfs_id,entryloops_id,seq,name,line,col,precomment
      ++fTagId;
      // Loop tags are recorded in arrival order, which becomes their column order.
      if (fInLoop)
        fLoopTags.addElement (fTagId);	// alway save tag in this loop.

      fTags.print (fTagId);
      fTags.print (',');
      fTags.print (fSfId);
      fTags.print (',');
      // Outside a loop, the loop id field stays empty.
      if (fInLoop)
        fTags.print (fLoopId);
      fTags.print (',');		// NULL
      fTags.print (',');		// NULL seq number not in info
      fTags.print (node.getValue ());
      fTags.print (',');
      fTags.print (node.getLineNum ());
      fTags.print (',');
      fTags.print (node.getColNum ());

      fTags.print (',');
      if (node.getPreComment () != null)
        fTags.print (node.getPreComment ());
      fTags.println (',');
      return false;
    } catch (Exception e) {
      System.err.println (e.getLocalizedMessage ());
      e.printStackTrace ();
      return true;
    }
  }


  public boolean data (DataValueNode node) {
    try {
      // columns: entryvals_id,entrytags_id,entryloops_id,dataset_id,val,delimiter,linenum,
      //          colnum,loop_row,precomment,freebase
      // dataset id not in info
      int tagid;
      ++fValId;
      if (fInLoop) {
        // Example with loop tags [7,8,9]: values 1 to 3 get columns 0 to 2 in row 0. The fourth
        // value raises the column to 3, which equals the size, so it wraps to column 0 in row 1
        // and uses tag 7. With no loop tags, elementAt(0) throws and the method returns true.
        ++fLoopCol;
        if (fLoopCol == fLoopTags.size ()) {
          fLoopCol = 0;			//  new row
          ++fLoopRow;
        }
        tagid = fLoopTags.elementAt (fLoopCol);
      } else {
        // Outside a loop, each value belongs to the tag read most recently.
        tagid = fTagId;
      }

      fVals.print (fValId);
      fVals.print (',');
      fVals.print (tagid);
      fVals.print (',');
      if (fInLoop)
        fVals.print (fLoopId);
      fVals.print (',');		// NULL
      fVals.print (',');		// NULL
      //  collapse "[:blank:]{2,}" sequences and strip a blank after "\n" in multi-line values
      String value = node.getValue ().trim ();
      // A value that trims to "." is written as an empty field. In the branches below, single-line
      // values print the untrimmed getValue and are quoted only if they contain a comma or a
      // double quote.
      if (!value.equals (".")) {
        // Multi-line values are always quoted and use the trimmed text. Example: "a   b\n  c"
        // becomes "a b\n c" after the first replace and "a b\nc" after the second. Embedded quotes
        // are then doubled.
        if (value.indexOf ("\n") > -1) {
          fVals.print ('"');
          value = value.replaceAll ("\\p{Blank}{2,}", " ");
          value = value.replaceAll ("\n\\p{Blank}", "\n");
          fVals.print (value.replace ("\"", "\"\""));
          fVals.print ('"');
        } else if (value.indexOf (',') > -1 || value.indexOf ('"') > -1)
          fVals.print ('"' + node.getValue ().replace ("\"", "\"\"") + '"');
        else
          fVals.print (node.getValue ());
      }
      fVals.print (',');
      // The delimiter type is written as its printed form.
      fVals.print (node.getDelimType ());
      fVals.print (',');
      fVals.print (node.getLineNum ());
      fVals.print (',');
      fVals.print (node.getColNum ());
      fVals.print (',');
      // The loop row number is written only for loop values; otherwise the field stays empty.
      if (fInLoop)
        fVals.print (fLoopRow);
      fVals.print (',');
      if (node.getPreComment () != null)
        fVals.print (node.getPreComment ());

      // freebase SQL field not in info
      fVals.println (",|");
      return false;
    } catch (Exception e) {
      System.err.println (e.getLocalizedMessage ());
      e.printStackTrace ();
      // Any exception in this row is printed, and true is returned instead of the false used on
      // success.
      return true;
    }
  }
}
