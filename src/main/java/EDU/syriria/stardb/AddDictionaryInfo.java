/*
 * Fills in the derived columns of a loaded entry from the dictionary tables and checks the entry's
 * NMR-STAR version against the dictionary. addDictionaryInfo runs a fixed chain of updates:
 * saveframe categories, then saveframe sequence numbers, then tag sequence numbers, then value
 * sequence numbers. Each stage reads the column the stage before it wrote, so the order can't
 * change. checkVersion only reads, and reports a mismatch to an ErrorList instead of throwing.
 * main connects with a config file and runs addDictionaryInfo.
 */
package EDU.syriria.stardb;

import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class AddDictionaryInfo {
    public AddDictionaryInfo() {
    }
    private static final boolean DEBUG = false;
    public static final String VERSION_TAG = "_Entry.NMR_STAR_version";

    /**
     * Connects if needed and requires the dictionary to be loaded. Each stage commits before the
     * next one starts, so a failure partway leaves the earlier stages applied.
     */
    public static void addDictionaryInfo(Stardb star) throws sdbException, SQLException {
        if (!star.isConnected())
            star.connect(false);
        if (!star.hasDictionary())
            throw new sdbException("Dictionary is not loaded");
        StringBuffer buf = new StringBuffer();
        Statement query = star.getQueryStatement();
        // record the display width of the entry value column
        ResultSet rs = query.executeQuery("SELECT VAL FROM ENTRYVALS");
        ResultSetMetaData md = rs.getMetaData();
        // Only the result set's metadata is used, so the display width of VAL is recorded even
        // when ENTRYVALS has no rows.
        star.setValueSize(md.getColumnDisplaySize(1));

        // update the saveframe categories from the tags flagged as SFCATFLAG
        PreparedStatement pstat = star.getPreparedStatement("UPDATE ENTRYSFS SET CATEGORY=? WHERE ID=?");
        buf.append("SELECT TAGS.SFCAT,ENTRYSFS.ID FROM ENTRYSFS,TAGS,ENTRYTAGS ");
        buf.append("WHERE TAGS.SFCATFLAG='Y' AND ENTRYTAGS.NAME=TAGS.TAGNAME ");
        buf.append("AND ENTRYSFS.ID=ENTRYTAGS.SFID");
        rs = query.executeQuery(buf.toString());
        // Each saveframe that has a tag flagged with SFCATFLAG='Y' gets that tag's SFCAT as its
        // category. If two flagged tags match one saveframe, the one processed last wins.
        boolean found = false;
        while (rs.next()) {
            found = true;
            pstat.setString(1, rs.getString(1));
            pstat.setInt(2, rs.getInt(2));
            pstat.executeUpdate();
        }
        // With no matching row nothing was updated, so throwing here leaves nothing uncommitted
        // from this stage.
        if (!found) {
            throw new sdbException("No valid saveframes");
        }
        pstat.getConnection().commit();
        pstat.close();
        Statement stat = star.getStatement();
        // update ENTRYSFS and set the sequence of the saveframe
        if (star.isHSQLDB() || star.isOracle()) {
            stat.executeUpdate("UPDATE ENTRYSFS SET SEQ=(SELECT SFCATS.ID FROM SFCATS WHERE SFCATS.SFCAT=ENTRYSFS.CATEGORY)");
            stat.getConnection().commit();
        } else {
            rs = query.executeQuery("SELECT d.ID,e.ID FROM SFCATS d,ENTRYSFS e WHERE d.SFCAT=e.CATEGORY");
            pstat = star.getPreparedStatement("UPDATE ENTRYSFS SET SEQ=? WHERE ID=?");
            while (rs.next()) {
                pstat.setInt(1, rs.getInt(1));
                pstat.setInt(2, rs.getInt(2));
                pstat.executeUpdate();
            }
            pstat.getConnection().commit();
            pstat.close();
        }
        // Joining on t.SFCAT=s.CATEGORY restricts a tag definition to the saveframe's own
        // category. A tag name defined under several categories therefore takes the SEQ from the
        // right one. Tags with a NULL dictionary SEQ are skipped.
        rs = query.executeQuery("SELECT t.SEQ,e.ID FROM ENTRYSFS s,ENTRYTAGS e,TAGS t WHERE t.SEQ IS NOT NULL AND t.TAGNAME=e.NAME AND t.SFCAT=s.CATEGORY AND e.SFID=s.ID");

        pstat = star.getPreparedStatement("UPDATE ENTRYTAGS SET SEQ=? WHERE ID=?");
        while (rs.next()) {
            pstat.setInt(1, rs.getInt(1));
            pstat.setInt(2, rs.getInt(2));
            pstat.executeUpdate();
        }
        pstat.getConnection().commit();
        pstat.close();
        // update entry value sequence numbers:
        if (star.isHSQLDB() || star.isOracle()) {
            stat.executeUpdate("UPDATE ENTRYVALS SET SEQ=(SELECT ENTRYTAGS.SEQ FROM ENTRYTAGS WHERE ENTRYVALS.TAGID=ENTRYTAGS.ID)");
            stat.getConnection().commit();
        } else {
            // Every value row takes the SEQ of the tag it belongs to (matched by TAGID). Tags
            // without a SEQ are not read, so their values keep their current SEQ.
            rs = query.executeQuery("SELECT SEQ,ID FROM ENTRYTAGS WHERE SEQ IS NOT NULL ORDER BY ID");
            pstat = star.getPreparedStatement("UPDATE ENTRYVALS SET SEQ=? WHERE TAGID=?");
            while (rs.next()) {
                pstat.setInt(1, rs.getInt(1));
                pstat.setInt(2, rs.getInt(2));
                pstat.executeUpdate();
            }
            pstat.getConnection().commit();
            pstat.close();
        }

        stat.getConnection().commit();
        // For HSQLDB, a CHECKPOINT writes the committed changes to its files.
        if (star.isHSQLDB())
            stat.executeUpdate("CHECKPOINT");
        stat.getConnection().commit();
        stat.close();
    }

    /**
     * compare NMR-STAR version tag value of the entry to the value stored in the dictionary
     * @param star Stardb
     * @param errs ErrorList
     * @return boolean
     */
    public static boolean checkVersion(Stardb star, ErrorList errs) {
        // Only the first row of each query is read. A missing INFO row makes getString throw, and
        // that is reported below as a CRIT error.
        try {
            Statement query = star.getQueryStatement();
            ResultSet rs = query.executeQuery("SELECT VERSION FROM INFO");
            rs.next();
            String dict = rs.getString(1);
            String entry = null;
            int line = -1;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT v.VAL,v.LINE FROM ENTRYVALS v,ENTRYTAGS t WHERE t.NAME='");
            sql.append(VERSION_TAG);
            sql.append("' AND v.TAGID=t.ID");
            rs = query.executeQuery(sql.toString());
            if (rs.next()) {
                entry = rs.getString(1);
                // The version is treated as absent when the tag has no value row, a NULL value, or
                // the STAR null "?". The line stays -1 when it is unknown.
                if (rs.wasNull())
                    entry = null;
                line = rs.getInt(2);
                if (rs.wasNull())
                    line = -1;
            }
            rs.close();
            query.close();
            if (entry == null || entry.equals("?")) {
                if (errs != null)
                    errs.add(new EDU.syriria.validator.Error(Severity.ERR, -1, -1, line,
                                                          "No NMR-STAR version in the entry"));
                return false;
            } else if (entry.equals(dict))
                return true;
            else {
                if (errs != null)
                    errs.add(new EDU.syriria.validator.Error(Severity.WARN, -1, -1, line,
                                                          "NMR-STAR version in the entry (%s) does not match dictionary (%s)\n",
                                                          entry, dict));
                return false;
            }
        } catch (Exception e) {
            // Any failure, SQL or otherwise, becomes a CRIT error and a false result rather than
            // an exception.
            if (errs != null)
                errs.add(new EDU.syriria.validator.Error(Severity.CRIT, -1, -1, -1,
                                                      "Exception while checking NMR-STAR version"));
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;

        }
    }


    static public void usage() {
        System.out.println("Usage: java EDU.syriria.stardb.AddDictionaryInfo [CONFFILE] [-h]");
        System.out.print(" CONFFILE: config file, default: ~/");
        System.out.println("stardb.properties");
        System.out.println(" -h: print this message and exit");
    }

    /**
     * args:
     * config_file
     */
    public static void main(String args[]) {
        long start = System.currentTimeMillis();
        Stardb star = null;
        try {
            if (args.length > 0) {
                // "-h" is matched case-insensitively. A first argument other than "-h" is used as
                // the config file path.
                if (args[0].toUpperCase().equals("-H")) {
                    usage();
                    return;
                } else
                    star = new Star_DB(args[0]);
            } else {
                star = new Star_DB();
            }
            addDictionaryInfo(star);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        } finally {
            if (star != null)
                star.close();
        }
        // Elapsed milliseconds are printed even when the run failed, after the database has been
        // closed.
        System.out.println("Elapsed: " + (System.currentTimeMillis() - start));
    }
}
