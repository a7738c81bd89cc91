package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Set save frame label tag values to save frame names and
 *  replace whitespace in framecode values with "_".
 *
 *  Note that this function commits the changes.
 */
public class FixFramecodes extends EditingFunction {
	private static final boolean DEBUG = false;
	public static final int NUMBER = 75;
	
	/** Constructor.  Sets fNum, fName */
	public FixFramecodes(ErrorList errs, Config config, Stardb star) {
		super(errs,config,star);
		fNum = NUMBER;
		fName = className(getClass().getName());
		init(fNum);
	}
	
	/** Fix framecodes - do edits
	 * @param interactive ignored
	 * @return 'false' if edit() itself failed */
	public boolean edit(boolean interactive) {
		// fixSfFramecodes runs first. If it throws, the value fix is skipped, but its own earlier
		// commit is not undone.
		try {
			fixSfFramecodes();
			fixFramecodeValues();
		} catch (SQLException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			if(fErrs != null) fErrs.add(
				new EDU.syriria.validator.Error(Severity.CRIT,NUMBER,-1,-1,
						"DB exception, check error output"));
			return false;
		}
		return true;
	}

	/** Set values of save frame label tags to the save frame names
	 *  @throws SQLException */
	public void fixSfFramecodes() throws SQLException {
		PreparedStatement updateSt =
			fStar.getPreparedStatement("UPDATE ENTRYVALS SET VAL=? WHERE TAGID=?");
		Statement st = fStar.getQueryStatement();
		ResultSet rs;
		int tagid;
		String value;
		rs = st.executeQuery("SELECT s.NAME,t.ID FROM ENTRYSFS s JOIN ENTRYTAGS t ON "+
				"t.SFID=s.ID JOIN TAGS d ON d.SEQ=t.SEQ WHERE d.SFLABELFLAG='Y'");
		while(rs.next()) {
			value = rs.getString(1);
			updateSt.setString(1,value);
			tagid = rs.getInt(2);
			updateSt.setInt(2,tagid);
			updateSt.executeUpdate();
		}
		rs.close();
		st.close();
		// Committed here, separately from fixFramecodeValues, so these changes stay even if the
		// later step fails.
		updateSt.getConnection().commit();
		updateSt.close();
	}

	/** Replace runs of whitespace in framecode values with "_"
	 * @throws SQLException */
	public void fixFramecodeValues() throws SQLException {
		ResultSet rs = null;
		PreparedStatement updateSt =
			fStar.getPreparedStatement("UPDATE ENTRYVALS SET VAL=? WHERE ID=?");
		Statement st = fStar.getQueryStatement();
		int valId;
		String value,oldValue;
		// "." and "?" are the STAR null markers; they are left alone, as are NULL values.
		rs = st.executeQuery("SELECT v.VAL,v.ID FROM ENTRYVALS v JOIN TAGS d ON "+
												 "d.SEQ=v.SEQ WHERE d.VALTYPE='FRAMECODE' AND "+
												 "v.SEQ IS NOT NULL AND v.VAL IS NOT NULL AND "+
												 "v.VAL<>'.' AND v.VAL<>'?'");
		while(rs.next()) {
			oldValue = rs.getString(1);
			// Each run of whitespace becomes one underscore, e.g. "my  frame\tA" becomes
			// "my_frame_A".
			value = oldValue.replaceAll("\\s+","_");
			// Only values that actually changed are written back.
			if(!rs.getString(1).equals(value)) {
				updateSt.setString(1,value);
				valId = rs.getInt(2);
				updateSt.setInt(2,valId);
				updateSt.executeUpdate();
			}
		}
		rs.close();
		st.close();
		updateSt.getConnection().commit();
		updateSt.close();
	}

	/** Command-line entry point
	 *  @param args optional config file name; "-h" prints usage
	 */
	public static void main(String[] args) {
		final long now = System.currentTimeMillis();
		ErrorList errs = new ErrorList();
		Config config;
		// Only the first argument is read, as either -h or a config file.
		if(args.length > 0) {
			if(args[0].equals("-h")) {
				System.err.println("Usage: java EDU.syriria.validator.functions.FixFramecodes [config file]");
				return;
			}
			config = new Config(args[0]);
		} else config = new Config();
		Stardb db = new Star_DB(config.getProperties());
		FixFramecodes f = new FixFramecodes(errs,config,db);
		db.connect(true);
		System.err.printf("DB open: %d ms\n",System.currentTimeMillis() - now);
		boolean status = f.edit(false);
		System.err.printf("Edited: %d ms\n",System.currentTimeMillis() - now);
		db.disconnect();
		if(errs.size() > 0) {
			errs.sort();
			errs.printErrors(System.out);
		}
		System.err.printf("Elapsed: %d ms\n",System.currentTimeMillis() - now);
		// Nonzero exit status when edit() failed.
		if(!status) System.exit(1);
	}
}
