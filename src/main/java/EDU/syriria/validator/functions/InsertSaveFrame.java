package EDU.syriria.validator.functions;

import EDU.syriria.stardb.CreateTemplate;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
Insert a new blank saveframe of a given category.
*/

public class InsertSaveFrame extends EditingFunction {
    /**
     * Function Number
     */
    public static final int NUMBER = 71;

    /**
     * Suffix appended to save frame names.
     */
    private static final String NAME_SUFFIX = "_BLANK";

    /**
     * Saveframe category.
     */
    private String fSfCat = null;

    /**
     * Saveframe category ID for the given category.
     */
    private int fSfCatId = -1;

    /**
     * Buffer used to construct SQL query.
     */
    private StringBuffer fBuf = null;

    /**
     * Creates a new <code>InsertSaveFrame</code> instance.
     *
     * @param errs an <code>ErrorList</code> value to write errors to.
     * @param conf a <code>Config</code> value - the configuration object.
     * @param star a <code>Stardb</code> value - the DB object to use.
     */
    public InsertSaveFrame(final ErrorList errs, final Config conf,
			   final Stardb star) {
	super(errs, conf, star);
	fNum = new Integer(NUMBER);
	fName = className(getClass().getName());
	init(NUMBER);
	fBuf = new StringBuffer();
    }

    /**
     * Return a list of saveframe categories that can be inserted.
     * @return array of sfcat names, or null if there are none
     */
    public String[] listCategories() {
	String[] rc = null;
	ResultSet rs = null;
	final Statement query = fStar.getQueryStatement();
	try {
	    // Non-unique categories are always listed. Unique categories are listed only while no
	    // saveframe of that category exists in the entry.
	    rs = query.executeQuery("SELECT DISTINCT SFCAT,ID FROM SFCATS WHERE UNIQ='N' OR (UNIQ='Y' AND SFCAT NOT IN (SELECT DISTINCT CATEGORY FROM ENTRYSFS)) ORDER BY ID");
	    // When the query yields no rows, rc stays null rather than becoming an empty array.
	    if(rs.next()) {
		List<String> sfcats = new ArrayList<String>();
		do {
		    sfcats.add(rs.getString(1));
		} while(rs.next());
		rs.close();
		query.close();
		rc = new String[sfcats.size()];
		for(int i = 0; i < sfcats.size(); i++) {
		    rc[i] = sfcats.get(i);
		}
		sfcats.clear();
		sfcats = null;
	    }
	    return rc;
	} catch(SQLException e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    if(fErrs != null) {
		fErrs.add(new Error(true, NUMBER, -1, -1,
				    "DB exception, check error output"));
	    }
	    return null;
	}
    }

    /**
    Retrieve the saveframe ID the given category, and set the instance
    variables of the sfcat and sfid for this instance.

    DB utility method.

    @param sfcat The category of saveframe to retrieve the ID for.
    @return True if the ID was successfully retrieved, and false otherwise.
     */
    public boolean setSaveframeCategory(final String sfcat) {
	Statement query = null;
	ResultSet rs = null;
	try {
	    int id = -1;
	    final PreparedStatement catQuery =
		fStar.getPreparedQuery("SELECT ID,UNIQ FROM SFCATS WHERE SFCAT=?");
	    catQuery.setString(1, sfcat);
	    rs = catQuery.executeQuery();
	    query = fStar.getQueryStatement();
	    if(!rs.next()) {
		if(fErrs != null) {
		    fErrs.add(new Error(true, NUMBER, -1, -1,
					"Invalid saveframe category"));
		}
		return false;
	    } else {
		id = rs.getInt(1);
		// Only the first character of UNIQ is checked, and 'Y' marks a unique category.
		final char uniq = rs.getString(2).charAt(0);

     // if this is a unique sf category, error if this sf is already there:

		if(uniq == 'Y') {
		    fBuf.setLength(0);
		    fBuf.append("SELECT CATEGORY FROM ENTRYSFS WHERE SEQ=");
		    fBuf.append(id);
		    rs = query.executeQuery(fBuf.toString());
		    if(rs.next()) {
			if(fErrs != null) {
			    fErrs.add(new Error(true, NUMBER, -1, -1,
						"Unique saveframe category already exists"));
			}
			return false;
		    }
		}
		// The category and ID are stored only after every check passes. edit() builds the
		// saveframe name and placement from these fields.
		fSfCat = sfcat;
		fSfCatId = id;
		if(rs != null) {
		    rs.close();
		}
		if(query != null) {
		    query.close();
		}
		catQuery.close();
		return true;
	    }
	} catch(Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    if(fErrs != null) {
		fErrs.add(new Error(true, NUMBER, -1, -1,
				    "DB exception, check error output"));
	    }
	    return false;
	}
    }

