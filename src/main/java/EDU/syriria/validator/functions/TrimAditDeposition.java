package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Dictionary;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A class that trims ADIT deposition files.
 *
 */
public class TrimAditDeposition extends EditingFunction {
    //{{{ Constants
    private static final boolean DEBUG = false;
    //}}}

    //{{{ Instance variables
    public static final int NUMBER = 69;
    /**
     * One scratch buffer per instance. Every method clears it before building SQL, so calls on one
     * instance must not interleave.
     */
    private StringBuilder fBuf = null;
    //}}}

    //{{{ Constructor
    /**
     * Constructor.
     *
     * @param errs ErrorList
     * @param conf Config
     * @param sdb Stardb
     */
    public TrimAditDeposition(ErrorList errs, Config conf, Stardb sdb) {
        super(errs, conf, sdb);
        fNum = NUMBER;
        fName = className(this.getClass().getName());
        init(NUMBER);
        fBuf = new StringBuilder();
    }
    //}}}

    /**
     * Runs the editing function on the associated star entry.
     * @param interactive not used
     * @return true if successful, false if there are errors
     */
    public boolean edit(boolean interactive) {
        Statement stmt, stmt2 = null;
        ResultSet rs = null;
        try {
            stmt = fStar.getQueryStatement();
            // Remove empty saveframes.
            rs = stmt.executeQuery("SELECT s.ID,s.NAME FROM ENTRYSFS s JOIN SFCATS d ON d.ID=s.SEQ WHERE s.SEQ IS NOT NULL AND d.MANDATORY<>'M' ORDER BY s.ID");
            while (rs.next()) {
                removeEmptySf(rs.getInt(1));
            }
            // Clear loop tags that are saveframe ID tags.
            stmt2 = fStar.getStatement();
            // This runs before the loop pass so that removeEmptyLoop no longer sees these tags
            // when it checks mandatory flags.
            stmt2.executeUpdate("DELETE FROM ENTRYTAGS WHERE SEQ IN (SELECT SEQ FROM TAGS WHERE LOOPFLAG='Y' AND SFIDFLAG='Y')");
            stmt2.getConnection().commit();
            stmt2.close();
            // Remove empty loops
            rs = stmt.executeQuery("SELECT ID FROM ENTRYLOOPS ORDER BY ID");
            while (rs.next()) {
                // This is true only when no row, not even row 0, holds a counted value. Only then
                // is the loop itself considered for removal.
                if (deleteEmptyRows(rs.getInt(1))) {
                    removeEmptyLoop(rs.getInt(1));
                }
            }
            rs.close();
            stmt.close();
            // Delete loop columns with matching default values
            deleteLoopCols();
            // Delete free tags with no value
            deleteFreeTags();
            return true;
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            if (fErrs != null) {
                // Any SQL failure ends the run with one CRIT entry. The details go to stderr only.
                fErrs.add(new EDU.syriria.validator.Error(Severity.CRIT, NUMBER, -1, -1, "DB exception, check error output"));
            }
            return false;
        }
    }

