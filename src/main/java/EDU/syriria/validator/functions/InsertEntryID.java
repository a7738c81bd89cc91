package EDU.syriria.validator.functions;

import EDU.syriria.nmrstar.utils.QuoteString;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stuff a new entry ID into all entry ID tags. The Entry ID is obtained by
 * looking for the _Entry.ID tag.
 */
public class InsertEntryID extends EditingFunction {
	private static final boolean DEBUG = false;

	public static final int NUMBER = 99;

	/**
	 * Initialize errors, function number, etc.
	 * 
	 * @param errs
	 *            Error list in which to store errors
	 * @param config
	 *            Configuration information
	 * @param star
	 *            Database to edit
	 */
	public InsertEntryID(final ErrorList errs, final Config config, final Stardb star) {
		super(errs, config, star);
		this.fNum = NUMBER;
		this.fName = className(getClass().getName());
		init(NUMBER);
	}

	/**
	 * Replace the system generated entry IDs with a better ID.
	 * 
	 * @param interactive
	 *            not used
	 * @return true if everything checks out, false on errors
	 */
	@Override
	public boolean edit(final boolean interactive) {
		boolean rc = true;
		try {
			// Read before any update, since _Entry.ID may itself be among the flagged tags that
			// insertIDs overwrites.
			String acc = getID();
			// A missing, null, "." or "?" _Entry.ID puts the fixed placeholder NEED_ACC_NUM into
			// every entry-ID tag and into the entry name.
			if (acc == null) {
				insertIDs("NEED_ACC_NUM");
			} else {
				insertIDs(acc);
			}
			Statement stat = this.fStar.getStatement();
			if (acc == null) {
				stat.executeUpdate("UPDATE ENTRYINFO SET NAME='NEED_ACC_NUM'");
			} else {
				stat.executeUpdate("UPDATE ENTRYINFO SET NAME=" + QuoteString.quoteForDB(acc));
			}
			// insertIDs has already committed its own update; this commit covers only the entry
			// name and is skipped under auto-commit.
			if (!stat.getConnection().getAutoCommit()) {
				stat.getConnection().commit();
			}
			stat.close();
		} catch (SQLException se) {
			System.err.println(se);
			se.printStackTrace();
			if (this.fErrs != null) {
				this.fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "DB exception, check error output"));
			}
			rc = false;
		}
		return rc;
	}

	public void insertIDs(final String acc) throws SQLException {
		// Every value of a tag whose dictionary entry has ENTRYIDFLAG 'Y' gets the same ID; entry
		// tags are matched to the dictionary by SEQ.
		StringBuilder sql = new StringBuilder("UPDATE ENTRYVALS SET VAL=");
		sql.append(QuoteString.quoteForDB(acc));
		sql.append(" WHERE TAGID IN (SELECT t.ID FROM ENTRYTAGS t JOIN TAGS d ON d.SEQ=t.SEQ"
				+ " WHERE d.ENTRYIDFLAG='Y')");
		Statement stat = this.fStar.getStatement();
		stat.executeUpdate(sql.toString());
		stat.getConnection().commit();
		stat.close();
	}

	public String getID() throws SQLException {
		String acc = null;
		Statement query = this.fStar.getQueryStatement();
		ResultSet rs = query.executeQuery("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID"
				+ " WHERE t.NAME='_Entry.ID'");
		// If several _Entry.ID values exist, only the first row returned is used.
		if (rs.next()) {
			acc = rs.getString(1);
			if (rs.wasNull()) {
				acc = null;
			} else if (acc.equals(".") || acc.equals("?")) {
				acc = null;
			}
		}
		rs.close();
		query.close();
		return acc;
	}

	/**
	 * Run the function from the command line
	 * 
	 * @param args
	 *            Arg 0: config file name, see constructor
	 */
	public static void main(final String args[]) {
		long s = System.currentTimeMillis();
		ErrorList errs = new ErrorList();
		Config conf = null;
		if (args.length > 0) {
			if (args[0].equals("-h")) {
				System.err.println("Usage: java EDU.syriria.validator.functions.InsertEntryID [config file]");
				return;
			}
			conf = new Config(args[0]);
		} else {
			conf = new Config();
		}
		Stardb star = new Star_DB(conf.getProperties());
		InsertEntryID fn = new InsertEntryID(errs, conf, star);
		star.connect(true);
		System.err.printf("DB open: %d ms\n", System.currentTimeMillis() - s);
		boolean rc = fn.edit(false);
		System.err.printf("Edited: %d ms\n", System.currentTimeMillis() - s);
		star.disconnect();
		if (errs.size() > 0) {
			errs.sort();
			errs.printErrors(System.out);
		}
		System.err.printf("Elapsed: %d ms\n", System.currentTimeMillis() - s);
		if (!rc) {
			System.exit(1);
		}
	}
}
