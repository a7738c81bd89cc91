/*
 * Checks the saveframes of an entry held in database tables against the category and tag
 * definitions in the same database, and reports each problem as an Error in the shared error list.
 * validate opens one scrollable, read-only Statement and runs seven private checks in a fixed
 * order, passing that Statement to each. Every check adds ERR records for what it finds and
 * returns false. It also catches any exception, adds a CRIT record and returns false. main loads a
 * Config, opens the database, runs validate, and prints the sorted errors with timings.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class CheckSaveFrames extends ValidationFunction {
    /**
     * Function number passed to init and stamped on every Error this class creates.
     */
    public static final int NUMBER=0;

    public CheckSaveFrames(ErrorList errs,Config conf) {
        super(errs,conf);
        fNum=NUMBER;
        fName=ValidationFunction.className(this.getClass().getName());
        init(NUMBER);
    }

    /**
     * Saveframes stored with a null CATEGORY; each one gives an error with code 0 at the
     * saveframe's own line.
     */
    private boolean checkMissingCategories(Statement query,ResultSet rs) {
        boolean rc=true;
        
        try {
            rs=query.executeQuery("SELECT NAME, LINE FROM ENTRYSFS WHERE CATEGORY IS NULL");
            while (rs.next()) {
                fErrs.add(new Error(Severity.ERR,NUMBER,0,rs.getInt(2),"Invalid saveframe category for saveframe %s (missing saveframe label tag?)",rs.getString(1)));
                rc=false;
            }
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT,NUMBER,-1,-1,"Caught exception, check error output"));
            rc=false;
        }
        return rc;
    }

    /**
     * For each saveframe in line order, reads the value of its tag flagged SFCATFLAG='Y' and
     * compares it with the stored CATEGORY; a mismatch gives code 6 at the value's line.
     */
    private boolean checkInvalidCategories(Connection conn,Statement query,ResultSet rs) {
        boolean rc=true;

        try {
            StringBuilder sql=new StringBuilder();
            // A second Statement is needed because running a new query on query would close rs
            // while it is still being iterated.
            Statement stat=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            ResultSet rs2=null;
            rs=query.executeQuery("SELECT ID, CATEGORY, NAME FROM ENTRYSFS ORDER BY LINE");
            while (rs.next()) {
                sql.setLength(0);
                sql.append("SELECT v.LINE,v.VAL FROM ENTRYTAGS e JOIN TAGS t ON t.SEQ=e.SEQ JOIN ENTRYVALS v ON v.TAGID=e.ID WHERE t.SFCATFLAG='Y' AND e.SFID=");
                // The saveframe ID is an int, so it is appended directly with no quoting.
                sql.append(rs.getInt(1));
                rs2=stat.executeQuery(sql.toString());
                // Only the first value row is compared; a saveframe without a category tag gives
                // no error here, and one with a null CATEGORY but a tag value always mismatches,
                // since equals(null) is false.
                if (rs2.next())
                    if (!rs2.getString(2).equals(rs.getString(2))) {
                        fErrs.add(new Error(Severity.ERR,NUMBER,6,rs2.getInt(1),"Invalid saveframe category value for saveframe %s",rs.getString(3)));
                        rc=false;
                    }
            }
            if (rs2!=null)
                rs2.close();
            stat.close();
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT,NUMBER,-1,-1,"Caught exception, check error output"));
            rc=false;
        }
        return rc;
    }

    private boolean checkDuplicateNames(Statement query,ResultSet rs) {
        boolean rc=true;
        
        try {
            rs=query.executeQuery("SELECT DISTINCT a.NAME,a.LINE FROM ENTRYSFS a JOIN ENTRYSFS b ON a.NAME=b.NAME WHERE a.LINE<>b.LINE ORDER BY a.NAME,a.LINE");
            while (rs.next()) {
                fErrs.add(new Error(Severity.ERR,NUMBER,1,rs.getInt(2),"Duplicate saveframe name: %s",rs.getString(1)));
                rc=false;
            }
            
            // A second pass compares upper-cased names, so "Foo" and "FOO" on different lines also
            // count. names keeps only the first spelling seen per name, so at most one entry can
            // match a row, and each later match adds an error at that row's line.
            ArrayList<String> names=new ArrayList<String>();
            rs=query.executeQuery("SELECT DISTINCT NAME,LINE FROM ENTRYSFS");
            while (rs.next()) {
                boolean found=false;
                for (String s : names)
                    if (s.toUpperCase().equals(rs.getString(1).toUpperCase())) {
                        fErrs.add(new Error(Severity.ERR,NUMBER,1,rs.getInt(2),"Duplicate saveframe name: %s",rs.getString(1)));
                        found=true;
                    }
                if (!found)
                    names.add(rs.getString(1));
            }
            names.clear();
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT,NUMBER,-1,-1,"Caught exception, check error output"));
            rc=false;
        }
        return rc;
    }

    private boolean checkInvalidLabels(Statement query,ResultSet rs) {
        boolean rc=true;
        
        try {
            // Pairs each saveframe with the values of its tags flagged SFLABELFLAG='Y' and
            // reports, with code 2 at the tag's line, any value that differs from the saveframe
            // name.
            rs=query.executeQuery("SELECT a.NAME,d.VAL,b.LINE FROM ENTRYSFS a JOIN ENTRYTAGS b ON b.SFID=a.ID JOIN TAGS c ON c.TAGNAME=b.NAME JOIN ENTRYVALS d ON d.TAGID=b.ID WHERE c.SFLABELFLAG='Y' AND d.VAL<>a.NAME");
            while (rs.next()) {
                fErrs.add(new Error(Severity.ERR,NUMBER,2,rs.getInt(3),"Saveframe name does not match label: %s (%s)",rs.getString(1),rs.getString(2)));
                rc=false;
            }
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT,NUMBER,-1,-1,"Caught exception, check error output"));
            rc=false;
        }
        return rc;
    }

    private boolean checkDuplicateCategories(Statement query,ResultSet rs) {
        boolean rc=true;
        
        try {
            rs=query.executeQuery("SELECT a.CATEGORY,a.LINE,b.NAME,b.LINE FROM ENTRYSFS a JOIN ENTRYSFS b ON b.CATEGORY=a.CATEGORY JOIN SFCATS c ON c.SFCAT=b.CATEGORY WHERE c.UNIQ ='Y' AND a.LINE<>b.LINE");
            String lastCat=null;
            while (rs.next()) {
                // Rows are not sorted, so this only collapses consecutive rows of the same
                // category into a single code 3 error.
                if (lastCat!=null && lastCat.equals(rs.getString(1))) {
                    // Don't add duplicate errors
                } else {
                    lastCat=rs.getString(1);
                    fErrs.add(new Error(Severity.ERR,NUMBER,3,rs.getInt(4),"Duplicate saveframe category: %s (%s, previously defined in line %d)",lastCat,rs.getString(3),rs.getInt(2)));
                    rc=false;
                }
            }
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT,NUMBER,-1,-1,"Caught exception, check error output"));
            rc=false;
        }
        return rc;
    }

    private boolean checkMandatoryCategories(Statement query,ResultSet rs) {
        boolean rc=true;
        
        try {
            ArrayList<String> list=new ArrayList<String>();
            // Starts with every mandatory ('M') category; the loop below removes each one found in
            // the entry, so what remains is missing.
            rs=query.executeQuery("SELECT SFCAT FROM SFCATS WHERE MANDATORY='M' ORDER BY SFCAT");
            while (rs.next())
                list.add(rs.getString(1));
            rs=query.executeQuery("SELECT DISTINCT CATEGORY FROM ENTRYSFS WHERE CATEGORY IS NOT NULL ORDER BY CATEGORY");
            while (rs.next()) {
                String category=rs.getString(1);
                // getString gives null for a SQL NULL, so wasNull skips rows without a category
                // before equals is called.
                if (rs.wasNull())
                    continue;
                Iterator<String> i=list.iterator();
                while (i.hasNext()) {
                    String s=i.next();
                    if (category.equals(s)) {
                        i.remove();
                        break;
                    }
                }
            }
                
            PreparedStatement pquery=query.getConnection().prepareStatement("SELECT a.LINE FROM ENTRYSFS a,SFCATS b WHERE b.SFCAT=? AND a.SEQ>b.ID ORDER BY a.LINE",ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            for (String t : list) {
                // Any category left in the list makes the check fail.
                rc=false;
                pquery.setString(1,t);
                rs=pquery.executeQuery();
                if (rs.next())
                    fErrs.add(new Error(Severity.ERR,NUMBER,4,rs.getInt(1),"Missing mandatory saveframe category %s",t));
                else
                    fErrs.add(new Error(Severity.ERR,NUMBER,4,0,"Missing mandatory saveframe category %s",t));
            }
            list.clear();
            pquery.close();
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT,NUMBER,-1,-1,"Caught exception, check error output"));
            rc=false;
        }
        return rc;
    }

    private boolean checkOrder(Statement query,ResultSet rs) {
        boolean rc=true;
        
        try {
            // Walks saveframes in line order and requires SEQ never to decrease; equal values
            // pass.
            rs=query.executeQuery("SELECT SEQ,LINE,CATEGORY FROM ENTRYSFS ORDER BY LINE");
            int i,seq=-1;
            String oldcat=null;
            while (rs.next()) {
                i=rs.getInt(1);
                // getInt returns 0 for NULL, so wasNull is what skips saveframes without a SEQ,
                // leaving seq and oldcat at the last saveframe that had one.
                if (rs.wasNull())
                    continue;
                // -1 marks that no earlier SEQ has been seen yet. For SEQs 2, 5, 3 the third row
                // is reported as "(3) after ... (5)".
                if (seq!=-1)
                    if (seq>rs.getInt(1)) {
                        fErrs.add(new Error(Severity.ERR,NUMBER,5,rs.getInt(2),"Saveframe order error: %s (%d) after %s (%d)",rs.getString(3),rs.getInt(1),oldcat,seq));
                        rc=false;
                    }
                seq=rs.getInt(1);
                oldcat=rs.getString(3);
            }
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT,NUMBER,-1,-1,"Caught exception, check error output"));
            rc=false;
        }
        return rc;
    }

    @Override
    public boolean validate(Connection conn) {
        try {
            ResultSet rs=null;
            // Each check's executeQuery on this shared Statement replaces the result set of the
            // check before it.
            Statement stat=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);

            boolean rc=checkMissingCategories(stat,rs);
            if (!checkInvalidCategories(conn,stat,rs)) rc=false;
            if (!checkDuplicateNames(stat,rs)) rc=false;
            if (!checkInvalidLabels(stat,rs)) rc=false;
            if (!checkDuplicateCategories(stat,rs)) rc=false;
            if (!checkMandatoryCategories(stat,rs)) rc=false;
            if (!checkOrder(stat,rs)) rc=false;

            if (rs!=null)
                rs.close();
            stat.close();
            return rc;
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            // Reached only for failures outside the checks, such as creating or closing the
            // Statement.
            fErrs.add(new Error(Severity.CRIT,NUMBER,-1,-1,"Caught exception, check error output"));
            return false;
        }
    }

    public static void main(String[] args) {
        long start=System.currentTimeMillis();

        ErrorList errs=new ErrorList();
        Config conf;
        // Takes an optional config file path as the first argument; "-h" prints usage and exits
        // without touching the database.
        if (args.length>0) {
            if (args[0].equals("-h")) {
                System.err.println("Usage: java EDU.syriria.validator.functions.CheckSaveFrames [config file]");
                return;
            } else
                conf=new Config(args[0]);
        } else
            conf=new Config();
        Stardb star=new Star_DB(conf.getProperties());
        CheckSaveFrames chk=new CheckSaveFrames(errs,conf);
 
        star.connect(true);

        // Timings are milliseconds since start and go to stderr, keeping stdout for the error
        // report.
        System.err.println("DB open: "+(System.currentTimeMillis()-start));

        chk.validate(star.getConnection());
        System.err.println("Validated: "+(System.currentTimeMillis()-start));
        star.disconnect();

        // Errors are sorted and printed to stdout only when at least one was recorded.
        if (errs.size()>0) {
            errs.sort();
            errs.printErrors(System.out);
        }

        System.err.println("Elapsed: "+(System.currentTimeMillis()-start));
    }
}