    /**
     * Checks a saveframe for values and removes it if it has none (except . and ?).
     *
     * @param sf ID of saveframe
     * @throws SQLException
     */
    public void removeEmptySf(int sf) throws SQLException {
        int found = 0;
        char dict = 0;
        Statement stmt, stmt2 = null;
        ResultSet rs, rs2 = null;
        fBuf.setLength(0);
        // A value counts when it is not NULL, '.' or '?'. For ADITAUTO tags it must also differ
        // from a non-null ADITDEFAULT. Example: ADITAUTO='Y', ADITDEFAULT='no', VAL='no' does not
        // count.
        fBuf.append("SELECT v.ID,t.SEQ,m.MANDATORY,s.CATEGORY FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID JOIN ENTRYSFS s ON s.ID=t.SFID JOIN TAGS m ON m.SEQ=t.SEQ WHERE t.SFID=");
        fBuf.append(sf);
        fBuf.append(" AND v.VAL IS NOT NULL AND v.VAL<>'.' AND v.VAL<>'?'");
        fBuf.append(" AND (m.ADITAUTO<>'Y'"); // Ignore if auto material
        fBuf.append(" OR (m.ADITAUTO='Y' AND m.ADITDEFAULT IS NOT NULL AND m.ADITDEFAULT<>v.VAL))"); // Or there's a default value and it doesn't match current
        fBuf.append(" AND m.SFLABELFLAG<>'Y'"); // Ignore sf names/links, vals in ENTRYVALS aren't real
        fBuf.append(" AND t.SEQ IS NOT NULL"); // Ignore tags that aren't from the dictionary
        fBuf.append(" AND v.TAGID=t.ID AND s.ID=");
        fBuf.append(sf);
        stmt = fStar.getQueryStatement();
        rs = stmt.executeQuery(fBuf.toString());
        while (rs.next()) {
            // Handle dictionary overrides
            dict = Dictionary.checkOverride(fStar.getConnection(), rs.getString(4), sf, rs.getInt(2));
            // If no override, use the tag's mandatory flag from the dictionary.
            if (dict == 0) {
                // The flag is the first character of MANDATORY, so 'I', 'O' and 'M' are compared
                // as chars.
                dict = rs.getString(3).charAt(0);
            }
            // Any value of a tag not flagged 'I' keeps the saveframe.
            if (dict != 'I') {
                found = 1;
                break;
            }
        }
        stmt2 = fStar.getStatement();
        // found stays 0 when there are no counted values, or when every counted value belongs to
        // an 'I' tag.
        if (found == 0) {
            fBuf.setLength(0);
            fBuf.append("DELETE FROM ENTRYSFS WHERE ID=");
            fBuf.append(sf);
            stmt2.executeUpdate(fBuf.toString());
        }
        // Clean out any saveframes left without tags
        fBuf.setLength(0);
        // This sweep covers every saveframe in the entry, not just sf, so saveframes emptied
        // earlier are also removed here.
        fBuf.append("SELECT DISTINCT ID FROM ENTRYSFS WHERE ID NOT IN (SELECT DISTINCT SFID FROM ENTRYTAGS)");
        // Re-executing stmt closes rs, which is no longer read after the scan above.
        rs2 = stmt.executeQuery(fBuf.toString());
        while (rs2.next()) {
            rs2.getInt(1);
            if (rs2.wasNull()) {
                continue;
            }
            fBuf.setLength(0);
            fBuf.append("DELETE FROM ENTRYSFS WHERE ID=");
            fBuf.append(rs2.getInt(1));
            stmt2.executeUpdate(fBuf.toString());
        }
        // One commit covers both the sf delete and the sweep deletes.
        stmt2.getConnection().commit();
        stmt2.close();
        rs2.close();
        stmt.close();
        return;
    }

