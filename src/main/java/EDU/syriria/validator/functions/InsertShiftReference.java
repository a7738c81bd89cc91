/*
 * Adds default chemical-shift reference rows to the chem_shift_reference saveframes held in the
 * star database. edit selects the ID of every such saveframe and passes each one to
 * updateSaveframe. updateSaveframe reads the saveframe's IUPAC_default_* flags. For each flag set
 * to Y whose 1H, 13C, 15N or 31P row is not yet in the _Chem_shift_ref loop, it calls insertRow to
 * append that row, creating the loop on demand and numbering rows after the loop's highest
 * existing row. main parses options, builds the configuration and database, connects, runs edit,
 * disconnects and prints any collected errors.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.sdbException;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Function to add missing reference compounds
 * 
 */
public class InsertShiftReference extends EditingFunction {
	private static final boolean DEBUG = false;
	/**
	 * Identifies this function: it is stored in fNum, passed to init and attached to every Error
	 * this class reports.
	 */
	public static final int NUMBER = 87;
	public static final String[] ERRS = {};

	/**
	 * Sets the inherited function number and name before init is called with the same NUMBER.
	 */
	public InsertShiftReference(ErrorList errs, Config conf, Stardb star) {
		super(errs, conf, star);
		fNum = new Integer(NUMBER);
		fName = className(this.getClass().getName());
		init(NUMBER);
	}

	/**
	 * This function updates the _Chem_shift_ref frames to include default
	 * reference compounds if they don't already exist.
	 * 
	 * @param interactive
	 *            not used; the DB changes are always made.
	 */
	public boolean edit(boolean interactive) {
		// An SQLException or sdbException, including one thrown while updating a single saveframe,
		// ends the loop, so later saveframes are not processed. The failure goes to standard error
		// and, when an error list was supplied, is also recorded as an Error under NUMBER before
		// false is returned.
		try {
			// get frame IDs of all saveframes of category
			// chem_shift_reference
			Statement st = fStar.getQueryStatement();
			// Each matching saveframe is updated in turn while this result set is still open.
			String q = "SELECT ID FROM ENTRYSFS WHERE CATEGORY='chem_shift_reference'";
			ResultSet rs = st.executeQuery(q);
			while (rs.next()) {
				int sfid = rs.getInt(1);
				updateSaveframe(sfid);
			}
			// close up shop
			rs.close();
			st.close();
		} catch (SQLException se) {
			System.err.println(se.getMessage());
			se.printStackTrace();
			if (fErrs != null) {
				fErrs.add(new EDU.syriria.validator.Error(true, NUMBER, -1, -1,
						"DB exception, check error output"));
			}
			return false;
		} catch (sdbException se) {
			System.err.println(se.getMessage());
			se.printStackTrace();
			if (fErrs != null) {
				fErrs.add(new EDU.syriria.validator.Error(true, NUMBER, -1, -1,
						"Stardb exception, check error output"));
			}
			return false;
		}
		return true;
	}

