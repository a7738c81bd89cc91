/*
 * Rebuilds a one-letter residue sequence for each entity from the rows of the chemical shift loop
 * in a STAR input, then checks it against the sequence stored for that entity in the database.
 * validate prepares lookup statements and runs a SansParser that calls back into this object. data
 * and endLoop collect the entity ID, residue label and line of each row into fRow and pass each
 * finished row to addRow. addRow turns the label into a one-letter code through the entity's
 * polymer type and appends it to fMap. After parsing, validate compares each built sequence with
 * the entity save frame's sequence tags and records the results in the error list.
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
import java.util.HashMap;
import java.util.Iterator;

/** Given an NMR-STAR file with chemical shifts, extract residue
 *  sequence and compare it with sequence given in entity save frames
 */
public class ExtractResidueSequence extends DataValidationFunction
    implements ErrorHandler,ContentHandler {
  private static final boolean DEBUG = false;
  /**
   * Identifies this function in every error it reports, and is set as fNum by the constructor.
   */
  public static final int NUMBER = 23;

  public static final String TAG_SHIFTID =  "_Atom_chem_shift.ID";
  public static final String TAG_ENTITYID = "_Atom_chem_shift.Entity_ID";
  public static final String TAG_SEQNO = "_Atom_chem_shift.Comp_index_ID";
  public static final String TAG_RESLABEL = "_Atom_chem_shift.Comp_ID";
  public static final String TAG_SEQUENCEC = "_Entity.Polymer_seq_one_letter_code_can";
  public static final String TAG_SEQUENCE = "_Entity.Polymer_seq_one_letter_code";
  public static final String TAG_EID = "_Entity.ID";

  /**
   * True between startLoop and endLoop.
   */
  private boolean fInLoop = false;
  /**
   * True once the current loop has shown a _Atom_chem_shift.ID tag, which marks it as the shift
   * loop.
   */
  private boolean fInShifts = false;
  /**
   * Last Comp_index_ID seen; a change in it starts a new residue.
   */
  private String fSeqno = null;
  private int fEntity = -1;
  /**
   * Lets addRow append only one code per residue index, though a residue spans many atom rows.
   */
  private boolean fAddRow = true;

  private PreparedStatement fRescodeQuery = null;
  private PreparedStatement fRestypeQuery = null;
  private PreparedStatement fEntityQuery = null;
  /**
   * Shared by validate and addRow; it holds whichever result set was opened most recently.
   */
  private ResultSet fRs = null;
  /**
   * Maps entity ID to its one-letter codes, concatenated in row order with no gap filling.
   */
  private HashMap<String,StringBuilder> fMap = null;
  private Row fRow = null;
  /**
   * Limits the non-polymer "Unknown residue label" error to one per residue index.
   */
  private boolean fWarnNonPolymer = true;

  /** Constructor
   *  @param errs tracks errors encountered
   *  @param config configuration parameters
   */
  public ExtractResidueSequence(ErrorList errs, Config config) {
    super(errs,config);
    fNum = NUMBER;
    fName = className(getClass().getName());
    init(fNum);
  }

  /** validate - extract residue codes from chem. shift loop and build sequence
   *  @param dbConn database connection (assumes entry is in DB already)
   *  @param r STAR file reader
   *  @return false if validation function itself failed. */
  public boolean validate(Connection dbConn,Reader r) {
    // Cleared on each call so entities and the index of an earlier input are not used again.
    if(fMap == null) fMap = new HashMap<String,StringBuilder>();
    else fMap.clear();
    // Reset so that the first row of a new input is always added.
    fSeqno = null; fAddRow = true; fWarnNonPolymer = true;
    try {
      // Each statement is prepared once and reused for every row of the loop.
      if(fEntityQuery == null) {
        fEntityQuery = dbConn.prepareStatement(
                                 "SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID " +
                                 "WHERE t.NAME='_Entity.ID' AND v.VAL=?",
                                 ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
      }
      if(fRescodeQuery == null) {
        fRescodeQuery = dbConn.prepareStatement(
                           "SELECT r.CODE FROM RESIDUES r JOIN RESTYPES t ON t.ID=r.TYPEID "+
                           "WHERE r.LABEL=? AND t.NAME=?",
                           ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
      }
      if(fRestypeQuery == null) {
        fRestypeQuery = dbConn.prepareStatement(
                           "SELECT ENTITY FROM ENTRYRESTYPES WHERE EID=?",
                           ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
      }
      // Must exist before parsing, because data writes row fields into it.
      fRow = new Row();
      STARLexer lex = new STARLexer(r);
      SansParser parser = new SansParser(lex,this,this);
      // Callbacks fire during this call, so every addRow call and every fMap entry happens inside
      // it.
      parser.parse();
      // Closed and nulled so that the next validate call prepares them again.
      fRescodeQuery.close(); fRescodeQuery = null;
      fRestypeQuery.close(); fRestypeQuery = null;
      // now compare w/sequences in entity section
      PreparedStatement st =
        dbConn.prepareStatement(
          "SELECT v2.VAL,v1.LINE FROM ENTRYVALS v1 JOIN ENTRYTAGS t1 ON t1.ID=v1.TAGID "+
          "JOIN ENTRYTAGS t2 ON t2.SFID=t1.SFID JOIN ENTRYVALS v2 ON v2.TAGID=t2.ID "+
          "WHERE t1.NAME='_Entity.ID' AND v1.VAL=? AND t2.NAME=?"
          ,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
      Iterator<String> it;
      StringBuilder sb;
      String eid,seq,seq1;
      int lineno;
      boolean found;
      // One pass per entity that got at least one code from the loop.
      for(it = fMap.keySet().iterator() ; it.hasNext() ; ) {
        lineno = 0;
        seq1 = "";
        eid = it.next();
        sb = fMap.get(eid);
        st.setString(1,eid);
        st.setString(2,TAG_SEQUENCE);
        fRs = st.executeQuery();
        seq = null;
        found = true;
        // The plain sequence tag is tried first; the canonical tag is queried only when the plain
        // one has no row.
        if(fRs.next()) {
          lineno = fRs.getInt(2);
        } else {
          st.setString(2,TAG_SEQUENCEC);
          fRs = st.executeQuery();
          if(fRs.next()) {
            lineno = fRs.getInt(2);
          } else {
            fErrs.add(new EDU.syriria.validator.Error(Severity.ERR,NUMBER,0,0,
                                          "No residue sequence in entity %s",eid));
            found = false;
          }
        }
        if(found) {
          seq = fRs.getString(1);
          if(fRs.wasNull() || fRs.getString(1).trim().length() < 1) 
            fErrs.add(new EDU.syriria.validator.Error(Severity.ERR,NUMBER,0,fRs.getInt(2),
                                          "No residue sequence in entity %s",eid));
          seq = fRs.getString(1);
          if(!fRs.wasNull())
            seq1 = seq.replaceAll("\\s","");
          // An empty entity sequence skips the mismatch check.
          if ((!seq1.equals("")) && !seq1.equals(sb.toString())) 
            fErrs.add(new EDU.syriria.validator.Error(Severity.ERR,NUMBER,1,fRs.getInt(2),
                        "Residue sequence in chem. shift loop does not match residue sequence in entity %s:\n%s",eid,seq1));
        }
        // Added for every entity, matched or not, so both sequences are always shown side by side.
        fErrs.add(new EDU.syriria.validator.Error(Severity.INFO,NUMBER,2,lineno,
                                      "Sequence for entity %s\nfrom entity: %s\nfrom loop  : %s",
                                      eid,(seq1.equals("") ? "no sequence" : seq1),sb.toString()));
      }
      // Closes only the last result set held in fRs.
      if(fRs != null) fRs.close();
      st.close();
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace();      
      fErrs.add(new EDU.syriria.validator.Error(Severity.CRIT,NUMBER,-1,-1,
                                    "Caught exception, check error output"));
      return false;
    }
    return true;
  }

  /**
   * Looks up the polymer type of the row's entity, then the one-letter code for the label within
   * that type, and appends the code to fMap.
   */
  private void addRow() {
    // Skips later atom rows of a residue that already has its code.
    if(!fAddRow) return;
    try {
      String restype = null;
      fRestypeQuery.setString(1,fRow.eid);
      fRs = fRestypeQuery.executeQuery();
      // first, is this polymer?
      if(!fRs.next()) {
        // is this even a valid entity?
        fEntityQuery.setString(1,fRow.eid);
        fRs = fEntityQuery.executeQuery();
        // Code 3 when the entity ID is not among the entry's _Entity.ID values.
        if(!fRs.next())
          fErrs.add(new EDU.syriria.validator.Error(Severity.ERR,NUMBER,3,fRow.line,
                                        "Invalid entity id: %s",fRow.eid));
        else if(fWarnNonPolymer) {
          fErrs.add(new EDU.syriria.validator.Error(Severity.ERR,NUMBER,4,fRow.line,
                                        "Unknown residue label: %s",fRow.label));
          fWarnNonPolymer = false;
        }
        fRow.clear();
        return;
      }
      // get polymer type
      restype = fRs.getString(1);
      // A null type drops the row with no message.
      if(fRs.wasNull()) {
        fRow.clear();
        return;
      }
      // strip chirality suffixes
      int i = restype.indexOf("(L)");
      if(i < 0) i = restype.indexOf("(D)");
      if(i >= 0) restype = restype.substring(0,restype.length()-3);
      fRescodeQuery.setString(1,fRow.label);
      fRescodeQuery.setString(2,restype);
      fRs = fRescodeQuery.executeQuery();
      // Code 4 when the label has no code for that type.
      if(!fRs.next()) {
        fErrs.add(new EDU.syriria.validator.Error(Severity.ERR,NUMBER,4,fRow.line,
                                      "Unknown residue label: %s",fRow.label));
        fRow.clear();
        return;
      }
      if(fMap.containsKey(fRow.eid)) {
        fMap.get(fRow.eid).append(fRs.getString(1));
      } else {
        fRs.getString(1);
        // A null first code creates no entry, so that entity is left out of the comparison.
        if(!fRs.wasNull()) {
          StringBuilder sb = new StringBuilder(fRs.getString(1));
          fMap.put(fRow.eid,sb);
        }
      }
      fRow.clear();
      // Blocks further additions until data sees a new Comp_index_ID.
      fAddRow = false;
    } catch (SQLException e) {
      fErrs.add(new EDU.syriria.validator.Error(Severity.CRIT,NUMBER,-1,-1,
                                    "DB exception, check error output"));
      System.err.println(e);
      e.printStackTrace();
    }
  }

  public static void usage() {
    System.err.print("Usage: java EDU.syriria.validator.functions.ExtractResidueSequence ");
    System.err.println("[-c FILE] [-i FILE] [-h]");
    System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
    System.err.println("  -i FILE: input file name (default: stdin)");
    System.err.println("  -h: print this message");
  }

  public static void main(String[] args) {
    try {
      // Takes -c and -i with arguments; -h and any unknown option print usage and return.
      Getopt g = new Getopt("ExtractResidueSequence",args,"c:i:h");
      int c;
      String cfgFile = null;
      String iFile = null;
      Reader r;
      while((c = g.getopt()) != -1) {
        switch(c) {
        case 'c':
          cfgFile = g.getOptarg();
          break;
        case 'i':
          iFile = g.getOptarg();
          break;
        default:
          usage();
          return;
        }
      }
      Config config;
      if(cfgFile == null) config = new Config();
      else config = new Config(cfgFile);
      ErrorList errs = new ErrorList();
      // Reads standard input when no -i file is given.
      if(iFile == null) r = new BufferedReader(new InputStreamReader(System.in));
      else              r = new BufferedReader(new FileReader(iFile));
      ExtractResidueSequence f;
      final long now = System.currentTimeMillis();
      Stardb db = new Star_DB(config.getProperties());
      db.connect(true);
      // Times are milliseconds since start.
      System.err.println("DB open: "+(System.currentTimeMillis() - now));
      f = new ExtractResidueSequence(errs,config);
      f.validate(db.getConnection(),r);
      System.err.println("Validated: "+(System.currentTimeMillis() - now));
      db.disconnect();
      r.close();
      // Errors are sorted before printing.
      if(errs.size() > 0) {
        errs.sort();
        errs.printErrors(System.out);
      }
      System.err.println("Elapsed: "+(System.currentTimeMillis() - now));
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }

  /** Log parse error */
  public void error(int lineno,int column,String msg) {
    // Parse errors are recorded as CRIT with code -1.
    fErrs.add(new EDU.syriria.validator.Error(Severity.CRIT,NUMBER,-1,lineno,msg));
    System.err.printf("Parse error in line %d, col %d: %s\n",lineno,column,msg);
  }
  /** Log parse warning */
  public boolean warning(int lineno,int column,String msg) {
    // Parse warnings are recorded as ERR with code -1.
    fErrs.add(new EDU.syriria.validator.Error(Severity.ERR,NUMBER,-1,lineno,msg));
    System.err.printf("Parse warning in line %d, col %d: %s\n",lineno,column,msg);
    return false;
  }
  /** Mark start of loop */
  public boolean startLoop(int l) {
    fInLoop = true;
    return false;
  }
  /** Add last row of chem. shift loop
   *  @return false Don't stop parsing */
  public boolean endLoop(int l) {
    // The last row has no following ID tag to trigger addRow, so it is added here.
    if(fInShifts) addRow();
    fInLoop = false;
    fInShifts = false;
    return false;
  }
  /** Save residue label, entity ID and line of chem. shift rows */
  public boolean data(DataItemNode n) {
    // Values outside loops are ignored.
    if(!fInLoop) return false;
    boolean roll = false;
    // roll marks the loop's first ID tag, where there is no earlier row to add yet.
    if(!fInShifts && n.getName().equals(TAG_SHIFTID)) { 
      roll = true;
      fInShifts = true;
    }
    if(!fInShifts) return false;
    if(n.getName().equals(TAG_SHIFTID)) {
      // Each later ID tag ends the previous row, so that row is added before fRow.line is reset
      // for the new one.
      if(!roll) addRow();
      fRow.line = n.getValueLine();      
    }
    if(n.getName().equals(TAG_SEQNO)) {
      // For rows with index 1, 1, 2: the first row is added when the second ID tag arrives; the
      // second is skipped; index 2 re-enables adding, so endLoop adds the third row. That gives
      // two codes.
      if(fSeqno == null) fSeqno = n.getValue();
      else if(!fSeqno.equals(n.getValue())) {
        fSeqno = n.getValue();
        fAddRow = true;
        fWarnNonPolymer = true;
      }
    }
    if(n.getName().equals(TAG_ENTITYID)) fRow.eid = n.getValue();
    if(n.getName().equals(TAG_RESLABEL)) fRow.label = n.getValue();
    return false;
  }
  /** Ignore comment
   *  @return false Don't stop parsing */
  public boolean comment(int l,String c) {
    return false;
  }
  /** Ignore end data block */
  public void endData(int l,String label) {}
  /** Ignore end save frame
   *  @return false Don't stop parsing */
  public boolean endSaveFrame(int l,String label) { return false; }
  /** Ignore start data block
   *  @return false Don't stop parsing */
  public boolean startData(int l,String name) { return false; }
  /** Ignore start save frame
   *  @return false Don't stop parsing */
  public boolean startSaveFrame(int l,String name) {return false; }
  /** Store residue code row */
  class Row {
    /**
     * Stays -1 until an ID tag supplies the row's line.
     */
    int    line  = -1;
    String eid   = null;
    String label = null;
    public Row() {}
    public void clear() {
      line = -1;
      eid = null;
      label = null;
    }
    public String toString() {
      // Formats as "eid label (line)", e.g. "1 ALA (120)".
      StringBuilder sb = new StringBuilder(eid);
      sb.append(' ');
      sb.append(label);
      sb.append(" (");
      sb.append(line);
      sb.append(')');
      return sb.toString();
    }
  }
}