    /**
     * Deletes rows where there are no values in the loop segment.
     *
     * @param loop ID of loop
     * @return true if loop is empty
     * @throws SQLException
     */
    public boolean deleteEmptyRows(int loop) throws SQLException {
        int row = 0;
        int found = 0;
        int loopEmpty = 0;
        Statement stmt = null;
        PreparedStatement ps, ps2 = null;
        ResultSet rs = null;
        fBuf.setLength(0);
        fBuf.append("SELECT MAX(LOOPROW) FROM ENTRYVALS WHERE LOOPID=");
        fBuf.append(loop);
        stmt = fStar.getQueryStatement();
        rs = stmt.executeQuery(fBuf.toString());
        rs.next();
        // With no values in the loop, MAX is SQL NULL and getInt returns 0, so only row 0 is
        // checked.
        row = rs.getInt(1);
        stmt.close();
        fBuf.setLength(0);
        fBuf.append("DELETE FROM ENTRYVALS WHERE LOOPID=");
        fBuf.append(loop);
        fBuf.append(" AND LOOPROW=?");
        ps = fStar.getPreparedStatement(fBuf.toString());
        fBuf.setLength(0);
        fBuf.append("SELECT v.VAL FROM ENTRYVALS v JOIN TAGS t ON t.SEQ=v.SEQ WHERE v.SEQ IS NOT NULL AND v.LOOPID=");
        fBuf.append(loop);
        // The counting rules match removeEmptySf, except that a literal 'pH' value never counts.
        fBuf.append(" AND v.LOOPROW=? AND v.VAL IS NOT NULL AND v.VAL<>'.' AND v.VAL<>'?' AND (t.ADITAUTO<>'Y' OR (t.ADITAUTO='Y' AND t.ADITDEFAULT IS NOT NULL AND t.ADITDEFAULT<>v.VAL)) AND v.VAL<>'pH'");
        ps2 = fStar.getPreparedQuery(fBuf.toString());
        // Traverse from the last row down, deleting rows without values
        for (int i = row;i >= 0;i--) {
            ps2.setInt(1, i);
            rs = ps2.executeQuery();
            // One value in the row is enough to keep it
            if (rs.next()) {
                found = 1;
            } else if(found != 0) {
                ps.setInt(1, i);
                ps.executeUpdate();
            } else if (i > 0) {
                ps.setInt(1, i);
                ps.executeUpdate();
            } else {
                loopEmpty = 1;
            }
        }
        ps.getConnection().commit();
        ps.close();
        rs.close();
        ps2.close();
        return loopEmpty == 1;
    }

    /**
     * Removes a loop if it has no meaningful value entries.
     *
     * @param loop Loop ID
     * @throws SQLException
     */
    public void removeEmptyLoop(int loop) throws SQLException {
        int found = 0;
        Statement stmt = null;
        ResultSet rs = null;
        char dict = 0;
        int cystCount = 0;
        int freeThio = 1;
        fBuf.setLength(0);
        fBuf.append("SELECT d.MANDATORY,d.SFCAT,t.SFID,t.SEQ,t.NAME FROM TAGS d JOIN ENTRYTAGS t ON t.SEQ=d.SEQ WHERE t.LOOPID=");
        fBuf.append(loop);
        stmt = fStar.getQueryStatement();
        rs = stmt.executeQuery(fBuf.toString());
        while (rs.next()) {
            dict = Dictionary.checkOverride(fStar.getConnection(), rs.getString(2), rs.getInt(3), rs.getInt(4));
            if (dict == 0) {
                dict = rs.getString(1).charAt(0);
            }
            // Any tag whose effective flag is neither 'I' nor 'O' keeps the loop.
            if (dict != 'I' && dict != 'O') {
                found = 1;
                break;
            }
        }
        // If only 'I' and 'O' tags are present, check bond loops against the
        // cysteine counts and thiol states
        if (found == 0) {
            fBuf.setLength(0);
            fBuf.append("SELECT NAME FROM ENTRYTAGS WHERE LOOPID=");
            fBuf.append(loop);
            fBuf.append(" AND NAME LIKE '_Bond.%'");
            rs = stmt.executeQuery(fBuf.toString());
            if (rs.next()) {
                cystCount = 0;
                freeThio = 1;
                // Count cysteines per entity sequence
                rs = stmt.executeQuery("SELECT v1.VAL,v2.VAL FROM ENTRYVALS v1 JOIN ENTRYTAGS t1 ON t1.ID=v1.TAGID JOIN ENTRYTAGS t2 ON t2.SFID=t1.SFID JOIN ENTRYVALS v2 ON v2.TAGID=t2.ID WHERE (t1.NAME='_Entity.Polymer_seq_one_letter_code' OR t1.NAME='_Entity.Polymer_seq_one_letter_code_can') AND t2.NAME='_Entity.Thiol_state'");
                while (rs.next()) {
                    String seq = rs.getString(1);
                    cystCount = 0;
                    freeThio = 1;
                    if (rs.wasNull()) {
                        continue;
                    }
                    for (int i = 0;i < seq.length();i++) {
                        // The count is case-insensitive: both 'c' and 'C' count as a cysteine.
                        if (seq.toUpperCase().charAt(i) == 'C') {
                            cystCount ++;
                        }
                    }
                    if (cystCount > 1) {
                        String thiol = rs.getString(2);
                        // The scan stops at the first entity with two or more cysteines and an
                        // "all free" thiol state.
                        if (!rs.wasNull() && thiol.equals("all free")) {
                            freeThio = 0;
                            break;
                        }
                    }
                }
                // If a many cysteine chain doesn't turn up, no need to continue
                if (cystCount > 1) {
                    // Here cystCount is the count for the entity the scan stopped on: either the
                    // one that broke out, or the last row read.
                    rs = stmt.executeQuery("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME='_Assembly.Thiol_state'");
                    // found is still 0 here. Only a stated assembly thiol state other than "all
                    // free" keeps the bond loop. A missing state row also leads to deletion.
                    if (rs.next()) {
                        String val = rs.getString(1);
                        if (!rs.wasNull() && val.equals("all free")) {
                            found = 0;
                        } else if (rs.wasNull() || val.equals(".") || val.equals("?")) {
                            if (freeThio == 0) {
                                found = 0;
                            }
                        } else {
                            found = 1;
                        }
                    }
                }
            }
        }
        rs.close();
        stmt.close();
        if (found == 0) {
            stmt = fStar.getStatement();
            fBuf.setLength(0);
            // Tags are deleted before the loop row. Both deletes share one commit.
            fBuf.append("DELETE FROM ENTRYTAGS WHERE LOOPID=");
            fBuf.append(loop);
            stmt.executeUpdate(fBuf.toString());
            fBuf.setLength(0);
            fBuf.append("DELETE FROM ENTRYLOOPS WHERE ID=");
            fBuf.append(loop);
            stmt.executeUpdate(fBuf.toString());
            stmt.getConnection().commit();
            stmt.close();
        }
    }