	/**
	 * Update the reference saveframe.
	 */
	public void updateSaveframe(int sfid) throws SQLException, sdbException {
		// prepare to check for the existance 1H,13C,15N,31P entries
		PreparedStatement ps = fStar
				.getPreparedQuery("SELECT v1.VAL,v2.VAL,v3.VAL FROM "
						+ "ENTRYTAGS t1,ENTRYVALS v1,ENTRYTAGS t2,ENTRYVALS v2,"
						+ "ENTRYTAGS t3,ENTRYVALS v3 WHERE "
						+ "t1.NAME='_Chem_shift_ref.Atom_type' AND "
						+ "t2.NAME='_Chem_shift_ref.Atom_isotope' AND "
						+ "t3.NAME='_Chem_shift_ref.Indirect_shift_ratio' AND "
						+ "v1.VAL=? AND v2.VAL=? AND v3.VAL=? AND "
						+ "t1.ID=v1.TAGID AND t2.ID=v2.TAGID AND "
						+ "t3.ID=v3.TAGID AND t1.SFID=t2.SFID AND "
						+ "t2.SFID=t3.SFID AND v1.LOOPROW=v2.LOOPROW AND "
						+ "v2.LOOPROW=v3.LOOPROW AND t1.SFID=?");
		// Parameter 4 stays fixed for this saveframe, and parameters 1 to 3 are bound per isotope
		// below. A match needs type, isotope and ratio in the same loop row, and the bound strings
		// must equal exactly what insertRow writes; otherwise a rerun would add the same row
		// again.
		ps.setInt(4, sfid);
		ResultSet rs = null;
		StringBuffer sql = new StringBuffer();
		// identify the _Chem_shift_ref.Atom_type loop
		int[] ids = Entry.getLoopIDs(fStar, sfid, "_Chem_shift_ref.Atom_type");
		// -1 marks a saveframe without an Atom_type loop. It is replaced by the ID from
		// Entry.insertLoop only when a row is actually needed, so a frame with no Y flags gets no
		// empty loop.
		int lpid = -1;
		if (ids == null)
			lpid = -1; // no loop yet
		else
			lpid = ids[0]; // TODO: handle case of multiple matching loops
		// Index for the next inserted row: 0 for a new loop, otherwise one past the highest
		// LOOPROW. For example, existing rows 0 to 2 give 3. If the loop holds no values, MAX
		// yields SQL NULL, getInt returns 0, and insertion starts at 1.
		int maxRow = 0;
		// find the maximum row in the loop
		Statement st = fStar.getQueryStatement();
		ResultSet maxRS = null;
		if (lpid >= 0) {
			sql.append("SELECT MAX(LOOPROW) FROM ENTRYVALS WHERE LOOPID=");
			sql.append(lpid);
			maxRS = st.executeQuery(sql.toString());
			if (maxRS.next()) {
				maxRow = maxRS.getInt(1) + 1; // prepare for the next row
			}
		}
		// now check the saveframe for the IUPAC_default compounds
		sql.setLength(0);
		sql
				.append("SELECT t.NAME,v.VAL FROM ENTRYTAGS t,ENTRYVALS v WHERE t.SFID=");
		sql.append(sfid);
		sql
				.append(" AND t.NAME LIKE '_Chem_shift_reference.IUPAC_default_%'");
		sql.append(" AND v.TAGID=t.ID");
		ResultSet rrs = st.executeQuery(sql.toString());
		while (rrs.next()) {
			// IUPAC_default must be 'Y' for us to consider this reference
			rrs.getString(2);
			if (rrs.wasNull())
				continue;
			// Only values whose first non-blank character is y or Y count: 'yes' passes, while 'N'
			// does not.
			if (Character.toUpperCase(rrs.getString(2).trim().charAt(0)) != 'Y')
				continue;
			// check the IUPAC_Default tag to see which one it is
			String tn = rrs.getString(1);
			if (tn.equals("_Chem_shift_reference.IUPAC_default_1H")) {
				ps.setString(1, "H");
				ps.setString(2, "1");
				ps.setString(3, "1.0");
				rs = ps.executeQuery();
				// No row in this saveframe has H, 1 and 1.0 together, so one is added. maxRow is
				// advanced so that the next isotope gets its own row.
				if (!rs.next()) { // imidiately above wasn't hit, record this
									// data
					if (lpid < 0) { // no loop yet
						// The loop is created on the first missing row, and later isotopes in this
						// call reuse lpid.
						lpid = Entry.insertLoop(fStar, sfid,
								"_Chem_shift_ref.Atom_type");
					}
					insertRow(sfid, lpid, maxRow, 'H');
					maxRow++;
				}
			}
			// Same pattern as 1H, using the 13C values; the 15N and 31P blocks below repeat it
			// with their own strings.
			if (tn.equals("_Chem_shift_reference.IUPAC_default_13C")) {
				ps.setString(1, "C");
				ps.setString(2, "13");
				ps.setString(3, "0.251449530");
				rs = ps.executeQuery();
				if (!rs.next()) { // imidiately above wasn't hit, record this
									// data
					if (lpid < 0) { // no loop yet
						lpid = Entry.insertLoop(fStar, sfid,
								"_Chem_shift_ref.Atom_type");
					}
					insertRow(sfid, lpid, maxRow, 'C');
					maxRow++;
				}
			}
			if (tn.equals("_Chem_shift_reference.IUPAC_default_15N")) {
				ps.setString(1, "N");
				ps.setString(2, "15");
				ps.setString(3, "0.101329118");
				rs = ps.executeQuery();
				if (!rs.next()) { // imidiately above wasn't hit, record this
									// data
					if (lpid < 0) { // no loop yet
						lpid = Entry.insertLoop(fStar, sfid,
								"_Chem_shift_ref.Atom_type");
					}
					insertRow(sfid, lpid, maxRow, 'N');
					maxRow++;
				}
			}
			if (tn.equals("_Chem_shift_reference.IUPAC_default_31P")) {
				ps.setString(1, "P");
				ps.setString(2, "31");
				ps.setString(3, "0.404808636");
				rs = ps.executeQuery();
				if (!rs.next()) { // imidiately above wasn't hit, record this
									// data

					if (lpid < 0) { // no loop yet
						lpid = Entry.insertLoop(fStar, sfid,
								"_Chem_shift_ref.Atom_type");
					}
					insertRow(sfid, lpid, maxRow, 'P');
					maxRow++;
				}
			}
		}
		// close up shop
		if (rs != null)
			rs.close();
		ps.close();
		if (rrs != null)
			rrs.close();
		st.close();
	}

