/*
 * Checks the ambiguity code of each row in chemical-shift loops of a STAR entry. validate prepares
 * a lookup on AMBICODES joined to atoms and residues, loads the shift and ambiguous-shift tag
 * names from the dictionary through getLoopTags, and runs a SansParser that calls back into this
 * object for content and errors. The data callback builds one Row per loop row from the mapped
 * columns and passes the finished row to checkRow when the loop's first tag comes round again or
 * the loop ends. Rows with code 4 or 5 are held per save frame and reported in endSaveFrame when
 * that frame lacks an ambiguous-shift loop.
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

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Validates the shift ambiguity codes listed in Atom_Chem_shift, by comparing
 * these codes with the BMRB valid list for each atom and residue type.
 *
 */
public class CheckAmbiguityCodes extends DataValidationFunction
                                 implements ErrorHandler, ContentHandler {

  private static final boolean DEBUG = false;
  public static final int NUMBER=22;
  public static final String SHIFTCAT="Atom_chem_shift";
  public static final String AMBICAT="Ambiguous_atom_chem_shift";

  private String fSfName = null;
  /**
   * fInLoop is true between startLoop and endLoop; fInShifts becomes true only once an item in the
   * loop matches a shift tag name.
   */
  private boolean fInLoop = false;
  private boolean fInShifts = false;
  /**
   * The first tag seen in the current shift loop; when it comes round again, the next row has
   * started.
   */
  private String fFirstTag = null;
  private int fRow = 0;
  private boolean fFirstRow = true;
  /**
   * The row being filled; checkRow replaces it with a fresh Row after checking it.
   */
  private Row fLastRow = null;
  /**
   * Set when any item in the current save frame matches an ambiguous-shift tag name, and cleared
   * at each save frame start.
   */
  private boolean fHasAmbiLoop = false;
  private ArrayList<Row> fAmbiShifts = null;
  /**
   * Prepared at most once per validate call and closed at its end.
   */
  private PreparedStatement fAmbiQuery=null;
  private ResultSet fRs=null;

  /**
   * Shift tag names, with the row-index tag at position 0; the *_IDX values below are positions in
   * this array.
   */
  private String[] LOOP_TAGS=null;
  private String[] AMBI_TAGS=null;

  /**
   * Static, so the column positions set by getLoopTags are shared by all instances; -1 means the
   * column is not mapped.
   */
  private static int SEQ_IDX=-1;
  private static int LBL_IDX=-1;
  private static int ATOM_IDX=-1;
  private static int TYPE_IDX=-1;
  private static int VAL_IDX=-1;
  private static int AMBI_IDX=-1;

  /**
   * Creates this validation function, supplied with all global objects.
   */
  public CheckAmbiguityCodes(ErrorList errs, Config conf) {
    super(errs, conf);

    fNum = NUMBER;
    fName = className(this.getClass().getName());
    init(NUMBER);
    fAmbiShifts = new ArrayList<Row>();
  }

  /**
   * Validates this entry given the database connection and the entry itself.
   *
   * @param conn the database connection
   * @param inp the input stream to read the entry from
   * @return <code>true</code> on success, <code>false</code> otherwise
   */
  public boolean validate(Connection conn, Reader inp) {
    try {
      // The lookup is prepared only if it is not already held; it is set to null after parsing, so
      // the next call prepares it again.
      if (fAmbiQuery == null)
        fAmbiQuery = conn.prepareStatement("SELECT c.AMBICODE FROM AMBICODES c "+
          "JOIN ATOMS a ON a.ID=c.ATOMID JOIN RESIDUES r ON r.ID=a.RESID "+
          "WHERE r.LABEL=? AND a.NAME=? AND c.AMBICODE=?",
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      // The tag arrays must be loaded before parsing, because data() indexes into them.
      if (!getLoopTags(conn)) return false;

      STARLexer lex = new STARLexer(inp);
      SansParser parser = new SansParser(lex, this, this);
      // parse drives the ContentHandler and ErrorHandler callbacks below, so all checking happens
      // inside this call.
      parser.parse();

      // Only the result set of the last lookup is still held in fRs at this point.
      if (fRs != null) fRs.close();
      fAmbiQuery.close();
      fAmbiQuery = null;
      return true;
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "Caught exception, check error output"));
      return false;
    }
  }

  /**
   * Reads tag names of the shift and ambiguous-shift categories from TAGS and maps shift columns
   * to array positions through STARCH. It returns false with a CRIT error if either list is empty
   * or the database fails.
   */
  private boolean getLoopTags(Connection conn) {
    try {
      ArrayList<String> loopTags = new ArrayList<>();
      ArrayList<String> ambiTags = new ArrayList<>();
      Statement stmt = conn.createStatement(
        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      // Get loop tags and mark the row id field for later use.  IMPORTANT!!
      ResultSet rs = stmt.executeQuery("SELECT TAGNAME,ROWIDXFLAG FROM TAGS WHERE TAGCAT='"
        +SHIFTCAT+"'");

      while (rs.next()) {
        // The value is fetched once so that wasNull reports whether ROWIDXFLAG is NULL.
        rs.getString(2);

        // A tag flagged 'Y' is put at the front, so LOOP_TAGS[0] is the row-index tag, whose value
        // data() stores as the row id.
        if (!rs.wasNull() && rs.getString(2).toUpperCase().equals("Y"))
          loopTags.add(0, rs.getString(1));
        else
          loopTags.add(rs.getString(1));
      }

      rs = stmt.executeQuery("SELECT TAGNAME FROM TAGS WHERE TAGCAT='"
        +AMBICAT+"'");

      while (rs.next())
        ambiTags.add(rs.getString(1));

      rs.close();
      stmt.close();

      if (ambiTags.size() > 0) {
        AMBI_TAGS = new String[ambiTags.size()];

        for (int i = 0; i < ambiTags.size(); i++)
          AMBI_TAGS[i] = ambiTags.get(i);

        ambiTags.clear();
      }
      // For each tag, the STARCH row says which of six columns it fills: sequence, residue label,
      // atom, atom type, value or code. The tag's position i is stored in the matching index.
      if (loopTags.size() > 0) {
        LOOP_TAGS = new String[loopTags.size()];
        PreparedStatement ps = conn.prepareStatement("SELECT SEQID,COMPID,ATOMID,ATOMTYPE,VAL,AMBICODE,AUTHOR "+
          "FROM STARCH WHERE TAGNAME=?",
        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        for (int i = 0; i < loopTags.size(); i++) {
          LOOP_TAGS[i] = loopTags.get(i);
          ps.setString(1, LOOP_TAGS[i]);

          rs = ps.executeQuery();

          // Only the first STARCH row per tag is read; a tag with no row, or one flagged as
          // author-supplied, stays unmapped.
          if (rs.next()) {
            rs.getString(7);

            // author-supplied tags are not mapped
            if (!rs.wasNull() && rs.getString(7).toUpperCase().equals("Y")) {
              continue;
            }

            // map the tag to the first flagged column only
            columns:
            for (int j = 1; j < 7; j++) {
              // Columns 1 to 6 are tried in order, and the search stops at the first one flagged
              // 'Y'. For example, a tag at position 3 whose COMPID is 'Y' sets LBL_IDX to 3.
              rs.getString(j);

              if (!rs.wasNull() && rs.getString(j).toUpperCase().equals("Y"))
              switch (j) {
                case 1: SEQ_IDX = i; break columns;
                case 2: LBL_IDX = i; break columns;
                case 3: ATOM_IDX = i; break columns;
                case 4: TYPE_IDX = i; break columns;
                case 5: VAL_IDX = i; break columns;
                case 6: AMBI_IDX = i; break columns;
                default:
              }
            }
          }
        }

        rs.close();
        ps.close();
      }

      // A category with no tags leaves its array null, which fails here.
      if (AMBI_TAGS == null || LOOP_TAGS == null) {
        fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "Dictionary problem, no tag names"));
        return false;
      }

      return true;
    } catch (SQLException e) {
      fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "DB exception, check error output"));
      System.err.println(e);
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Checks the shift row.
   */
  public void checkRow() {
    // -1 stands for a code that could not be parsed, so a negative number in the file gets the
    // same "not a number" message.
    int code = -1;

    try {
      code = Integer.parseInt(fLastRow.code);
    } catch (NumberFormatException e) {/*empty*/}

    // Zero gets its own message. Positive codes are looked up by residue label, atom name and
    // code, and no matching row means the code is invalid.
    if (code < 0)
      fErrs.add(new Error(Severity.ERR, NUMBER, 0, fLastRow.line,
        "Shift ambiguity code is not a number: %s", fLastRow));
    else if (code == 0)
      fErrs.add(new Error(Severity.ERR, NUMBER, 1, fLastRow.line,
        "Invalid ambiguity code %s", fLastRow));
    else {
      try {
        fAmbiQuery.setString(1, fLastRow.label);
        fAmbiQuery.setString(2, fLastRow.atom);
        fAmbiQuery.setInt(3, code);

        fRs = fAmbiQuery.executeQuery();

        if (!fRs.next()) {
          fErrs.add(new Error(Severity.ERR, NUMBER, 1, fLastRow.line,
            "Invalid ambiguity code %s: %s", fLastRow.code, fLastRow));
        }
      } catch (SQLException e) {
        System.err.println(e);
        e.printStackTrace();
        fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "DB exception, check error output"));
      }
    }

    // Codes 4 and 5 are collected whatever the lookup found, and are reported when the save frame
    // ends, unless it holds the ambiguous-shift loop.
    if (code == 4 || code == 5)
      fAmbiShifts.add(fLastRow);

    // fRow counts the checked rows within the loop, and endLoop resets it.
    fRow++;
    // A new Row object is needed because fAmbiShifts may still hold the one just checked.
    fLastRow = new Row();
  }

  /**
   * Holds the string values of one shift row and the line of its code; toString lays them out in
   * fixed-width columns for error messages.
   */
  class Row {
    int line = -1;
    String id = null;
    String seq = null;
    String label = null;
    String atom = null;
    String type = null;
    String shift = null;
    String code = null;

    public String toString() {
      StringBuilder sb = new StringBuilder();

      // The leading pad is sized from the digit count of line, up to six characters.
      if (Integer.toString(line).length() < 6)
        for (int i = Integer.toString(line).length(); i < 6; i++)
          sb.append(' ');

      // A null id is reported on stderr and the id column is left out.
      if (id == null)
        System.err.printf("Id is null: %s %s %s\n", seq, label, atom);
      else {
        sb.append(id);

        if (id.length() < 6)
          for (int i = id.length(); i < 6; i++)
            sb.append(' ');
      }

      // Each field is padded with spaces to a minimum width: seq 5, label 3, atom 2, type 2, shift
      // 9. For example, seq "12" gets three spaces; longer values are not cut.
      sb.append(seq);

      if (seq.length() < 5)
        for (int i = seq.length(); i < 5; i++)
          sb.append(' ');

      sb.append(' ');
      sb.append(label);

      if (label.length() < 3)
        for (int i = label.length(); i < 3; i++)
          sb.append(' ');

      sb.append("  ");
      sb.append(atom);

      if (atom.length() < 2)
        for (int i = atom.length(); i < 2; i++)
          sb.append(' ');

      sb.append("  ");
      sb.append(type);

      if (type.length() < 2)
        for (int i = type.length(); i < 2; i++)
          sb.append(' ');

      sb.append("  ");
      sb.append(shift);

      if (shift.length() < 9)
        for (int i = shift.length(); i < 9; i++)
          sb.append(' ');

      sb.append("  ");
      sb.append(code);

      return sb.toString();
    }
  }

  /*
   * For self-test
   */
  
  /**
   * Prints the command-line usage information.
   */
  public static void usage () {
    System.err.print("Usage: java EDU.syriria.validator.functions.CheckAmbiguityCodes ");
    System.err.println("[-c FILE] [-i FILE] [-h]");
    System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
    System.err.println("  -i FILE: input file name (default: stdin)");
    System.err.println("  -h: print this message");
  }

  /**
   * Self-test method, reads STAR entries from STDIN, dumping validation
   * errors to STDOUT.
   */
  public static void main(String[] args) {
    try {
      // Options are -c for the config file and -i for the input file; any other option, -h
      // included, prints usage and returns.
      Getopt g = new Getopt("CheckAmbiguityCodes", args, "c:i:h");
      String fname = null;
      String iname = null;
      int c;

      while ((c = g.getopt()) != -1)
      switch (c) {
        case 'c': fname = g.getOptarg(); break;
        case 'i': iname = g.getOptarg(); break;
        default: usage(); return;
      }

      Config conf;

      if (fname == null)
        conf = new Config();
      else
        conf = new Config(fname);

      ErrorList errs = new ErrorList();
      Reader ins;

      if (iname == null)
        ins = new BufferedReader(new InputStreamReader(System.in));
      else
        ins = new BufferedReader(new FileReader(iname));

      long start = System.currentTimeMillis();
      Stardb star = new Star_DB(conf.getProperties());

      star.connect(true);
      System.err.println("DB open: "+(System.currentTimeMillis() - start));

      CheckAmbiguityCodes cac = new CheckAmbiguityCodes(errs, conf);

      // The return value of validate is not checked here; failures show up as CRIT entries in
      // errs.
      cac.validate(star.getConnection(), ins);
      System.err.println("Validated: " + (System.currentTimeMillis() - start));

      star.disconnect();
      ins.close();

      if (errs.size() > 0) {
        errs.sort();
        errs.printErrors(System.out);
      }

      System.err.println("Elapsed: "+(System.currentTimeMillis() - start));
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }

  //
  // ErrorHandler interface
  //
  public void error (int line, int col, String msg) {
    // Parse errors become CRIT errors carrying the parser's line and are echoed to stderr.
    fErrs.add(new Error(Severity.CRIT, NUMBER, -1, line, msg));
    System.err.printf("Parse error in line %d, col %d: %s\n", line, col, msg);
  }

  public boolean warning (int line, int col, String msg) {
    // Parser warnings are recorded at ERR severity.
    fErrs.add(new Error(Severity.ERR, NUMBER, -1, line, msg));
    System.err.printf("Parse warning in line %d, col %d: %s\n", line, col, msg);
    return false;
  }

  //
  // ContentHandler interface
  //
  public boolean startSaveFrame (int line, String name) {
    // Per-frame state is reset, so codes 4 and 5 from one frame are not judged against another
    // frame's loops.
    fSfName = name;
    fHasAmbiLoop = false;
    fAmbiShifts.clear();
    return false;
  }

  public boolean endSaveFrame (int line, String name) {
    // Collected rows are reported only when the frame had no ambiguous-shift loop; for example, a
    // frame with two code-5 rows and no such loop yields two errors.
    if (fAmbiShifts.size() > 0 && !fHasAmbiLoop) {
      for (Row r : fAmbiShifts)
        fErrs.add(new Error(Severity.ERR, NUMBER, 2, r.line,
          "Ambiguity code 4 or 5: %s", r));
    }

    fSfName = null;
    return false;
  }

  public boolean startLoop (int line) {
    fInLoop = true;
    fFirstRow = true;
    return false;
  }

  public boolean endLoop (int line) {
    // The last row of a shift loop has no following first tag to trigger checkRow, so it is
    // checked here.
    if (fInShifts)
      checkRow();

    fInLoop = false;
    fInShifts = false;
    // Reset so the next loop finds its own first tag and shift status.
    fFirstTag = null;
    fRow = 0;
    return false;
  }

  public boolean data (DataItemNode node) {
    // Only looped items are considered; items outside loops are ignored.
    if (!fInLoop)
      return false;

    if (!fInShifts) {
      // A loop becomes a shift loop once any item's name matches a shift tag name, and stays one
      // until endLoop.
      for (int i = 0; i < LOOP_TAGS.length; i++) {
        if (LOOP_TAGS[i].equals(node.getName())) {
          fInShifts = true;
          break;
        }
      }
    }

    if (!fInShifts) {
      // Items of other loops are only checked for ambiguous-shift tag names.
      for (int i = 0; i < AMBI_TAGS.length; i++)
        if (AMBI_TAGS[i].equals(node.getName())) fHasAmbiLoop = true;

      return false;
    }

    if (fFirstTag == null) {
      fFirstTag = node.getTag();
      fLastRow = new Row();
    }

    // The first tag coming round again means a new row has begun, so the row just finished is
    // checked. On the first row nothing has been gathered yet, so no check runs.
    if (fFirstTag.equals(node.getTag())) {
      if (fFirstRow)
        fFirstRow = false;
      else
        checkRow();
    }

    // The row-index tag's value becomes the row id shown by Row.toString.
    if (node.getTag().equals(LOOP_TAGS[0]))
      fLastRow.id = node.getValue();

    if (node.getTag().equals(LOOP_TAGS[SEQ_IDX]))
      fLastRow.seq = node.getValue();

    if (node.getTag().equals(LOOP_TAGS[LBL_IDX]))
      fLastRow.label = node.getValue();

    if (node.getTag().equals(LOOP_TAGS[ATOM_IDX]))
      fLastRow.atom = node.getValue();

    if (node.getTag().equals(LOOP_TAGS[TYPE_IDX]))
      fLastRow.type = node.getValue();

    if (node.getTag().equals(LOOP_TAGS[VAL_IDX]))
      fLastRow.shift = node.getValue();

    // Errors about this row point to the line of the code value.
    if (node.getTag().equals(LOOP_TAGS[AMBI_IDX])) {
      fLastRow.line = node.getValueLine();
      fLastRow.code = node.getValue();
    }

    return false;
  }

  /**
   * Data blocks and comments need no handling.
   */
  public boolean startData (int line, String ns) {return false;}
  public void endData (int line, String ns) {}
  public boolean comment (int line, String ns) {return false;}
}
