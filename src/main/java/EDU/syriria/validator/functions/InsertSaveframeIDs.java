/*
 * Walks every saveframe that has a category and gives each a counter value, starting at -1 and
 * dropping by one per saveframe. That value is written into the saveframe's non-loop ID tag and
 * into each child tag of it that TAGRELS lists. If a saveframe has no ID tag yet, a tag row is
 * first built from the category's TAGS dictionary entry. Each insert and update is committed at
 * once. main loads the config, connects, runs edit once and exits with status 1 on failure.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Insert saveframe ID values (counting down from -1) into each saveframe's
 * ID tag and into the tags linked to it.
 */
public class InsertSaveframeIDs extends EditingFunction {
    /**
     * Function Number
     */
    public static final int NUMBER = 92;

    /**
     * SQL query buffer.
     */
    private StringBuffer fBuf = null;

    /**
     * Create a new <code>InsertSaveframeIDs</code> instance.
     *
     * @param errs an <code>ErrorList</code> value
     * @param conf a <code>Config</code> value
     * @param star a <code>Stardb</code> value
     */
    public InsertSaveframeIDs(final ErrorList errs, final Config conf,
			      final Stardb star) {
	super(errs, conf, star);
	fNum = new Integer(NUMBER);
	fName = className(getClass().getName());
	init(NUMBER);
	fBuf = new StringBuffer();
    }

      /**
     * Run this edit function.
     *
     * @param interactive a <code>boolean</code> value
     * @return a <code>boolean</code> value
     */
    public boolean edit(final boolean interactive) {
	try {
	    int tagid, tagnum;
	    // A written value, not a database saveframe ID. Three saveframes get -1, -2 and -3, in
	    // whatever order the unordered query returns them.
	    int sfid = -1;
	    final Statement stat = fStar.getStatement();
	    Statement tagquery = fStar.getQueryStatement();
	    ResultSet tagrs = null;
	    final Statement sfquery = fStar.getQueryStatement();
	    final ResultSet sfrs =
		sfquery.executeQuery("SELECT ID,CATEGORY FROM ENTRYSFS WHERE CATEGORY IS NOT NULL");
	    while(sfrs.next()) {
		fBuf.setLength(0);
		fBuf.append("SELECT e.ID,e.SEQ FROM ENTRYTAGS e,TAGS t WHERE e.SFID=");
		fBuf.append(sfrs.getInt(1));
		// Finds the saveframe's ID tag by matching the entry tag's SEQ against dictionary tags
		// flagged SFIDFLAG='Y' and not looped. The first matching row is used.
		fBuf.append(" AND t.SFIDFLAG='Y' AND t.LOOPFLAG<>'Y' AND e.SEQ=t.SEQ");
		tagrs = tagquery.executeQuery(fBuf.toString());
		if(tagrs.next()) {
		    tagid = tagrs.getInt(1);
		    tagnum = tagrs.getInt(2);
		} else { // insert saveframe ID tag:
		    final PreparedStatement catQuery = fStar.getPreparedQuery(
			"SELECT SEQ,TAGNAME FROM TAGS WHERE SFCAT=? AND SFIDFLAG='Y' AND LOOPFLAG<>'Y'");
		    catQuery.setString(1, sfrs.getString(2));
		    tagrs = catQuery.executeQuery();
		    tagrs.next();
		    tagid = fStar.nextId("ENTRYTAGS");
		    tagnum = tagrs.getInt(1);
		    fBuf.setLength(0);
		    fBuf.append("INSERT INTO ENTRYTAGS(ID,SFID,SEQ,NAME,LINE) VALUES(");
		    fBuf.append(tagid);
		    fBuf.append(',');
		    fBuf.append(sfrs.getInt(1));
		    fBuf.append(',');
		    fBuf.append(tagnum);
		    fBuf.append(",'");
		    fBuf.append(tagrs.getString(2));
		    fBuf.append("',0)");
		    tagrs.close();
		    catQuery.close();
		    stat.executeUpdate(fBuf.toString());
		    stat.getConnection().commit();
		}

		// tagid is either the found tag or the one just inserted, so both paths store the counter
		// the same way.
		Entry.insertFreeValue(fStar, tagid,
				      Integer.toString(sfid));

		// get the child tags of this tag and update their values:

		fBuf.setLength(0);
		// Child tag numbers come from the parent's dictionary SEQ. getTagID maps each one to this
		// saveframe's entry tag, and children with no tag here (result below 0) are skipped.
		fBuf.append("SELECT CHLDSEQ FROM TAGRELS WHERE PRNTSEQ=");
		fBuf.append(tagnum);
		tagrs = tagquery.executeQuery(fBuf.toString());
		while(tagrs.next()) {
		    tagid = Entry.getTagID(fStar, sfrs.getInt(1),
					   tagrs.getInt(1));
		    if(tagid >= 0) {
			fBuf.setLength(0);
			// Only rewrites value rows the child tag already has; a child tag with no value row
			// stays without one.
			fBuf.append("UPDATE ENTRYVALS SET VAL='");
			fBuf.append(sfid);
			fBuf.append("' WHERE TAGID=");
			fBuf.append(tagid);
			stat.executeUpdate(fBuf.toString());
			stat.getConnection().commit();
		    }
		}
		// Decremented after the children are updated, so a saveframe and all its child tags share
		// one value.
		sfid--;
	    }
	    if(sfrs != null) {
		sfrs.close();
	    }
	    sfquery.close();
	    if(tagrs != null) {
		tagrs.close();
	    }
	    tagquery.close();
	    stat.close();
	    return true;
	} catch(Exception e) {
	    fErrs.add(new Error(true, NUMBER, -1, -1,
				"DB exception, check error output"));
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    return false;
	}
    }

    /**
     * Run this function as a stand-alone program.
     * @param args command-line arguments: [configuration file]
     */
    public static void main(final String[] args) {
	final long start = System.currentTimeMillis();
	final ErrorList errs = new ErrorList();
	final Config conf;
	// A first argument of "-h" prints usage and returns. Any other first argument is taken as the
	// config file path, and with no arguments the default Config is used.
	if(args.length > 0) {
	    if(args[0].equals("-h")) {
		System.err.print("Usage: java ");
		System.err.print(InsertSaveframeIDs.class.getName());
		System.err.println(" [config file]");
		return;
	    } else {
		conf = new Config(args[0]);
	    }
	} else {
	    conf = new Config();
	}
	final Stardb star = new Star_DB(conf.getProperties());
	final InsertSaveframeIDs fn = new InsertSaveframeIDs(errs, conf, star);
	star.connect(true);
	System.err.println("DB open: " + (System.currentTimeMillis() - start));
	final boolean rc = fn.edit(false);
	System.err.println("Edited: " +
			   (System.currentTimeMillis() - start));
	star.disconnect();
	if(errs.size() > 0) {
	    errs.sort();
	    errs.printErrors(System.out);
	}
	System.err.println("Elapsed: " +
			   (System.currentTimeMillis() - start));
	if(!rc) {
	    System.exit(1);
	}
    }
}
