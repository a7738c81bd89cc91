/*
 * Streams a STAR file through SansParser and compares each _Atom_chem_shift loop row against the
 * mean and standard deviation the database holds for the row's entity type, residue label and atom
 * name. validate prepares three queries on the given connection and then drives the parse. During
 * the parse, data fills fLastRow tag by tag and calls checkShift when the next row's ID value
 * arrives, and endLoop checks the final row. The entity type is looked up once per entity ID and
 * kept in fLastEntityId and fLastEntityType across rows. Lexer errors, parser warnings, bad values
 * and out-of-range shifts all go to the shared error list.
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

public class CheckShiftStats extends DataValidationFunction implements ErrorHandler, ContentHandler {

	/* Check chem shift values against the statistical means and standard deviations
  from BMRB	*/

	private static final boolean DEBUG = false;
	private static final boolean PROFILE = false;

	/**
	 * Check number passed to init and given to every Error this class adds.
	 */
	public static final int NUMBER = 20;

	/**
	 * Tag names are matched exactly against DataItemNode names, and only values inside a loop that
	 * carries TAG_SHIFTID are collected.
	 */
	public static final String TAG_SHIFTID = "_Atom_chem_shift.ID";
	public static final String TAG_ENTITYID = "_Atom_chem_shift.Entity_ID";
	public static final String TAG_SEQNO = "_Atom_chem_shift.Comp_index_ID";
	public static final String TAG_RESLABEL = "_Atom_chem_shift.Comp_ID";
	public static final String TAG_ATOM = "_Atom_chem_shift.Atom_ID";
	public static final String TAG_TYPE = "_Atom_chem_shift.Atom_type";
	public static final String TAG_SHIFTVAL = "_Atom_chem_shift.Val";


	// Save frame name
	private String fSfName = null;

	// Data
	private boolean fInLoop = false;
	/**
	 * Set when an ID tag is seen in the current loop and cleared at endLoop, so tags of other
	 * loops are ignored.
	 */
	private boolean fInShifts = false;

	// Previously saved fields
	private String fEntityId = null;
	private String fLastEntityId = null;
	/**
	 * Entity type used as the first key of the statistics query; it belongs to fLastEntityId.
	 */
	private String fLastEntityType = null;
	/**
	 * True until the first ID of a loop: the first ID starts a row without checking, and each
	 * later ID checks the row before it.
	 */
	private boolean fFirstRow = true;
	/**
	 * Row being filled from the current loop; replaced by a new Row when a check runs to its end,
	 * kept as is after an early return.
	 */
	private Row fLastRow = null;
	private String fLabel = null;
	private String fAtom = null;
	private float fShift = Float.NaN;

	// Cleared after printing one warning about a non-polymer entity
	private boolean fWarnNonPolymer = true;


	/**
	 * Prepared on the first validate call and reused while non-null.
	 */
	private PreparedStatement fEntityQuery = null;
	private PreparedStatement fRestypeQuery = null;
	private PreparedStatement fShiftQuery = null;
	private ResultSet rs = null;

	public CheckShiftStats(ErrorList errs, Config conf) {
		super(errs, conf);

		// Save our number
		fNum = NUMBER;

		// Extract our name from class name
		fName = className(this.getClass().getName());

		// Initalize error list item
		init(NUMBER);
	}

	/**
	 * Returns false only when an exception escapes the parse or a statement call; shift and parse
	 * problems go to fErrs and still return true.
	 */
	public boolean validate(Connection conn, Reader in) {

		// Class uses fErrs & fConf to push collected errors
		try {

			if(fEntityQuery == null) {
				fEntityQuery = conn.prepareStatement("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON v.TAGID=t.ID" +
						" WHERE t.NAME='_Entity.ID' AND v.VAL=?",
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
			}
			if(fRestypeQuery == null) {
				fRestypeQuery = conn.prepareStatement("SELECT ENTITY FROM ENTRYRESTYPES WHERE EID=?",
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
			}
			if(fShiftQuery == null) {
				fShiftQuery = conn.prepareStatement("SELECT s.SHIFTAVG,s.SHIFTSTD FROM CHEMSHIFTS s" +
						" JOIN ATOMS a  ON a.ID=s.ATOMID" +
						" JOIN RESIDUES r ON r.ID=a.RESID" +
						" JOIN RESTYPES t  ON t.ID=r.TYPEID" +
						" WHERE t.NAME=? AND r.LABEL=? AND a.NAME=?",
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
			}

			// Create a STAR lexer for the reader
			STARLexer lexer = new STARLexer(in);
			// Parse the input file
			new SansParser(lexer, this, this).parse();

			// Nulling these makes the next validate call prepare them again.
			if(rs != null) rs.close();
			fShiftQuery.close();
			fShiftQuery = null;
			fRestypeQuery.close();
			fRestypeQuery = null;

		} catch(Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			// Put a general error on the list so STARVALID knows
			fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "Caught exception, check error output"));
			return false;
		}
		return true;
	}

	// Handle lexer errors
	public void error(int line, int col, String s) {
		// Lexer errors are CRIT with code -1 at the reported line; the column only reaches stderr.
		fErrs.add(new Error(Severity.CRIT, NUMBER, -1, line, s));
		System.err.printf("Parse error in line %d, col %d: %s\n", line, col, s);
	}

	// Handle STAR file warnings
	public boolean warning(int line, int col, String msg) {
		// Parser warnings are recorded one level lower, as ERR.
		fErrs.add(new Error(Severity.ERR, NUMBER, -1, line, msg));
		System.err.printf("Parse warning in line %d, col %d: %s\n", line, col, msg);
		return false;
	}

	public boolean startSaveFrame(int line, String name) {
		fSfName = name;
		return false;
	}

	public boolean endSaveFrame(int line, String name) {
		fSfName = null;
		return false;
	}

	public boolean startLoop(int line) {
		fInLoop = true;
		fFirstRow = true;
		return false;
	}

	public boolean endLoop(int line) {
		// The last row of a loop has no following ID tag to trigger its check, so it is checked
		// here.
		if(fInShifts) checkShift();
		fInLoop = false;
		fInShifts = false;
		return false;
	}

	public boolean data(DataItemNode dn) {
		// Items outside a loop never hold shift rows.
		if(!fInLoop) return false;

		// Check for _Atom_chem_shift.ID, which signals that we're in
		// the chem shifts
		if(dn.getName().equals(TAG_SHIFTID)) {
			// The ID value marks a new row, so the row collected so far is checked first; any
			// columns placed before ID in the loop are stored before that check and land in the
			// previous row.
			fInShifts = true;
			if(fInShifts) {
				// Created once here; afterwards checkShift supplies the buffer.
				if(fLastRow == null) fLastRow = new Row();
				if(fFirstRow) {
					fFirstRow = false;
				} else {
					// Check values previously saved
					checkShift();
				}
			}
		}

		if(fInShifts) {

			// Check things not requiring a connection (entity ID)
			if(dn.getName().equals(TAG_ENTITYID)) {
				// Only null, '?' and '.' are rejected; any other string, numeric or not, goes on
				// to the entity query. A rejected ID leaves fEntityId null, so checkShift skips
				// the row.
				if(dn.getValue() == null || dn.getValue().equals("?") || dn.getValue().equals(".")) {
					fErrs.add(new Error(Severity.ERR, NUMBER, 0, dn.getValueLine(),
							"Entity ID is not a number: %s", dn.getValue()));
					fEntityId = null;
				} else {
					fEntityId = dn.getValue();
				}
			}
			if(dn.getName().equals(TAG_SEQNO)) {

				// Re-enable the non-polymer warning when the sequence number changes
				if(fLastRow != null && fLastRow.seq != null) {
					// Example: a row with seq 5 in a non-polymer entity warns and clears
					// fWarnNonPolymer, and checkShift returns early so fLastRow still holds seq 5;
					// a next row with seq 5 matches and stays silent, while seq 6 re-enables the
					// warning.
					if(!fLastRow.seq.equals(dn.getValue())) {
						fWarnNonPolymer = true;
					}
				} else {
					// A null seq means the previous check ended with a fresh Row, so the warning
					// is enabled again.
					fWarnNonPolymer = true;
				}


				// fLastRow is non-null here because fInShifts is only set by an ID tag, which
				// creates it.
				fLastRow.seq = dn.getValue();
			}
			if(dn.getName().equals(TAG_RESLABEL)) {
				fLastRow.label = dn.getValue();
			}
			if(dn.getName().equals(TAG_ATOM)) {
				fLastRow.atom = dn.getValue();
			}
			if(dn.getName().equals(TAG_TYPE)) {
				fLastRow.type = dn.getValue();
			}
			if(dn.getName().equals(TAG_SHIFTVAL)) {
				try {
					// Unparseable values become NaN, which checkShift reports as not a number.
					fLastRow.shift = Float.parseFloat(dn.getValue());
				} catch(NumberFormatException e) {
					fLastRow.shift = Float.NaN;
				}
				// The shift value's line is the line used for every message about this row.
				fLastRow.line = dn.getValueLine();
			}

		}

		return false;
	}

	// Ignore method to handle interface
	public boolean comment(int line, String c) { return false; }
	public boolean startData(int line, String name) { return false; }
	public void endData(int line, String name) { return; }

	/**
	 * Checks fLastRow against the statistics, then clears per-row state; it needs fEntityId from
	 * the same row, and a row without one is skipped here with no further message.
	 */
	private void checkShift() {

		// If no entity ID yet, skip the checks
		if(fLastRow != null && fEntityId != null) {

			try {

				// If the shift is NaN, punt
				if(Float.isNaN(fLastRow.shift)) {
					// NaN rows get code 1 and are never looked up in the database.
					fErrs.add(new Error(Severity.ERR, NUMBER, 1, fLastRow.line, "Shift value is not a number: %s", fLastRow));
					return;
				}


				// Average and standard deviation from the statistics table
				float avg = Float.NaN;
				float std = Float.NaN;

				// Entity type derived from the residue type
				String sEntType = null;

				// Buffer for the out-of-range message
				StringBuffer sb = new StringBuffer();

				// Entity and residue-type lookups run only when the entity ID changes.
				// fLastEntityId is set only after the entity and its residue type are found, so an
				// unknown ID or an entity with no residue type is looked up again on every row.
				if(!fEntityId.equals(fLastEntityId)) {

					// See if this is a valid entity ID
					fEntityQuery.setString(1, fEntityId);
					rs = fEntityQuery.executeQuery();
					// No _Entity.ID value in the entry matching this ID means the ID is unknown;
					// the row is reported with code 2.
					if(!rs.next()) {
						fErrs.add(new Error(Severity.ERR, NUMBER, 2, fLastRow.line, "Invalid entity ID"));
						return;
					}		

					// Query the residue type
					String sResType = null;
					fRestypeQuery.setString(1, fEntityId);
					rs = fRestypeQuery.executeQuery();
					if(rs.next()) {
						sResType = rs.getString(1);
						if(rs.wasNull()) sResType = null;
					}
					// No residue type: warn with code 5 once, then stay silent until data sees the
					// sequence number change.
					if(sResType == null) {
						if(fWarnNonPolymer) {
							fErrs.add(new Error(Severity.WARN, NUMBER, 5, fLastRow.line, 
									"Cannot check shift value for %s",
									fLastRow.label));
						}
						fWarnNonPolymer = false;
						return;
					}
					// Any residue type containing 'polypeptide' is reduced to that word for the
					// statistics lookup; other types are used as stored.
					if(sResType.indexOf("polypeptide") > -1) {
						sEntType = "polypeptide";
					} else {
						sEntType = sResType;
					}				
					fLastEntityType = sEntType;
					fLastEntityId = fEntityId;

				}

				// Need query for average, stddev
				fShiftQuery.setString(1, fLastEntityType);
				fShiftQuery.setString(2, fLastRow.label);
				fShiftQuery.setString(3, fLastRow.atom);
				// Keyed by entity type, residue label and atom name; only the first result row is
				// read, and a missing row or NULL column leaves NaN.
				rs = fShiftQuery.executeQuery();
				if(rs.next()) {
					avg = rs.getFloat(1);
					if(rs.wasNull()) avg = Float.NaN;
					std = rs.getFloat(2);
					if(rs.wasNull()) std = Float.NaN;
				}

				// Missing statistics give a WARN with code 3 rather than an error.
				if(Float.isNaN(avg) || Float.isNaN(std)) {
					fErrs.add(new Error(Severity.WARN, NUMBER, 3, fLastRow.line,
							"No shift statistics for %s", fLastRow));
				} else if(fLastRow.shift < avg - 5.0f * std ||
						fLastRow.shift > avg + 5.0f * std) {
					// Flagged when the shift lies more than five standard deviations from the
					// mean; e.g. avg 50 and std 2 accept 40 to 60, so 62 gets code 4.
					sb.setLength(0);
					sb.append("Chemical shift value out of range [");
					sb.append(avg);
					sb.append(" +/- 5*");
					sb.append(std);
					sb.append("]: ");
					// The prefix is padded to 65 characters so the row text after it lines up in
					// the printed list.
					if(sb.length() < 65) {
						for(int i=sb.length(); i < 65; i++) sb.append(' ');
					}
					sb.append(fLastRow);
					fErrs.add(new Error(Severity.ERR, NUMBER, 4, fLastRow.line, sb.toString()));
				}

			} catch(SQLException e) {
				// Any SQL failure for this row is CRIT; the early return keeps fLastRow, so the
				// next row's tags overwrite it.
				fErrs.add(new Error(Severity.CRIT, NUMBER, -1, fLastRow.line,
						"DB exception, check error output"));
				System.err.println(e);
				e.printStackTrace();
				return;
			}
		}

		// Reset for the next row
		fLabel = null;
		fAtom = null;
		// Clearing fEntityId means each row must carry its own entity ID to be checked.
		fEntityId = null;
		fShift = Float.NaN;

		// Reached only when no early return was taken; the new Row also has a null seq, which data
		// uses to re-enable the non-polymer warning.
		fLastRow = new Row();

	}

	public static void usage() {
		System.err.print("Usage: java EDU.syriria.validator.functions.CheckShiftStats ");
		System.err.println("[-c FILE] [-i FILE] [-h]");
		System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
		System.err.println("  -i FILE: input file name (default: stdin)");
		System.err.println("  -h: print this message");
	}

	public static void main(String[] argv) {

		try {

			// Options are -c config file, -i input file and -h; -h or any unknown option prints
			// usage and returns without validating.
			Getopt g = new Getopt("CheckShiftStats", argv, "c:i:h");
			String cfile = null;
			String ifile = null;
			int c;
			while((c = g.getopt()) != -1) {
				switch (c) {
				case 'c': cfile = g.getOptarg(); break;
				case 'i': ifile = g.getOptarg(); break;
				case 'h':
				default:
					usage();
				return;
				}
			}

			Config conf;
			if(cfile == null) {
				conf = new Config();
			} else {
				conf = new Config(cfile);
			}

			ErrorList el = new ErrorList();

			Reader r;
			// Without -i the STAR text is read from standard input.
			if(ifile == null) {
				r = new BufferedReader(new InputStreamReader(System.in));
			} else {
				r = new BufferedReader(new FileReader(ifile));
			}

			Stardb db = new Star_DB(conf.getProperties());

			db.connect(true);

			// One validate call parses the whole input; errors are sorted and printed only if any
			// were collected.
			new CheckShiftStats(el, conf).validate(db.getConnection(), r);

			db.disconnect();
			r.close();

			if(el.size() > 0) {
				el.sort();
				el.printErrors(System.out);
			}

		} catch(Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	class Row {
		/**
		 * Stays -1 until the shift value tag is seen.
		 */
		int line = -1;
		String seq = null;
		String label = null;
		String atom = null;
		String type = null;
		float shift = Float.NaN;

		public String toString() {
			StringBuilder s = new StringBuilder();
			if(Integer.toString(line).length() < 6) {
				for(int i=Integer.toString(line).length(); i < 6; i++)
					s.append(' ');
			}
			s.append(seq);
			if(seq.length() < 5) {
				for(int i=seq.length(); i < 5; i++) s.append(' ');
			}
			s.append(' ');
			s.append(label);
			if(label.length() < 3) {
				for(int i=label.length(); i < 3; i++) s.append(' ');
			}
			s.append("  ");
			s.append(atom);
			if(atom.length() < 2) {
				for(int i=atom.length(); i < 2; i++) s.append(' ');
			}
			s.append("  ");
			s.append(type);
			if(type.length() < 2) {
				for(int i=type.length(); i < 2; i++) s.append(' ');
			}
			s.append("  ");
			if(!Float.isNaN(shift)) {
				s.append(shift);
				if(Float.toString(shift).length() < 9) {
					for(int i=Float.toString(shift).length(); i < 9; i++) s.append(' ');
				}
			} else {
				s.append(".        ");
			}
			s.append("  ");
			return s.toString();
		}
	}

}
