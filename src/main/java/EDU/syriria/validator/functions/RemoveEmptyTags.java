/*
 * Prunes tags, loop rows, loops and saveframes that carry no meaningful values from an entry in
 * the STAR database. edit first deletes free optional or ignored tags whose value is null or '?'.
 * It then walks each saveframe with a non-null SEQ in ID order, and deleteEmptyLoops calls
 * trimLoop on each of its loops. trimLoop deletes empty rows or whole loops and records loops that
 * have only conditional tags and no data in fCondLoops. A saveframe is deleted only when
 * hasNonDefaultValues finds no free non-default value and hasNonEmptyLoops finds every remaining
 * loop in fCondLoops.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.ErrorList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RemoveEmptyTags extends EditingFunction {
    /**
     * Function number, passed to init and used as the source number of the reported error.
     */
    public static final int NUMBER = 70;
    /**
     * Shared buffer for every SQL string; each method resets it before building, so each string is
     * executed before another method rewrites the buffer.
     */
    private StringBuffer fBuf = null;
    /**
     * IDs of loops with conditional tags but no mandatory tags and no filled rows. trimLoop fills
     * it, and hasNonEmptyLoops removes entries as it matches them, so it persists across
     * saveframes.
     */
    private List<Integer> fCondLoops = null;

    
    /** Creates new checker object.
     * @param errs ErrorList object to report errors in
     * @param conf Config object containing validator configuration parameters
     * @param star Stardb database containing the data
     */
    public RemoveEmptyTags(ErrorList errs, Config conf, Stardb star) {
        super(errs, conf, star);
        fNum = new Integer(NUMBER);
        fName = className(getClass().getName());
        init(NUMBER);
        fBuf = new StringBuffer();
        fCondLoops = new ArrayList<Integer>();
    }

    /** Removes tags without values from stardb<br>
     * Algorithm is:
     * 1 delete free tags without values (optional or ignored tags outside loops)
     * 2 for each saveframe trim its loops, deleting empty rows and empty loops
     * 3 delete saveframes that have only default values and no non-empty loops
     *
     * @param interactive not used
     * @return true if no errors occured, false otherwise
     */
    public boolean edit(boolean interactive) {
        try {
            // Runs once for the whole entry, before the per-saveframe pass.
            deleteFreeTags();
            Statement stat = fStar.getStatement();
            Statement query = fStar.getQueryStatement();
            // The saveframe cursor stays open on query, while deletes run on the separate stat.
            ResultSet rs = query.executeQuery("SELECT ID,NAME FROM ENTRYSFS WHERE SEQ IS NOT NULL ORDER BY ID");
            while (rs.next()) {
                System.err.println("\n***\n\nworking on saveframe " + rs.getInt(1) + ", " + rs.getString(2));
                deleteEmptyLoops(rs.getInt(1));
                // Loops are trimmed first, so the checks below see only what survived; any free
                // non-default value keeps the saveframe.
                if (!hasNonDefaultValues(rs.getInt(1))) {
                    System.err.println("checking loops, list is");
                    for (int i = 0; i < fCondLoops.size(); i++) {
                        System.err.print(fCondLoops.get(i) + "\t");
                    }
                    System.err.println();
                    // A saveframe with no loops left also qualifies, since hasNonEmptyLoops then
                    // returns false.
                    if (!hasNonEmptyLoops(rs.getInt(1))) {
                        System.err.println("removing saveframe " + rs.getInt(1) + ", " + rs.getString(2));
                        fBuf.setLength(0);
                        fBuf.append("DELETE FROM ENTRYSFS WHERE ID=");
                        fBuf.append(rs.getInt(1));
                        stat.executeUpdate(fBuf.toString());
                        // Committed per saveframe, so deletions already made persist even if a
                        // later saveframe throws.
                        stat.getConnection().commit();
                    } else {
                        System.err.println("*** saveframe " + rs.getInt(1) + " has non-empty loops" + 
                                           ", " + rs.getString(2));
                    }
                } else {
                    System.err.println("** saveframe " + rs.getInt(1) + " has non-default values" + 
                                       ", " + rs.getString(2));
                }
            }
            rs.close();
            query.close();
            stat.close();
            return true;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            if (fErrs != null) {
                fErrs.add(new EDU.syriria.validator.Error(true, NUMBER, -1, -1, "DB exception, check error output"));
            }
            return false;
        }
    }

    public void deleteEmptyLoops(int sfid) throws SQLException {
        fBuf.setLength(0);
        fBuf.append("SELECT ID FROM ENTRYLOOPS WHERE SFID=");
        fBuf.append(sfid);
        fBuf.append(" ORDER BY ID");
        Statement query = fStar.getQueryStatement();
        ResultSet rs = query.executeQuery(fBuf.toString());
        while (rs.next()) {
            trimLoop(rs.getInt(1));
        }
        rs.close();
        query.close();
    }

    /**
     * Reads a loop's values ordered by LOOPROW then SEQ, classifies each row as filled or empty,
     * and decides whether the loop survives. Empty rows are deleted if any row is filled;
     * otherwise every row above 0 is deleted. The loop and its tags are deleted when no tag has a
     * code other than I, or when no tag is M, V, C or R and no row is filled.
     */
    public void trimLoop(int loopid) throws SQLException {
        boolean has_values = false;
        boolean has_rows = false;
        boolean has_mandatory_tags = false;
        boolean has_conditional_tags = false;
        boolean has_valid_tags = false;
        // The value -1 means no row has been read yet. A loop without values keeps -1, which lands
        // in empty_rows, and the loop is then deleted because has_valid_tags stays false.
        int current_row = -1;
        List<Integer> empty_rows = new ArrayList<Integer>();
        fBuf.setLength(0);
        fBuf.append("SELECT MANDATORY FROM ENTRYMANDATORY WHERE SEQ=?");
        PreparedStatement manquery = fStar.getPreparedQuery(fBuf.toString());
        ResultSet manrs = null;
        fBuf.setLength(0);
        fBuf.append("SELECT ADITAUTO,ADITDEFAULT FROM TAGS WHERE SEQ=?");
        PreparedStatement defquery = fStar.getPreparedQuery(fBuf.toString());
        ResultSet defrs = null;
        fBuf.setLength(0);
        fBuf.append("SELECT ID,SEQ,VAL,LOOPROW FROM ENTRYVALS WHERE LOOPID=");
        fBuf.append(loopid);
        fBuf.append(" ORDER BY LOOPROW,SEQ");
        Statement query = fStar.getQueryStatement();
        ResultSet rs = query.executeQuery(fBuf.toString());
        while (rs.next()) {
            // When LOOPROW changes, the finished row is classified and has_values is reset; the
            // last row is classified after the loop. For example, rows 0, 1 and 2 with data only
            // in row 1 give empty_rows [0,2] and has_rows true.
            if (current_row < 0) {
                current_row = rs.getInt(4);
            } else if (current_row != rs.getInt(4)) {
                if (has_values) {
                    has_rows = true;
                } else {
                    empty_rows.add(new Integer(current_row));
                }
                has_values = false;
                System.err.println("* Loop " + loopid + " new row " + current_row);
                current_row = rs.getInt(4);
            }
            // SEQ is read only to test it for null; such a value makes the method return at once,
            // without deleting anything or recording the loop.
            rs.getInt(2);
            if (rs.wasNull()) {
                rs.close();
                query.close();
                if (defrs != null) { 
                    defrs.close();
                }
                defquery.close();
                System.err.println("! invalid tag");
                return;
            }
            if (current_row == 0) {
                manquery.setInt(1, rs.getInt(2));
                manrs = manquery.executeQuery();
                if (!manrs.next()) {
                    // A SEQ missing from ENTRYMANDATORY aborts the whole edit through edit's
                    // catch, not just this loop.
                    throw new SQLException("Tag # " + rs.getInt(2) + " not in dictionary");
                }
                String str = manrs.getString(1).trim();
                if (!str.equals("I")) {
                    has_valid_tags = true;
                }
                if (str.equals("M") || str.equals("V")) {
                    has_mandatory_tags = true;
                }
                if (str.equals("C") || str.equals("R")) {
                    has_conditional_tags = true;
                }
            }
           
            // checking default values
            defquery.setInt(1, rs.getInt(2));
            defrs = defquery.executeQuery();
            defrs.next();
            String str = rs.getString(3);
            System.err.println("--- Checking default value " + str);
            // Null, '.' and '?' never fill a row. A tag with ADITAUTO 'Y' fills it only if
            // ADITDEFAULT is non-null and differs, untrimmed, from the value: with default "0",
            // the value "0" is ignored and "1" counts. Any other tag counts for any value.
            if (!rs.wasNull() && !str.trim().equals(".") && !str.trim().equals("?")) {
                str = defrs.getString(1);
                if (!defrs.wasNull() && str.trim().equals("Y")) {
                    str = defrs.getString(2);
                    if (!defrs.wasNull() && !str.equals(rs.getString(3))) {
                        System.err.println("Loop " + loopid +" has non-default value " + rs.getString(3));
                        has_values = true;
                    }
                } else {
                    System.err.println("Loop " + loopid +" has value " + rs.getString(3));
                    has_values = true;
                }
            }
            System.err.println("** Loop " + loopid + " row " + current_row);
        }
        System.err.println("Loop " + loopid + " last row " + current_row);
        if (has_values) {
            has_rows = true;
        } else {
            empty_rows.add(new Integer(current_row));
        }
        System.err.println("** Loop " + loopid + " row " + current_row + " empty rows: ");
        for (int i = 0; i < empty_rows.size(); i++) {
            System.err.println(empty_rows.get(i));
        }
        System.err.flush();
        rs.close();
        query.close();
        if (manrs != null) { 
            manrs.close();
        }
        manquery.close();
        if (defrs != null) { 
            defrs.close();
        }
        defquery.close();
        Statement stat = fStar.getStatement();
        // With at least one filled row only the empty rows go; with none, row 0 is kept and every
        // other row is deleted.
        if (has_rows) {
            for (int i = 0; i < empty_rows.size(); i++) {            
                System.err.println("deleting empty rows from loop " + loopid);
                fBuf.setLength(0);
                fBuf.append("DELETE FROM ENTRYVALS WHERE LOOPID=");
                fBuf.append(loopid);
                fBuf.append(" AND LOOPROW=");
                fBuf.append(empty_rows.get(i).intValue());
                stat.executeUpdate(fBuf.toString());
            }
        } else {
            fBuf.setLength(0);
            System.err.println("deleting rows  > 0 from empty loop " + loopid);
            fBuf.append("DELETE FROM ENTRYVALS WHERE LOOPID=");
            fBuf.append(loopid);
            fBuf.append(" AND LOOPROW>0");
            stat.executeUpdate(fBuf.toString());
        }
        stat.getConnection().commit();
        System.err.println("** Loop " + loopid 
                           + " has_rows " + has_rows
                           + " has_mandatory_tags " + has_mandatory_tags
                           + " has_conditional_tags " + has_conditional_tags
                           + " has_valid_tags " + has_valid_tags);
        // Loops with mandatory tags survive even when empty; conditional loops without data also
        // survive here and are recorded below.
        if (!has_valid_tags || !(has_mandatory_tags || has_rows || has_conditional_tags)) {
            System.err.println("removing empty loop " + loopid);
            fBuf.setLength(0);
            fBuf.append("DELETE FROM ENTRYTAGS WHERE LOOPID=");
            fBuf.append(loopid);
            stat.executeUpdate(fBuf.toString());
            fBuf.setLength(0);
            fBuf.append("DELETE FROM ENTRYLOOPS WHERE ID=");
            fBuf.append(loopid);
            stat.executeUpdate(fBuf.toString());
            stat.getConnection().commit();
        }
        stat.close();

        if (has_conditional_tags 
            && !has_mandatory_tags 
            && !has_rows) 
        {
            System.err.println("saving conditional loop id for later check: " + loopid);
            fCondLoops.add(new Integer(loopid));
        }
    }

    
    private void deleteFreeTags() throws SQLException {
        fBuf.setLength(0);
        Statement query = fStar.getQueryStatement();
        fBuf.append("SELECT DISTINCT t.ID FROM ENTRYTAGS t,ENTRYMANDATORY m,ENTRYVALS v ");
        fBuf.append("WHERE (m.MANDATORY='I' OR m.MANDATORY='O') ");
        fBuf.append("AND m.LOOPFLAG<>'Y' ");
        fBuf.append("AND t.SEQ=m.SEQ AND (v.VAL IS NULL OR v.VAL='?') ");
        fBuf.append("AND v.TAGID=t.ID");
        ResultSet rs = query.executeQuery(fBuf.toString());
        Statement stat = fStar.getStatement();
        while (rs.next()) {
            fBuf.setLength(0);
            fBuf.append("DELETE FROM ENTRYTAGS WHERE ID=");
            fBuf.append(rs.getInt(1));
            stat.executeUpdate(fBuf.toString());
        }
        stat.getConnection().commit();
        rs.close();
        stat.close();
        query.close();
    }

    /**
     * Returns true only when the tag's ADITAUTO is exactly 'Y' (compared untrimmed) and its
     * ADITDEFAULT is null or equal to val. A SEQ missing from TAGS gives false.
     */
    private boolean isDefaultValue(int seq, String val) throws SQLException {
        boolean rc = false;
        fBuf.setLength(0);
        fBuf.append("SELECT ADITAUTO,ADITDEFAULT FROM TAGS WHERE SEQ=");
        fBuf.append(seq);
        Statement query = fStar.getQueryStatement();
        ResultSet rs = query.executeQuery(fBuf.toString());
        if (rs.next()) {
            String str = rs.getString(1);
            if (!rs.wasNull() && str.equals("Y")) {
                str = rs.getString(2);
                if (rs.wasNull()) {
                    rc = true;
                } else if (str.equals(val)) {
                    rc = true;
                }
            }
        }
        rs.close();
        query.close();
        System.err.println("Default value for " + seq + "," + val + " is " + rc);
        return rc;
    }

    /**
     * Checks only free values (LOOPID null) of the saveframe's tags, skipping null and '?'. A null
     * SEQ or a value that isDefaultValue rejects returns true at once. Unlike trimLoop, '.' is not
     * skipped, so it counts unless it equals the default.
     */
    private boolean hasNonDefaultValues(int sfid) throws SQLException {
        boolean rc = false;
        fBuf.setLength(0);
        fBuf.append("SELECT v.SEQ,v.VAL FROM ENTRYVALS v, ENTRYTAGS t WHERE ");
        fBuf.append("t.SFID="); fBuf.append(sfid);
        fBuf.append(" AND v.LOOPID IS NULL AND v.VAL IS NOT NULL AND v.VAL<>'?' ");
        fBuf.append("AND t.ID=v.TAGID");
        Statement query = fStar.getQueryStatement();
        ResultSet rs = query.executeQuery(fBuf.toString());
        while (rs.next()) {
            int seq = rs.getInt(1);
            if (rs.wasNull()) {
                rc = true;
                break;
            }
            if (!isDefaultValue(seq, rs.getString(2))) {
                rc = true;
                break;
            }
        }
        rs.close();
        query.close();
        return rc;
    }

    /**
     * Returns true if any loop of the saveframe is missing from fCondLoops. The scan does not stop
     * early, so every matching entry is removed. For example, loops 5 and 6 with fCondLoops [5]
     * give true and leave the list empty.
     */
    public boolean hasNonEmptyLoops(int sfid) throws SQLException {
        boolean found = false;
        boolean rc = false;
        fBuf.setLength(0);
        fBuf.append("SELECT ID FROM ENTRYLOOPS WHERE SFID="); fBuf.append(sfid);
        Statement query = fStar.getQueryStatement();
        ResultSet rs = query.executeQuery(fBuf.toString());
        while (rs.next()) {
            System.err.println("checking loop " + rs.getInt(1));
            // loop in the list
            found = false;
            for (int i = 0; i < fCondLoops.size(); i++) {
                if (rs.getInt(1) == fCondLoops.get(i).intValue()) {
                    found = true;
                    System.err.println("loop in the list " + rs.getInt(1));
                    fCondLoops.remove(i);
                    break;
                }
            }
            if (!found) { // non-empty loop
                rc = true;
            }
        }
        rs.close();
        query.close();
        return rc;
    }

    public static void main(String[] args) {
        long start = System.currentTimeMillis();
        ErrorList errs = new ErrorList();
        Config conf = null;
        Stardb star = null;
        if (args.length > 0) {
            if (args[0].equals("-h")) {
                System.err.println("Usage: java " + RemoveEmptyTags.class.getName() + " [config file]");
                return;
            }
            conf = new Config(args[0]);
        } else {
            conf = new Config();
        }
        star = new Star_DB(conf.getProperties());
        RemoveEmptyTags fn = new RemoveEmptyTags(errs, conf, star);
        // connect(true) runs after the function is constructed and before edit, which needs the
        // open connection.
        star.connect(true);
        System.err.println("DB open: " + (System.currentTimeMillis() - start));
        boolean rc = fn.edit(false);
        System.err.println("Edited: " + (System.currentTimeMillis() - start));
        star.disconnect();
        if (errs.size() > 0) {
            errs.sort();
            errs.printErrors(System.out);
        }
        System.err.println("Elapsed: " + (System.currentTimeMillis() - start));
        if (!rc) {
            System.exit(1);
        }
    }
}
