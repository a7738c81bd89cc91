/*
 * Checks the rows of a STAR chemical shift loop against an entry database and a reference atom
 * dictionary, adding each finding to the shared error list. validate prepares the SQL statements
 * and runs a STAR parser with this object as both content and error handler. The parser's data
 * callbacks fill one row at a time, and each finished row goes to validateRow when the loop's
 * first tag recurs or the loop ends. Per-residue state carries from one row to the next: methyl
 * protons seen, HIS, TRP and THR partner rows, and the previous row. Rows must therefore arrive in
 * file order.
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
import java.util.ArrayList;

public class CheckShiftLoop extends DataValidationFunction
 implements ErrorHandler, ContentHandler {
	private static final boolean DEBUG = false;
	public static final int NUMBER = 21;

  /**
   * One parsed loop row. -1, null and NaN mark values not read, and clear restores exactly the
   * constructor state so a single Row can be refilled for every loop row.
   */
  class Row {
		int eid;  // entity ID
		int seq; // sequence position
		String label; // residue name
		String atom;
		String atype;
		int isotope; // atom isotope
		float shift;
		int ambicode;
		int line;

		Row() {
			eid = -1;
			seq = -1;
			label = null;
			atom = null;
			atype = null;
			isotope = -1;
			shift = Float.NaN;
			ambicode = -1;
			line = -1;
		}

		void clear() {
			eid = -1;
			seq = -1;
			label = null;
			atom = null;
			atype = null;
			isotope = -1;
			shift = Float.NaN;
			ambicode = -1;
			line = -1;
		}

		/**
		 * Copies field by field, so a row can be kept for later comparison while fRow is cleared
		 * and refilled.
		 */
		public void copy(Row src) {
			eid = src.eid;
			seq = src.seq;
			label = src.label;
			atom = src.atom;
			atype = src.atype;
			isotope = src.isotope;
			shift = src.shift;
			ambicode = src.ambicode;
			line = src.line;
		}

		/**
		 * Emptiness is judged by the entity ID alone, so a row copied while its entity ID was
		 * never read still counts as empty.
		 */
		public boolean isEmpty() {
			return (eid == -1? true : false);
		}

		/**
		 * Joins the fields with colons in declaration order, e.g. 1:5:HIS:HD2:H:1:7.1:1:120.
		 */
		public String toString() {
			StringBuilder buf = new StringBuilder();

			buf.append(eid);
			buf.append(':');
			buf.append(seq);
			buf.append(':');
			buf.append(label);
			buf.append(':');
			buf.append(atom);
			buf.append(':');
			buf.append(atype);
			buf.append(':');
			buf.append(isotope);
			buf.append(':');
			buf.append(shift);
			buf.append(':');
			buf.append(ambicode);
			buf.append(':');
			buf.append(line);

			return buf.toString();
		}
	}

	/**
	 * An item whose name appears here marks the current loop as a shift loop. The *IDX constants
	 * below are positions in this array and choose which Row field an item fills.
	 */
	public static final String[] LOOP_TAGS = {
		"_Atom_chem_shift.ID",
		"_Atom_chem_shift.Entity_assembly_ID",
		"_Atom_chem_shift.Entity_ID",
		"_Atom_chem_shift.Comp_index_ID",
		"_Atom_chem_shift.Seq_ID",
		"_Atom_chem_shift.Comp_ID",
		"_Atom_chem_shift.Atom_ID",
		"_Atom_chem_shift.Atom_type",
		"_Atom_chem_shift.Atom_isotope_number",
		"_Atom_chem_shift.Auth_seq_ID",
		"_Atom_chem_shift.Auth_comp_ID",
		"_Atom_chem_shift.Auth_atom_ID",
		"_Atom_chem_shift.Val",
		"_Atom_chem_shift.Val_err",
		"_Atom_chem_shift.Assign_fig_of_merit",
		"_Atom_chem_shift.Ambiguity_code",
		"_Atom_chem_shift.Occupancy",
		"_Atom_chem_shift.Entry_ID",
		"_Atom_chem_shift.Sf_ID",
		"_Atom_chem_shift.Assigned_chem_shif_list_ID",
		"_Atom_chem_shift.Assembly_atom_ID",
		"_Atom_chem_shift.Resonance_ID"
	};

	/**
	 * For example, index 2 is _Atom_chem_shift.Entity_ID and index 12 is _Atom_chem_shift.Val.
	 */
	private static final int EIDIDX = 2;
	private static final int SEQIDX = 4;
	private static final int LBLIDX = 5;
	private static final int ATMIDX = 6;
	private static final int ATYPEIDX = 7;
	private static final int ISOIDX = 8;
	private static final int VALIDX = 12;
	private static final int AMBIDX = 15;

	private PreparedStatement fEntityQuery;
	private PreparedStatement fRescheckQuery;
	private PreparedStatement fRestypeQuery;
	private PreparedStatement fAtomQuery;
	private PreparedStatement fIsoQuery;
	private PreparedStatement fMethylQuery;
	/**
	 * Holds the most recent result set. Each query reassigns it, and validate closes whichever one
	 * is left after parsing.
	 */
	private ResultSet fRs;
	private String fSfName;
	/**
	 * True between startLoop and endLoop.
	 */
	private boolean fInLoop;
	/**
	 * Latches once any item name in the current loop is found in LOOP_TAGS, and is reset at loop
	 * end.
	 */
	private boolean fInShifts;
	/**
	 * Name of the first shift tag seen in the current loop; each time it recurs, a new row begins.
	 */
	private String fFirstTag;
	private Row fRow;
	/**
	 * Sequence position of the most recent row; stays -1 until the first one is read.
	 */
	private int fLastSeq;
	/**
	 * Set on a sequence change (and at start) so that validateRow finishes the previous residue's
	 * methyl check and loads the methyl list for the new one.
	 */
	private boolean fCheckResidue;
	/**
	 * Forces the _Entity_comp_index lookup for the next row, even if its entity and label match
	 * the previous row.
	 */
	private boolean fQueryResidue;
	private Row fHisDRow, fHisERow;
	private Row fTrpERow;
	private Row fThrGRow;
	private Row fLastRow;
	/**
	 * fMethyls holds the expected methyl proton names for the current residue label; fEntryMethyls
	 * holds the ones the loop actually lists.
	 */
	private ArrayList<String> fMethyls,
														fEntryMethyls; // methyl protons for this residue type
	
	public CheckShiftLoop(ErrorList errs, Config conf) {
		super(errs, conf);
		fEntityQuery = null;
		fRescheckQuery = null;
		fRestypeQuery = null;
		fAtomQuery = null;
		fIsoQuery = null;
		fMethylQuery = null;
		fRs = null;
		fSfName = null;
		fInLoop = false;
		fInShifts = false;
		fFirstTag = null;
		fRow = null;
		fLastSeq = -1;
		// Starts true so that the first validated row loads the methyl list for its residue.
		fCheckResidue = true;
		fQueryResidue = false;
		fHisDRow = null;
		fHisERow = null;
		fTrpERow = null;
		fThrGRow = null;
		fLastRow = null;
		fMethyls = null;
		fEntryMethyls = null;
		fNum = NUMBER;
		fName = className(getClass().getName());
		init(NUMBER);
	}

	/**
	 * Each statement is prepared only while its field is null, and all of them are closed and set
	 * back to null after a successful parse. The methyl lists and partner rows are created anew
	 * for each call. Any exception is printed, recorded as a critical error, and makes the result
	 * false.
	 */
	public boolean validate(Connection conn, Reader in) {
		try {
			if ( fEntityQuery == null )
				fEntityQuery = conn.prepareStatement("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME='_Entity.ID' AND v.VAL=?",
																						 ResultSet.TYPE_FORWARD_ONLY,
																						 ResultSet.CONCUR_READ_ONLY);

			// Bound as strings in the order entity ID, sequence position, residue label, which
			// matches v3, v1 and v2 of the join.
			if ( fRescheckQuery == null )
				// check the tables _Entity_comp_index for resonance ID, label
				fRescheckQuery = conn.prepareStatement("SELECT v1.VAL,v2.VAL FROM ENTRYVALS v1 JOIN ENTRYVALS v2 ON v2.LOOPID=v1.LOOPID AND v2.LOOPROW=v1.LOOPROW JOIN ENTRYVALS v3 ON v3.LOOPID=v2.LOOPID AND v3.LOOPROW=v1.LOOPROW JOIN ENTRYTAGS t1 ON t1.ID=v1.TAGID JOIN ENTRYTAGS t2 ON t2.ID=v2.TAGID JOIN ENTRYTAGS t3 ON t3.ID=v3.TAGID WHERE t1.NAME='_Entity_comp_index.ID' AND t2.NAME='_Entity_comp_index.Comp_ID' AND t3.NAME='_Entity_comp_index.Entity_ID' AND v3.VAL=? AND v1.VAL=? AND v2.VAL=?",
																ResultSet.TYPE_FORWARD_ONLY,
																ResultSet.CONCUR_READ_ONLY);

			if ( fRestypeQuery == null )
				fRestypeQuery = conn.prepareStatement("SELECT ENTITY FROM ENTRYRESTYPES WHERE EID=?",
																							ResultSet.TYPE_FORWARD_ONLY,
																							ResultSet.CONCUR_READ_ONLY);
			
			// Parameters are the residue type name from ENTRYRESTYPES, the residue label and the
			// atom name; the columns returned are atom type, pseudo-atom flag and atom ID.
			if ( fAtomQuery == null )
				// check residue label against type, check atom against atoms for that residue type
				fAtomQuery = conn.prepareStatement("SELECT a.TYPE,a.PSEUDO,a.ID FROM ATOMS a JOIN RESIDUES r ON r.ID=a.RESID JOIN RESTYPES t ON t.ID=r.TYPEID WHERE t.NAME=? AND r.LABEL=? AND a.NAME=?",
																					 ResultSet.TYPE_FORWARD_ONLY,
																					 ResultSet.CONCUR_READ_ONLY);
			
			if ( fIsoQuery == null )
				fIsoQuery = conn.prepareStatement("SELECT ISOTOPE FROM ISOTOPES WHERE TYPE=?",
																				ResultSet.TYPE_FORWARD_ONLY,
																				ResultSet.CONCUR_READ_ONLY);

			// Returns every methyl proton name listed for a residue label, which validateRow uses
			// to spot incomplete methyl groups.
			if ( fMethylQuery == null )
				fMethylQuery = conn.prepareStatement("SELECT ATOM30 FROM STAR3TO2 WHERE RESLABEL=?",
																						 ResultSet.TYPE_FORWARD_ONLY,
																						 ResultSet.CONCUR_READ_ONLY);

			fMethyls = new ArrayList<String>();
			fEntryMethyls = new ArrayList<String>();

			fHisDRow = new Row();
			fHisERow = new Row();
			fTrpERow = new Row();
			fThrGRow = new Row();

			// parse drives data, the loop callbacks and error/warning on this object, so every row
			// check runs inside this call.
			STARLexer lex = new STARLexer(in);
			SansParser parser = new SansParser(lex, this, this);
			parser.parse();

			// Only the last result set is still referenced, so only that one is closed here.
			if ( fRs != null )
				fRs.close();
			fEntityQuery.close();
			fEntityQuery = null;
			fRescheckQuery.close();
			fRescheckQuery = null;
			fRestypeQuery.close();
			fRestypeQuery = null;
			fAtomQuery.close();
			fAtomQuery = null;
			fIsoQuery.close();
			fIsoQuery = null;
			fMethylQuery.close();
			fMethylQuery = null;
			fMethyls.clear();
			fMethyls = null;
			fEntryMethyls.clear();
			fEntryMethyls = null;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1,
													"Caught exception, check error output"));
			return false;
		}

		return true;
	}

	/**
	 * Checks the completed fRow, with fLastRow holding the previous row; line is the line reported
	 * for most errors. The residue-change block must run first, because it finishes the previous
	 * residue's methyl check before reloading the lists for fRow's label. The entity type lookup
	 * comes last because an unknown type returns early and skips the atom and isotope checks.
	 */
	private void validateRow(int line)
	throws SQLException {
		// First, check if there's some new residue
		if ( fCheckResidue ) {
			// compare methyls featured at the end of the aliphatic
			// region of the spectrum
			if ( fMethyls.size() > 0 ) {
				// Runs only when the previous residue listed at least one of its expected methyl
				// protons; a residue with none listed is not checked.
				if ( fEntryMethyls.size() > 0 ) {
					// get missing methyl protons
					for (String methyl : fEntryMethyls)
						for (int i = 0; i < fMethyls.size(); ++i)
							if ( methyl.equals(fMethyls.get(i)) ) {
								// Removing each listed proton leaves in fMethyls only the expected
								// protons the entry lacks. The break means each listed name
								// removes a single copy.
								fMethyls.remove(i);
								break;
							}

					// Three leftovers that share their first three characters form one whole
					// missing methyl group and pass. For example, expected HD11..HD13 and
					// HD21..HD23 with only HD11..HD13 listed leaves HD21, HD22 and HD23, all
					// starting with HD2, so no error is raised. Any other count is reported on the
					// previous residue's last row, as are three leftovers with different prefixes.
					if ( fMethyls.size() > 0 ) {
						if ( fMethyls.size() != 3 ) {
							fErrs.add(new Error(Severity.ERR, NUMBER, NUMBER,
																	fLastRow.line,
																	"Incorrect count of methyl protons: %d\n",
																	fEntryMethyls.size()));
						} else {
							String methyl = fMethyls.get(0).substring(0, 3);

							if ( !methyl.equals(fMethyls.get(1).substring(0, 3)) ) {
								fErrs.add(new Error(Severity.ERR, NUMBER, NUMBER,
																		fLastRow.line,
																		"Incorrect count of methyl protons: %d\n",
																		fEntryMethyls.size()));
							} else if ( !methyl.equals(fMethyls.get(2).substring(0, 3)) ) {
								fErrs.add(new Error(Severity.ERR, NUMBER, NUMBER,
																		fLastRow.line,
																		"Incorrect count of methyl protons: %d\n",
																		fEntryMethyls.size()));
							} else {
								methyl = fMethyls.get(1).substring(0, 3);

								if ( !methyl.equals(fMethyls.get(2).substring(0, 3)) ) {
									fErrs.add(new Error(Severity.ERR, NUMBER, NUMBER,
																			fLastRow.line,
																			"Incorrect count of methyl protons: %d\n",
																			fEntryMethyls.size()));
								}
							}
						}
					}
				}
			}

			// Cleared before loading the new residue so that names from two residues never mix.
			fMethyls.clear();
			fEntryMethyls.clear();

			fCheckResidue = false;

			// cleanup
			fHisDRow.clear();
			fHisERow.clear();
			fTrpERow.clear();
			fThrGRow.clear();

			// get residue methyl protons for the new residue
			if ( fMethyls.size() < 3 ) {
				// Each result row adds one name. A label with no rows leaves the list empty, which
				// turns the methyl check off for this residue.
				fMethylQuery.setString(1, fRow.label);
				fRs = fMethylQuery.executeQuery();
				for (int j = 0; fRs.next(); ++j)
					fMethyls.add(fRs.getString(1));
			}
		}

		// Decides whether this row's residue is looked up in _Entity_comp_index.
		boolean check_res = true;
		
		// Unless a new sequence position forced the lookup, a row with the same entity and label
		// as the previous row skips it, so the second and later atoms of one residue are not
		// looked up again. A missing label on either row ends this row's checks with a warning.
		if ( !fQueryResidue ) {
			if ( fLastRow.label == null
					 || fRow.label == null ) {
				fErrs.add(new Error(Severity.WARN, NUMBER, -1, line,
														"Invalid row: missing residue label or atom name"));
				return;
			}
			
			if ( fLastRow != null
					 && fLastRow.eid == fRow.eid
					 && fLastRow.label.equals(fRow.label) )
				check_res = false;
		}
		
		if ( check_res ) {
			if ( fRow.eid >= 0 ) {
				// Commits any open transaction and switches to auto-commit before running the
				// lookup.
				if ( !fRescheckQuery.getConnection().getAutoCommit() )
					fRescheckQuery.getConnection().commit();
				fRescheckQuery.getConnection().setAutoCommit(true);
				fRescheckQuery.setString(1, Integer.toString(fRow.eid));
				fRescheckQuery.setString(2, Integer.toString(fRow.seq));
				fRescheckQuery.setString(3, fRow.label);
				fRs = fRescheckQuery.executeQuery();

				if ( !fRs.next() ) {
					// no results
					fErrs.add(new Error(Severity.ERR, NUMBER, 7, line,
															"Can't find residue in _Entity_comp_index loop: %d %s (check Entity_ID?)",
															fRow.seq, fRow.label));
				}

				// Cleared only after a lookup with a non-negative entity ID, so a row without one
				// leaves the following row forced to look up as well.
				fQueryResidue = false;
			} else {
				// eid stays -1 when the entity item was absent or failed to parse, which leads
				// here.
				fErrs.add(new Error(Severity.ERR, NUMBER, 0, line,
														"Entity ID is not a number: %d %s",
														fRow.seq, fRow.label));
			}
		}

		// record if found a methyl proton of interest for this residue
		for (String methyl : fMethyls)
			if ( methyl.equals(fRow.atom) ) {
				// Records the atom if it names an expected methyl proton; the break adds at most
				// one entry per row.
				fEntryMethyls.add(fRow.atom);
				break;
			}

		// Every check below reads both label and atom, so a row lacking either stops here.
		if ( fRow.label == null
				 || fRow.atom == null ) {
			fErrs.add(new Error(Severity.WARN, NUMBER, -1, line,
													"Invalid row: missing residue label or atom name"));
			return;
		}

		// check THR had an HG1
		if ( fRow.label.equals("THR") && fRow.atom.equals("HG1") )
			fErrs.add(new Error(Severity.ERR, NUMBER, 12, line,
													"Found THR:HG1"));

		// check HIS values for HD1/HD2, HE1/HE2 values are not same
		if ( fRow.label.equals("HIS")
				 && (fRow.atom.equals("HD1") || fRow.atom.equals("HD2")) ) {
			// The first HD1 or HD2 of the residue is kept, and a later one with the same entity
			// and an equal non-NaN shift is reported. Shifts compare with exact float equality:
			// 7.10 and 7.1 parse equal, but 7.10 and 7.11 do not.
			if ( fHisDRow.isEmpty() )
				fHisDRow.copy(fRow);
			else if ( fHisDRow.eid == fRow.eid
								&& !Float.isNaN(fHisDRow.shift)
								&& !Float.isNaN(fRow.shift)
								&& fHisDRow.shift == fRow.shift )
				fErrs.add(new Error(Severity.ERR, NUMBER, 13, line,
														"Found identical shifts for HIS HD1 and HD2"));
		}
		
		if ( fRow.label.equals("HIS")
				 && (fRow.atom.equals("HE1") || fRow.atom.equals("HE2")) ) {
			// Same scheme, plus the rule that the two atom names must differ, so a repeated HE1 is
			// never compared with itself.
			if ( fHisERow.isEmpty() )
				fHisERow.copy(fRow);
			else if ( fHisERow.eid == fRow.eid
								&& !fHisERow.atom.equals(fRow.atom)
								&& !Float.isNaN(fHisERow.shift)
								&& !Float.isNaN(fRow.shift)
								&& fHisERow.shift == fRow.shift )
				fErrs.add(new Error(Severity.ERR, NUMBER, 14, line,
														"Found identical shifts for HIS HE1 and HE2"));
		}

		// check TRP values for HE1/HE3
		if ( fRow.label.equals("TRP")
				 && (fRow.atom.equals("HE1") || fRow.atom.equals("HE3")) ) {
			// Same scheme as HIS HD, applied to HE1 and HE3.
			if ( fTrpERow.isEmpty() )
				fTrpERow.copy(fRow);
			else if ( fTrpERow.eid == fRow.eid
								&& !Float.isNaN(fTrpERow.shift)
								&& !Float.isNaN(fRow.shift)
								&& fTrpERow.shift == fRow.shift )
				fErrs.add(new Error(Severity.ERR, NUMBER, 15, line,
														"Found identical shifts for TRP HE1 and HE3"));
		}

		// check THR values for methyl HG1/HG2
		if ( fRow.label.equals("THR") ) {
			// Each HG1 (already reported above) replaces the stored row, and any later atom whose
			// name contains HG2, such as HG21, is compared with it. After a residue change
			// fThrGRow.eid is -1, so without an HG1 in this residue the entity test fails and
			// nothing is reported.
			if ( fRow.atom.equals("HG1") ) {
				fThrGRow.copy(fRow);
			}	else if ( fRow.atom.indexOf("HG2") > -1
							 && fThrGRow.eid == fRow.eid
							 && !Float.isNaN(fThrGRow.shift)
							 && !Float.isNaN(fRow.shift)
							 && fThrGRow.shift == fRow.shift )
				fErrs.add(new Error(Severity.ERR, NUMBER, 19, line,
														"Found identical shifts for THR HG1 and HG2"));
		}

		// check for duplicate atoms
		if ( fLastRow != null
				 && fLastRow.eid != -1
				 && fRow.atom.equals(fLastRow.atom)
				 && fLastRow.seq == fRow.seq )
			fErrs.add(new Error(Severity.ERR, NUMBER, 18, line,
													"Duplicate atom: %s", fRow.atom));

		// entity ID
		String restype = null;
		// Maps the entity ID to its polymer type; no row, or a NULL value, leaves restype null.
		fRestypeQuery.setString(1, Integer.toString(fRow.eid));
		fRs = fRestypeQuery.executeQuery();
		if ( fRs.next() ) {
			restype = fRs.getString(1);
			if ( fRs.wasNull() )
				restype = null;
		}

		// Without a type the atom dictionary can't be used. The entity ID is only checked for
		// existence among _Entity.ID values, and the row's checks end here whether or not it
		// exists.
		if ( restype == null ) {
			// check if the entity ID is real
			fEntityQuery.setString(1, Integer.toString(fRow.eid));
			fRs = fEntityQuery.executeQuery();
			if ( !fRs.next() ) {
				// no results
				fErrs.add(new Error(Severity.ERR, NUMBER, 8, line,
														"Invalid entity ID: %s", fRow.eid));
			}
			return;
		}
				
		// Any type containing "polypeptide" is reduced to that word before the dictionary lookup.
		if ( restype.indexOf("polypeptide") > -1 )
			restype = "polypeptide";

		int atomid = -1;

		// residue label/atom
		fAtomQuery.setString(1, restype);
		fAtomQuery.setString(2, fRow.label);
		fAtomQuery.setString(3, fRow.atom);
		fRs = fAtomQuery.executeQuery();

		// Only the first matching dictionary atom is read.
		if ( fRs.next() ) {
			atomid = fRs.getInt(3);

			// check atom type
			fRs.getString(1);
			// getString above is called only so that wasNull reports on column 1. A NULL
			// dictionary type skips the comparison; any other value must equal the row's atype
			// exactly.
			if ( !fRs.wasNull()
					 && !(fRs.getString(1).equals(fRow.atype)) )
				fErrs.add(new Error(Severity.ERR, NUMBER, 9, line,
														"Invalid atom type, expected: %s",
														fRs.getString(1)));

			// pseudo atom usage
			if ( fRs.getString(2).equals("Y") )
				fErrs.add(new Error(Severity.ERR, NUMBER, 10, line,
														"Pseudo atom: %s", fRow.atom));
		} else {
			// No dictionary atom matches this type, label and name.
			fErrs.add(new Error(Severity.ERR, NUMBER, 11, line,
													"Invalid atom: %s", fRow.atom));
		}
		
		// check atom type isotope
		if ( fRow.atype != null) {
			// Runs only when both the atom type and the isotope were read; isotope stays -1 when
			// its item was absent or not a number.
			if (fRow.isotope > -1 ) {
				boolean found = false;

				fIsoQuery.setString(1, fRow.atype);
				fRs = fIsoQuery.executeQuery();
				// Any single ISOTOPES row for the type that equals the row's isotope number
				// accepts it.
				while ( fRs.next() )
					if ( fRs.getInt(1) == fRow.isotope ) {
						found = true;
						break;
					}

				if ( ! found )
					fErrs.add(new Error(Severity.ERR, NUMBER, 17, line,
															"Invalid isotope: %s", fRow.isotope));
			}
		}
	}

	/**
	 * Print out command-line usage message
	 */
	public static void usage() {
		System.err.print("Usage: java EDU.syriria.validator.functions.CheckShiftLoop ");
		System.err.println("[-c FILE] [-i FILE] [-h]");
		System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
		System.err.println("  -i FILE: input file name (default: stdin)");
		System.err.println("  -h: print this message");
	}

	/**
	 * Main method, run function from command line. Use stdin for data
	 * to validate unless an input file is given.
	 */
	public static void main(String args[]) {
		try {
			// Options c and i take an argument; h does not.
			Getopt getopt = new Getopt("CheckShiftLoop", args, "c:i:h");
			int opt;
			String conffile = null, infile = null;

			while ( (opt = getopt.getopt()) != -1) {
				switch(opt) {
				case 'c':
					conffile = getopt.getOptarg();
					break;
				case 'i':
					infile = getopt.getOptarg();
					break;
				default:
					// Both -h and any unrecognised option print the usage and end the run without
					// validating.
					CheckShiftLoop.usage();
					return;
				}
			}

			Config conf;

			if ( conffile == null )
				conf = new Config();
			else
				conf = new Config(conffile);

			ErrorList errs = new ErrorList();

			Reader in;

			if ( infile == null )
				in = new BufferedReader(new InputStreamReader(System.in));
			else
				in = new BufferedReader(new FileReader(infile));

			// The timings printed to standard error are milliseconds since this point, so each one
			// is cumulative.
			long start = System.currentTimeMillis();

			Stardb star = new Star_DB(conf.getProperties());
			star.connect(true);

			System.err.println("DB open: " + (System.currentTimeMillis() - start));

			CheckShiftLoop chk = new CheckShiftLoop(errs, conf);
			// Failures show up as entries in errs, which are printed below.
			chk.validate(star.getConnection(), in);

			System.err.println("Validated: " + (System.currentTimeMillis() - start));

			star.disconnect();
			in.close();

			// Errors are sorted and written to standard output only if there are any; an
			// error-free run prints nothing there.
			if ( errs.size() > 0 ) {
				errs.sort();
				errs.printErrors(System.out);
			}

			System.err.println("Elapsed: " + (System.currentTimeMillis() - start));
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	public void endData(int line, String name) {}

	public boolean startData(int line, String name) {
		return false;
	}

	/**
	 * Parse errors become critical entries and parse warnings become plain errors. Both are also
	 * echoed to standard error with their line and column.
	 */
	public void error(int line, int column, String message) {
		fErrs.add(new Error(Severity.CRIT, NUMBER, -1, line, message));
		System.err.printf("Parse error in line %d, col %d: %s\n",
										 line, column, message);
	}

	public boolean warning(int line, int column, String message) {
		fErrs.add(new Error(Severity.ERR, NUMBER, -1, line, message));
		System.err.printf("Parse warning in line %d, col %d: %s\n",
										 line, column, message);
		return false;
	}

	/**
	 * Holds the current save frame name, and is null between frames.
	 */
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
		return false;
	}

	/**
	 * The row still being filled when the loop closes has no following marker, so it is validated
	 * here, using the line before the loop end as its line. Clearing fRow and fFirstTag makes the
	 * next loop start shift detection and row marking afresh, while fLastRow is kept.
	 */
	public boolean endLoop(int line) {
		fInLoop = false;
		fInShifts = false;
		if ( fRow != null ) {
			try {
				validateRow(line-1);
			} catch (SQLException e) {
				fErrs.add(new Error(Severity.CRIT, NUMBER, 1, line-1,
														"DB exception, check error output"));
				System.err.println(e);
				e.printStackTrace();
				return false;
			}
		}
		fRow = null;
		fFirstTag = null;

		return false;
	}

	/**
	 * Items outside loops are ignored, as are a loop's items until one of its names appears in
	 * LOOP_TAGS. The first shift tag seen becomes the row marker, and each time it recurs the row
	 * built so far is complete: it is validated, copied into fLastRow and cleared for reuse. For
	 * example, with ID as the first tag, the second ID value triggers validation of row one.
	 */
	public boolean data(DataItemNode node) {
		if ( !fInLoop )
			return false;

		if ( !fInShifts ) {
			// check if this is a chemical shift loop
			for (int i = 0; i < LOOP_TAGS.length; ++i)
				if ( LOOP_TAGS[i].equals(node.getName()) ) {
					fInShifts = true;
					break;
				}
		}

		if ( !fInShifts )
			return false;

		if ( fFirstTag == null )
			fFirstTag = node.getName();

		if ( fFirstTag.equals(node.getName()) ) {
			// new row
			if ( fLastRow == null )
				fLastRow = new Row();

			if ( fRow != null ) {
				try {
					// The line before the new marker's value is reported as the finished row's
					// line.
					validateRow(node.getValueLine()-1);
					fLastRow.copy(fRow);
					fRow.clear();
				} catch (SQLException e) {
					fErrs.add(new Error(Severity.CRIT, NUMBER, 1, node.getValueLine(),
															"DB exception, check error output"));
					System.err.println(e);
					e.printStackTrace();
					return false;
				}
			} else {
				// First marker of the loop: there is nothing to validate yet, so only a row is
				// started.
				fRow = new Row();
			}
		} else {
			// row item
			for (int i = 0; i < LOOP_TAGS.length; ++i)
				if ( LOOP_TAGS[i].equals(node.getName()) )
					switch (i) {
					// A parse failure is reported and the item returns early, leaving eid at -1.
					case EIDIDX:
						try {
							fRow.eid = Integer.parseInt(node.getValue());
						} catch (NumberFormatException e) {
							fErrs.add(new Error(Severity.ERR, NUMBER, 0,
																	node.getValueLine(),
																	"Entity ID is not a number: %s",
																	node.getValue()));
							return false;
						}
						break;
					case SEQIDX: // residue seq
						try {
							fRow.seq = Integer.parseInt(node.getValue());
						} catch (NumberFormatException e) {
							fErrs.add(new Error(Severity.ERR, NUMBER, 1,
																	node.getValueLine(),
																	"Residue sequence is not a number: %s",
																	node.getValue()));
							return false;
						}
						// The seq item's line becomes the row's line, which a methyl error for the
						// residue later reports.
						fRow.line = node.getValueLine();
						// The first seq of the run forces the residue lookup. A later change of
						// seq also flags the residue change, which validateRow handles once this
						// row is complete.
						if ( fLastSeq < 0 ) {
							fLastSeq = fRow.seq;
							fQueryResidue = true;
						}
						
						if ( fLastSeq != fRow.seq ) {
							// new residue: methyl proton list gets reset on next row check
							fLastSeq = fRow.seq;
							fCheckResidue = true;
							fQueryResidue = true;
						}
						break;
					case LBLIDX: // residue type
						// Null, "." and "?" all count as missing, and the row keeps a null label.
						if ( node.getValue() == null
								 || node.getValue().equals(".")
								 || node.getValue().equals("?") ) {
							fErrs.add(new Error(Severity.ERR, NUMBER, 2,
																	node.getValueLine(),
																	"Missing residue label: %s",
																	node.getValue()));
							return false;
						}
						fRow.label = node.getValue();
						break;
					case ATMIDX:
						if ( node.getValue() == null
								 || node.getValue().equals(".")
								 || node.getValue().equals("?") ) {
							fErrs.add(new Error(Severity.ERR, NUMBER, 3,
																	node.getValueLine(),
																	"Missing atom name: %s",
																	node.getValue()));
							return false;
						}
						fRow.atom = node.getValue();
						break;
					case ATYPEIDX:
						if ( node.getValue() == null
								 || node.getValue().equals(".")
								 || node.getValue().equals("?") ) {
							fErrs.add(new Error(Severity.ERR, NUMBER, 4,
																	node.getValueLine(),
																	"Missing atom type: %s", node.getValue()));
							return false;
						}
						fRow.atype = node.getValue();
						break;
					case ISOIDX:
						try {
							fRow.isotope = Integer.parseInt(node.getValue());
						} catch (NumberFormatException e) {
							fErrs.add(new Error(Severity.ERR, NUMBER, 5,
																	node.getValueLine(),
																	"Atom isotope is not a number: %s",
																	node.getValue()));
							return false;
						}
						break;
					// A value that does not parse, such as ".", becomes NaN, which the
					// identical-shift checks skip.
					case VALIDX:
						try {
							fRow.shift = Float.parseFloat(node.getValue());
						} catch (NumberFormatException e) {
							fRow.shift = Float.NaN;
						}
						break;
					// An unparseable ambiguity code leaves ambicode at -1 without recording an
					// error.
					case AMBIDX:
						try {
							fRow.ambicode = Integer.parseInt(node.getValue());
						} catch (NumberFormatException e) {
							return false;
						}
					}
		}

		return false;
	}

	public boolean comment(int line, String text) {
		return false;
	}
}