    /**
     * Deletes free tags without values.
     * 
     * @throws SQLException
     */
    public void deleteFreeTags() throws SQLException {
        char dict = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Statement stmt = null;
        ps = fStar.getPreparedStatement("DELETE FROM ENTRYTAGS WHERE ID=?");
        fBuf.setLength(0);
        stmt = fStar.getQueryStatement();
        // Candidates are free, non-link, non-framecode tags whose value is NULL, '.' or '?', or
        // equals ADITDEFAULT. ADITAUTO tags with no default are candidates whatever their value;
        // for example VAL='5' qualifies.
        fBuf.append("SELECT t.ID,d.MANDATORY,t.SFID,d.SFCAT,t.SEQ FROM ENTRYTAGS t JOIN ENTRYVALS v ON v.TAGID=t.ID JOIN TAGS d ON d.SEQ=t.SEQ WHERE d.LOOPFLAG<>'Y' AND d.SFLINKFLAG<>'Y' AND d.VALTYPE<>'FRAMECODE' AND (v.VAL IS NULL OR v.VAL='.' OR v.VAL='?' OR (d.ADITAUTO='Y' AND d.ADITDEFAULT IS NULL) OR (d.ADITDEFAULT IS NOT NULL AND v.VAL=d.ADITDEFAULT))");
        rs = stmt.executeQuery(fBuf.toString());
        while (rs.next()) {
            dict = Dictionary.checkOverride(fStar.getConnection(), rs.getString(4), rs.getInt(3), rs.getInt(5));
            if (dict == 0) {
                dict = rs.getString(2).charAt(0);
            }
            // Tags whose effective flag is 'M' are kept even when blank.
            if (dict == 'O' || dict == 'I') {
                ps.setInt(1, rs.getInt(1));
                ps.executeUpdate();
            }
        }
        ps.getConnection().commit();
        ps.close();
        rs.close();
        stmt.close();
    }

