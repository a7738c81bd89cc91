package EDU.syriria.validator.functions;

import EDU.syriria.nmrstar.utils.QuoteString;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*************************************************************************************
	Fill in tags flagged as having local IDs with numbers in ascending order. For
	chem_comp saveframes, the value of the first tag flagged for local ID is used
	for all local ID tags in the saveframe.
	@see		EDU.syriria.validator.EditingFunction
*************************************************************************************/
public class InsertLocalIDs extends EditingFunction
{
	public static final int NUMBER = 100;

	/*********************************************************************************
		Initialize errors, function number, etc.
		@param	errs	Error list in which to store errors
		@param	conf	Configuration information
		@param	star	Database to be checked
	*********************************************************************************/
	public InsertLocalIDs(final ErrorList errs, final Config conf, final Stardb star)
	{
		super(errs, conf, star);
		this.fNum = NUMBER;
		this.fName = className(getClass().getName());
		init(NUMBER);
	}

	/*********************************************************************************
	  Replace local ID tag values with ascending number for the appropriate
	  tag values in all saveframes except chem_comps. For chem_comp, the
	  local ID is replaced with the value from the first tag flagged to
	  contain IDs.
		@param	interactive	not used
		@return true if everything checks out, false on errors
	*********************************************************************************/
	@Override
	public boolean edit(final boolean interactive)
	{
		boolean rc = true; // Assume true, switch to false on error
		try
		{
			Statement query = this.fStar.getQueryStatement();
			ResultSet rs = query.executeQuery("SELECT DISTINCT CATEGORY FROM ENTRYSFS"
						+ " WHERE CATEGORY IS NOT NULL");
			// A SQLException in one category ends the loop, so later categories are left
			// unchanged; it is caught below.
			while (rs.next())
				if (!updateCategory(rs.getString(1)))
					rc = false;
		}
		catch (SQLException se)
		{
			System.err.println(se);
			se.printStackTrace();
			if (this.fErrs != null)
				this.fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "DB exception"
					+ ", check error output"));
			rc = false;
		}
		return rc;
	}

	/**
	 * Numbers the saveframes of one category from 1 in saveframe ID order and writes that number
	 * into all their local-ID tags. Changes are committed once, after the whole category. Always
	 * returns true; failures surface as SQLException.
	 */
	public boolean updateCategory(final String sfcat) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		int id = 0;
		ResultSet tagrs, sfrs;
		String chem_comp_id = null;

		Statement tagquery = this.fStar.getQueryStatement();
		tagrs = null;
		PreparedStatement pstat = this.fStar.getPreparedStatement("UPDATE ENTRYVALS"
			+ " SET VAL=? WHERE TAGID=?");

		// Saveframes of this category, in order
		sql.append("SELECT ID FROM ENTRYSFS WHERE CATEGORY=");
		sql.append(QuoteString.quoteForDB(sfcat));
		sql.append(" ORDER BY ID");
		Statement sfquery = this.fStar.getQueryStatement();
		sfrs = sfquery.executeQuery(sql.toString());
		while (sfrs.next())
		{
			// For chem_comp, the first non-loop local-ID value in the saveframe becomes the value
			// of all its local-ID tags, including that tag itself.
			if (sfcat.equals("chem_comp")) // Special case for chem_comp
			{
				chem_comp_id = null;
				sql.setLength(0);
				sql.append("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID ");
				sql.append(" JOIN TAGS d ON d.SEQ=t.SEQ"
					+ " WHERE d.LOCALIDFLAG='Y' AND d.LOOPFLAG='N' AND t.SFID=");
				sql.append(sfrs.getInt(1));
				tagrs = tagquery.executeQuery(sql.toString());
				if (tagrs.next())
				{
					chem_comp_id = tagrs.getString(1);
					if (tagrs.wasNull())
						chem_comp_id = null;
				}
			}
			// Counts every saveframe of the category, chem_comp too, so the fallback number still
			// follows saveframe order. Example: the third saveframe by ID gets "3".
			++id;
			sql.setLength(0);
			sql.append("SELECT t.ID FROM ENTRYTAGS t JOIN TAGS d ON d.SEQ=t.SEQ"
				+ " WHERE d.LOCALIDFLAG='Y' AND t.SFID=");
			sql.append(sfrs.getInt(1));
			sql.append("  ORDER BY t.ID");
			tagrs = tagquery.executeQuery(sql.toString());
			while (tagrs.next())
			{
				if (sfcat.equals("chem_comp"))
				{
					// Only a database NULL or no such tag falls back to the counter; "." or "?"
					// are copied as they are.
					if (chem_comp_id == null)
						chem_comp_id = Integer.toString(id);
					pstat.setString(1, chem_comp_id);
				}
				else
					pstat.setString(1, Integer.toString(id));
				// The update matches on tag ID alone, so a loop tag gets the same value in every
				// row.
				pstat.setInt(2, tagrs.getInt(1));
				pstat.executeUpdate();
			}
		}
		pstat.getConnection().commit();
		pstat.close();
		if (tagrs != null)
			tagrs.close();
		tagquery.close();
		sfrs.close();
		sfquery.close();
		sql.setLength(0);
		return true;
	}

	/*********************************************************************************
		Run the function from the command line
		@param	args	Arg 0: config file name, see constructor
	*********************************************************************************/
	public static void main(String args[])
	{
		long s = System.currentTimeMillis();
		ErrorList errs = new ErrorList();
		Config conf = null;
		if (args.length > 0)
		{
			if (args[0].equals("-h"))
			{
				System.err.println("Usage: java EDU.syriria.validator.functions"
					+ ".InsertLocalIDs [config file]");
				return;
			}
			conf = new Config(args[0]);
		}
		else
			conf = new Config();
		Stardb star = new Star_DB(conf.getProperties());
		InsertLocalIDs fn = new InsertLocalIDs(errs, conf, star);
		star.connect(true);
		System.err.printf("DB open: %d ms\n", System.currentTimeMillis() - s);
		boolean rc = fn.edit(false);
		System.err.printf("Edited: %d ms\n", System.currentTimeMillis() - s);
		star.disconnect();
		if (errs.size() > 0)
		{
			errs.sort();
			errs.printErrors(System.out);
		}
		System.err.printf("Elapsed: %d ms\n", System.currentTimeMillis() - s);
		if (!rc)
			System.exit(1);
	}
}