	/**
	 * Writes one complete row at index row of loop lpid. Every type gets DSS, the atom type,
	 * methyl protons, ppm and a shift of 0.0, followed by the type's reference type, isotope and
	 * indirect ratio, plus Ref_method internal for H only. Each tag must already exist in the
	 * saveframe; a missing one throws sdbException after the row's earlier values have been
	 * inserted. An atype other than H, C, N or P receives only the common values.
	 */
	public void insertRow(int sfid, int lpid, int row, char atype)
			throws sdbException, SQLException {
		int tid;
		tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Mol_common_name");
		if (tid < 0)
			throw new sdbException("No _Chem_shift_ref.Mol_common_name tag");
		Entry.insertLoopValue(fStar, lpid, tid, row, "DSS");
		tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Atom_type");
		if (tid < 0)
			throw new sdbException("No _Chem_shift_ref.Atom_type tag");
		Entry.insertLoopValue(fStar, lpid, tid, row, Character.toString(atype));
		tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Atom_group");
		if (tid < 0)
			throw new sdbException("No _Chem_shift_ref.Atom_group tag");
		Entry.insertLoopValue(fStar, lpid, tid, row, "methyl protons");
		tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Chem_shift_units");
		if (tid < 0)
			throw new sdbException("No _Chem_shift_ref.Chem_shift_units tag");
		Entry.insertLoopValue(fStar, lpid, tid, row, "ppm");
		tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Chem_shift_val");
		if (tid < 0)
			throw new sdbException("No _Chem_shift_ref.Chem_shift_val tag");
		Entry.insertLoopValue(fStar, lpid, tid, row, "0.0");
		// finalize the row with data from above
		switch (atype) {
		case 'H':
			tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Ref_type");
			if (tid < 0)
				throw new sdbException("No _Chem_shift_ref.Ref_type tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "direct");
			tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Ref_method");
			if (tid < 0)
				throw new sdbException("No _Chem_shift_ref.Ref_method tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "internal");
			tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Atom_isotope");
			if (tid < 0)
				throw new sdbException("No _Chem_shift_ref.Atom_isotope tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "1");
			tid = Entry.getTagID(fStar, sfid,
					"_Chem_shift_ref.Indirect_shift_ratio");
			if (tid < 0)
				throw new sdbException(
						"No _Chem_shift_ref.Indirect_shift_ratio tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "1.0");
			break;
		case 'N':
			tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Ref_type");
			if (tid < 0)
				throw new sdbException("No _Chem_shift_ref.Ref_type tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "indirect");
			tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Atom_isotope");
			if (tid < 0)
				throw new sdbException("No _Chem_shift_ref.Atom_isotope tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "15");
			tid = Entry.getTagID(fStar, sfid,
					"_Chem_shift_ref.Indirect_shift_ratio");
			if (tid < 0)
				throw new sdbException(
						"No _Chem_shift_ref.Indirect_shift_ratio tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "0.101329118");
			break;
		case 'C':
			tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Ref_type");
			if (tid < 0)
				throw new sdbException("No _Chem_shift_ref.Ref_type tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "indirect");
			tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Atom_isotope");
			if (tid < 0)
				throw new sdbException("No _Chem_shift_ref.Atom_isotope tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "13");
			tid = Entry.getTagID(fStar, sfid,
					"_Chem_shift_ref.Indirect_shift_ratio");
			if (tid < 0)
				throw new sdbException(
						"No _Chem_shift_ref.Indirect_shift_ratio tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "0.251449530");
			break;
		case 'P':
			tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Ref_type");
			if (tid < 0)
				throw new sdbException("No _Chem_shift_ref.Ref_type tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "indirect");
			tid = Entry.getTagID(fStar, sfid, "_Chem_shift_ref.Atom_isotope");
			if (tid < 0)
				throw new sdbException("No _Chem_shift_ref.Atom_isotope tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "31");
			tid = Entry.getTagID(fStar, sfid,
					"_Chem_shift_ref.Indirect_shift_ratio");
			if (tid < 0)
				throw new sdbException(
						"No _Chem_shift_ref.Indirect_shift_ratio tag");
			Entry.insertLoopValue(fStar, lpid, tid, row, "0.404808636");
			break;
		}
	}

	/**
	 * Usage information
	 */
	public static void usage() {
		// The default configuration path is printed as the home directory, the platform separator
		// and validator.properties.
		System.out.println("Usage: java InsertShiftReference [-h] [-c FILE]");
		System.out.println(" -h: print usage summary");
		System.out.print(" -c FILE: use configuration file FILE instead of ");
		System.out.print(System.getProperty("user.home"));
		System.out.print(File.separatorChar);
		System.out.println("validator.properties");
	}

	/**
	 * Main
	 */
	public static void main(String args[]) {
		try {
			@SuppressWarnings("unused")
			long then = System.currentTimeMillis();
			// The colon after c means -c takes an argument. -h or any unknown option prints usage
			// and returns before a database is created.
			Getopt g = new Getopt("InsertShiftReference", args, "hc:");
			int c;
			String resource = null;
			while ((c = g.getopt()) != -1) {
				switch (c) {
				case 'c':
					resource = g.getOptarg();
					break;
				case 'h':
				default:
					usage();
					return;
				}
			}
			// first set up to run
			ErrorList errs = new ErrorList();
			Config conf;
			if (resource == null) {
				conf = new Config();
			} else {
				conf = new Config(resource);
			}
			// The database is built from the configuration's properties, and connect must come
			// before edit, which queries it.
			Stardb star = new Star_DB(conf.getProperties());
			InsertShiftReference instance = new InsertShiftReference(errs,
					conf, star);
			// get our stardb all set up
			star.connect(true);
			// and execute its edit function
			boolean ret = instance.edit(true);
			// shutdown stardb cleanly
			star.disconnect();
			// report results if there are any
			if (errs.size() > 0) {
				errs.sort();
				errs.printErrors(System.out);
			}
			// Exit status 2 means edit reported failure, and 1 means an exception escaped,
			// including ones from configuration or connecting. Normal completion returns without
			// calling exit.
			if (!ret)
				System.exit(2);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}
}