    /**
     * Create a new blank save frame.
     *
     * @param interactive a <code>boolean</code> value
     * @return a <code>boolean</code> value
     */
    public boolean edit(final boolean interactive) {
	// A non-interactive call returns false without touching the database.
	if(!interactive) {
	    return false;
	}
	Statement query = null;
	ResultSet rs = null;
	int line = -1;
	final String name = fSfCat + NAME_SUFFIX;
	try {
	    fBuf.setLength(0);
	    // HSQLDB is limited to one row with TOP 1. Other engines return every row, but only the
	    // first is read.
	    if(fStar.isHSQLDB()) {
		fBuf.append("SELECT TOP 1 LINE,ID FROM ENTRYSFS WHERE ID>");
	    } else {
		fBuf.append("SELECT LINE,ID FROM ENTRYSFS WHERE ID>");
	    }
	    fBuf.append(fSfCatId);
	    fBuf.append(" ORDER BY ID");
	    query = fStar.getQueryStatement();
	    // The new saveframe starts one line after the first saveframe whose ID exceeds the
	    // category ID. For example, LINE 120 gives a start line of 121. If no such saveframe
	    // exists, the start is one past the highest line in ENTRYVALS.
	    rs = query.executeQuery(fBuf.toString());
	    if(!rs.next()) {
		rs = query.executeQuery("SELECT MAX(LINE) FROM ENTRYVALS");
		if(!rs.next()) {
		    line = 1;
		}
	    }
	    line = rs.getInt(1) + 1;
	    rs.close();
	    query.close();

	    final CreateTemplate ct = new CreateTemplate(fStar);
	    ct.setStartLine(line);
	    // A negative ID means the saveframe row was not created, so no tags are added.
	    final int sfid = ct.addSaveFrame(name, fSfCat, fSfCatId);
	    if(sfid < 0) {
		if(fErrs != null) {
		    fErrs.add(new Error(true, NUMBER, -1, -1,
					"Cannot add saveframe"));
		}
		return false;
	    }

	    // Failure here is reported after addSaveFrame has already returned a saveframe ID.
	    if(ct.addTags(name, fSfCat, sfid)) {
		return true;
	    } else {
		if(fErrs != null) {
		    fErrs.add(new Error(true, NUMBER, -1, -1,
					"Cannot add tags in new saveframe"));
		}
		return false;
	    }
	} catch(Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    if(fErrs != null) {
		fErrs.add(new Error(true, NUMBER, -1, -1,
				    "DB exception, check error output"));
	    }
	    return false;
	}
    }

    /**
     * Run this function as a stand-alone program.
     * @param args command line arguments - see {@link #usage usage()}.
     */
    public static void main(final String[] args) {
	final long start = System.currentTimeMillis();
	boolean rc = false;
	// -c and -s take an argument, while -h and -l take none. Any unknown option prints usage.
	final Getopt g = new Getopt("InsertSaveFrame", args, "c:s:hl");
	int c;
	boolean list = false;
	String conffile = null;
	String sfcat = null;
	while((c = g.getopt()) != -1) {
	    switch(c) {
	    case 'l':
		list = true;
		break;
	    case 'c':
		conffile = g.getOptarg();
		break;
	    case 's':
		sfcat = g.getOptarg();
		break;
	    case 'h':
	    default:
		usage();
		return;
	    }
	}

	// One of -l or -s is required. If both are given, the -l branch runs and -s is ignored.
	if(!list && sfcat == null) {
	    usage();
	    return;
	}

	final ErrorList errs = new ErrorList();
	final Config conf;
	if(conffile == null) {
	    conf = new Config();
	} else {
	    conf = new Config(conffile);
	}
	final Stardb star = new Star_DB(conf.getProperties());
	final InsertSaveFrame fn = new InsertSaveFrame(errs, conf, star);
	star.connect(true);
	System.err.println("DB open: " + (System.currentTimeMillis() - start));
	if(list) {
	    final String[] cats = fn.listCategories();
	    rc = cats != null;
	    if(cats != null) {
		for(int i = 0; i < cats.length; i++) {
		    System.out.println(cats[i]);
		}
	    }
	} else {
	    if(!fn.setSaveframeCategory(sfcat)) {
		System.err.println("Invalid saveframe category");
	    } else {
		rc = fn.edit(true);
	    }
	    if(errs.size() > 0) {
		errs.sort();
		errs.printErrors(System.out);
	    }
	}
	System.err.println("Edited: " +
			   (System.currentTimeMillis() - start));
	star.disconnect();
	System.err.println("Elapsed: " +
			   (System.currentTimeMillis() - start));
	if(!rc) {
	    System.exit(1);
	}
    }

    /**
     * Print usage summary.
     */
    public static void usage() {
	System.out.print("Usage: java ");
	System.out.print(InsertSaveFrame.class.getName());
	System.out.println(" [-h] [-c FILE] <-s SFCAT | -l>");
	System.out.println(" -h: print usage summary");
	System.out.print(" -c FILE: use configuration file FILE instead of ");
	System.out.print(System.getProperty("user.home"));
	System.out.print(File.separatorChar);
	System.out.println("validator.properties");
	System.out.println(" -s SFCAT: saveframe category to insert");
	System.out.println(" -l: list saveframe categories that can be inserted");
	System.out.println(" -l and -s options are mutually exclusive");
    }
}