    /**
     * Delete extraneous loop columns (ADITAUTO/DEFAULT stuff that doesn't change anything).
     * 
     * @throws SQLException
     */
    public void deleteLoopCols() throws SQLException {
        Statement stmt = null;
        PreparedStatement ps, ps2 = null;
        ResultSet rs = null;
        ArrayList<Integer> loops = new ArrayList<Integer>();
        int lastTag = -1;
        boolean delete = true;
        stmt = fStar.getQueryStatement();
        // Save the loop IDs first, then query each loop in sequence.
        rs = stmt.executeQuery("SELECT DISTINCT ID FROM ENTRYLOOPS ORDER BY ID");
        while (rs.next()) {
            loops.add(rs.getInt(1));
        }
        rs.close();
        stmt.close();
        // With no loops the method returns before any statement is prepared.
        if (loops.size() < 1) {
            return;
        }
        ps = fStar.getPreparedStatement("DELETE FROM ENTRYTAGS WHERE ID=?");
        // Ordering by tag and then row makes all values of one column arrive together. Only
        // DELETEFLAG='Y' tags are considered.
        ps2 = fStar.getPreparedQuery("SELECT t.ID,d.ADITAUTO,d.ADITDEFAULT,v.LOOPROW,v.VAL,t.NAME FROM ENTRYTAGS t JOIN ENTRYVALS v ON v.TAGID=t.ID JOIN TAGS d ON d.SEQ=t.SEQ WHERE t.LOOPID=? AND d.DELETEFLAG='Y' ORDER BY t.ID,v.LOOPROW");
        for (Integer lp: loops) {
            ps2.setInt(1, lp);
            rs = ps2.executeQuery();
            while (rs.next()) {
                if (lastTag < 0) {
                    lastTag = rs.getInt(1);
                }
                // When the tag changes, delete the previous tag if none of its rows kept it
                if (lastTag != rs.getInt(1)) {
                    if (delete) {
                        ps.setInt(1, lastTag);
                        ps.executeUpdate();
                    }
                    lastTag = rs.getInt(1);
                    delete = true;
                }
                // A real value keeps the column unless it is auto material matching its default
                String val = rs.getString(5);
                // Example: ADITAUTO='Y', ADITDEFAULT='no'. VAL='no' leaves delete true; VAL='yes'
                // keeps the column. A NULL default also leaves delete true.
                if (!rs.wasNull() && !val.equals("?") && !val.equals(".")) {
                    String auto = rs.getString(2);
                    if (!rs.wasNull() && (auto.equals("Y"))) {
                        String def = rs.getString(3);
                        // Default present, see if it matches
                        if (!rs.wasNull() && !def.equals(val)) {
                            // If not, don't delete
                            delete = false;
                        }
                    } else {
                        // Not auto material
                        delete = false;
                    }
                }
            }
        }
        // The last tag read has no tag change after it
        if (lastTag >= 0 && delete) {
            ps.setInt(1, lastTag);
            ps.executeUpdate();
        }
        ps.getConnection().commit();
        ps.close();
        rs.close();
        ps2.close();
    }

    //{{{ main
    public static void main(String [] args) {
        // Timings printed to stderr are milliseconds since start. Errors are printed to stdout.
        long start = System.currentTimeMillis();
        ErrorList errs = new ErrorList();
        Config conf;
        if (args.length > 0) {
            if (args[0].equals("-h")) {
                System.err.println("Usage: java EDU.syriria.validator.functions.TrimAditDeposition [config file]");
                return;
            } else {
                conf = new Config(args[0]);
            }
        } else {
            conf = new Config();
        }
        Stardb star = new Star_DB(conf.getProperties());
        TrimAditDeposition fn = new TrimAditDeposition(errs, conf, star);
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
        // A failed edit exits with status 1. Success falls through with status 0.
        if (!rc) {
            System.exit(1);
        }
    }
    //}}}
}
