package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * <T>This class checks loop tag data values.</T>
 */

public class CheckDataValues extends ValidationFunction
{
    /**
     * DEBUG switch.
     */
    private static final boolean DEBUG=false;
    /**
     * The function number.
     */
    public static final int NUMBER=12;
    /**
     * Error messages.
     */
    public static final String[] ERRS={
	"Enumerated value is not in the list: ",	/* 0 */
    };

    /**
     * Constructs a CheckDataValues object and initalizes it.
     * @param errs A list of validation errors.
     * @param config The configuration to pass to this validation function.
     */
    public CheckDataValues (ErrorList errs,Config config) {
	super(errs,config);
	fNum=new Integer(NUMBER);
	this.fName=className(getClass().getName());
	init(NUMBER);
    }

    /**
     * Checks data values.
     * @param conn The database connection to use.
     * @return false if validation failed, true if it succeeded.
     */
    public boolean validate (Connection conn) {
        Statement stat=null,stat2=null;
	ResultSet rs,rs2;
	boolean hasEnums;
	boolean matched;
	boolean rc=true;
	StringBuffer sql=new StringBuffer();

	try {
	    stat=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				      ResultSet.CONCUR_READ_ONLY);
	    // A second Statement is needed because the enumeration query runs once per value while rs
	    // is still open. Running it on stat would close rs.
	    stat2=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				       ResultSet.CONCUR_READ_ONLY);

	    /* Find enumerated values. */
	    sql.append("SELECT v.LINE,v.VAL,t.SEQ,t.NAME,d.ENUMCLOSEDFLAG ");
	    // Only '?' is skipped, so '.' is checked against the enumeration like any other value.
	    // Tags with no dictionary SEQ are excluded.
	    sql.append("FROM TAGS d,ENTRYTAGS t,ENTRYVALS v ");
	    sql.append("WHERE t.SEQ IS NOT NULL AND d.SEQ=t.SEQ ");
	    sql.append("AND v.VAL IS NOT NULL AND v.VAL<>'?' AND v.TAGID=t.ID ");
	    sql.append("ORDER BY v.LINE");
	    rs=stat.executeQuery(sql.toString());
	    while (rs.next()){
	        sql.setLength(0);
		sql.append("SELECT VAL FROM VALENUMS WHERE SEQ=");
		sql.append(rs.getInt(3));
		rs2=stat2.executeQuery(sql.toString());
		// hasEnums becomes true once the tag has any enumerated value, so tags without VALENUMS
		// rows are never flagged.
		hasEnums=false;
		matched=false;
		while (rs2.next()) {
		    hasEnums=true;
		    // The comparison is exact and case-sensitive, so "yes" does not match "Yes".
		    if (rs2.getString(1).equals(rs.getString(2))) {
			matched=true;
			break;
		    }
		}
		if (hasEnums&&!matched) {
		    sql.setLength(0);
		    sql.append(ERRS[0]);
		    sql.append(rs.getString(2));
		    sql.append(" (");
		    sql.append(rs.getString(4));
		    sql.append(')');
		    // A mismatch is reported only when ENUMCLOSEDFLAG is non-NULL and starts with 'Y'
		    // after trimming, as in " Y". Any other flag, lowercase "y" included, lets the value
		    // pass silently. A flag that is empty after trimming throws and ends the scan.
		    rs.getString(5);
		    if (!rs.wasNull()) {
			if (rs.getString(5).trim().charAt(0)=='Y') {
			    this.fErrs.add(new Error(true,NUMBER,0,rs.getInt(1),
						     sql.toString()));
			    rc=false;
			}
		    }
		}
	    }
	}
	catch (Exception e) {
	  System.err.println(e.getMessage());
	  e.printStackTrace();
	  // Any exception ends the scan and is reported once with line -1.
	  this.fErrs.add(new Error(false,NUMBER,-1,-1,
				   "DB exception, check error output"));
	  rc=false;
	}
	finally {
	  try { if (stat!=null) stat.close(); if (stat2!=null) stat2.close(); } catch (Exception e) {/*empty*/}
	}

	return rc;
    }

    /**
     * Main for standalone testing.
     * @param args Standard argument list (<tt>[-h] [config file]</tt>)
     */
    public static void main (String[] args) {
        long start=System.currentTimeMillis();
	ErrorList errs=new ErrorList();
	Config conf;
	Stardb star;
	CheckDataValues chk;
	int i;

	if (args.length>0) {
	    if (args[0].equals("-h")) {
		System.err.println("Usage: java EDU.syriria.validator.functions.CheckDataValues [config file]");
		System.err.println("Error messages:");
		for (i=0;i<ERRS.length;i++)
		    System.err.println(ERRS[i]);
		return;
	    }
	    conf=new Config(args[0]);
	}
	else
	    conf=new Config();

	star=new Star_DB(conf.getProperties());
	chk=new CheckDataValues(errs,conf);
	star.connect(true);
	System.err.println("DB open: "+(System.currentTimeMillis()-start));
	chk.validate(star.getConnection());
        System.err.println("Validated: "+(System.currentTimeMillis()-start));
	star.disconnect();
	if (errs.size()>0) {
	    errs.sort();
	    errs.printErrors(System.out);
	}
	System.err.println("Elapsed: "+(System.currentTimeMillis()-start));
    }
}
