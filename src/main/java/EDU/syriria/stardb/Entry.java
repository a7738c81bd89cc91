package EDU.syriria.stardb;

import EDU.syriria.nmrstar.utils.QuoteString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains methods that provide access to all objects in a given
 * database entry such as tags, values, loops, etc. The method parameters
 * specify either the entry id, a saveframe id, or a tag id.
 */

public class Entry {

    // Debugging flag
    private static final boolean DEBUG = false;

    /**
     * Get list of saveframe IDs for the given category
     *
     * @param star database connection
     * @param sfcat saveframe category (exactly as it is in the entry)
     * @return array of saveframe IDs
     * @exception SQLException
     */
    public static int[] getSaveframeIDs(Stardb star, String sfcat) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT ID FROM ENTRYSFS WHERE CATEGORY=?");
        sql.append(" ORDER BY ID");
        PreparedStatement query = star.getPreparedStatement(sql.toString());
        query.setString(1, sfcat);
        ResultSet rs = query.executeQuery();
        List<Integer> list = new ArrayList<>();
        while (rs.next()) {
            list.add(rs.getInt(1));
        }
        rs.close();
        query.close();
        // No matching saveframes gives null, not an empty array.
        if (list.size() < 1) return null;
        int[] rc = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            rc[i] = list.get(i);
        }
        list.clear();
        sql.setLength(0);
        return rc;
    }

    /**
     * Get list of loop IDs for the given tag. The tag parameter must be in
     * the full form, i.e., include tag category such as "_Assigned_peak.Peak_ID".
     * All loops that contain tags of the same tag category are returned.
     *
     * @param star database connection
     * @param sfcat saveframe category (exactly as it is in the entry)
     * @param tag full tag name including tag category
     * @return array of loop IDs, null if no loops found
     * @exception SQLException
     */
    public static int[] getLoopIDs(Stardb star, String sfcat, String tag)
        throws SQLException {
        int pos = tag.indexOf('.');
        // A name without a dot has no tag category, so it returns null, the same as no match.
        if (pos < 0) return null;
        StringBuffer sql = new StringBuffer("SELECT DISTINCT LOOPID FROM ENTRYSFS s,");
        sql.append("ENTRYTAGS t WHERE s.CATEGORY=?");
        sql.append(" AND t.SFID=s.ID AND t.NAME LIKE ?"); // tag category
        sql.append(" ORDER BY LOOPID");
        PreparedStatement query = star.getPreparedStatement(sql.toString());
        query.setString(1, sfcat);
        // Matches every tag of the same tag category: "_Assigned_peak.Peak_ID" gives the pattern
        // "_Assigned_peak.%".
        query.setString(2, tag.substring(0, pos + 1) + "%");
        ResultSet rs = query.executeQuery();
        List<Integer> list = new ArrayList<>();
        while (rs.next()) {
            list.add(rs.getInt(1));
        }
        rs.close();
        query.close();
        if (list.size() < 1) return null;
        int[] rc = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            rc[i] = list.get(i);
        }
        list.clear();
        sql.setLength(0);
        return rc;
    }

    /**
     * Get list of loop IDs for the given tag. The tag parameter must be in
     * the full form, i.e., include tag category such as "_Assigned_peak.Peak_ID".
     * All loops in the saveframe that contain tags of the same tag category are returned.
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @param tag full tag name including tag category
     * @return array of loop IDs, null if no loops found
     * @exception SQLException
     */
    public static int[] getLoopIDs(Stardb star, int sfid, String tag)
        throws SQLException {
        int pos = tag.indexOf('.');
        if (pos < 0) return null;
        StringBuffer sql = new StringBuffer("SELECT DISTINCT LOOPID FROM ENTRYTAGS");
        // sfid is an int and is appended directly; only the tag pattern is bound.
        sql.append(" WHERE SFID=").append(sfid);
        sql.append(" AND NAME LIKE ?");
        sql.append(" ORDER BY LOOPID");
        PreparedStatement query = star.getPreparedStatement(sql.toString());
        query.setString(1, tag.substring(0, pos + 1) + "%");
        ResultSet rs = query.executeQuery();
        List<Integer> list = new ArrayList<>();
        while (rs.next()) {
            list.add(rs.getInt(1));
        }
        rs.close();
        query.close();
        if (list.size() < 1) return null;
        int[] rc = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            rc[i] = list.get(i);
        }
        list.clear();
        sql.setLength(0);
        return rc;
    }

    /**
     * Check if the value of the given tag is framecode
     *
     * @param star database connection
     * @param tagid tag ID
     * @return true if framecode
     * @exception SQLException
     * @exception sdbException - thrown if no dictionary has been loaded
     */
    public static boolean isFramecode(Stardb star, int tagid)
        throws SQLException, sdbException {
        if (!star.hasDictionary()) {
            throw new sdbException("Dictionary is not loaded");
        }
        // The entry tag's sequence number is the key into the dictionary TAGS table.
        int seq = Entry.getTagNumber(star, tagid);
        if (seq < 0) {
            throw new sdbException("No sequence number for tag " + tagid);
        }
        StringBuffer sql = new StringBuffer("SELECT VALTYPE FROM TAGS WHERE SEQ=").append(seq);
        Statement query = star.getQueryStatement();
        ResultSet rs = query.executeQuery(sql.toString());
        // No dictionary row, or a NULL VALTYPE, is not a framecode.
        boolean rc = rs.next() && "FRAMECODE".equals(rs.getString(1));
        rs.close();
        query.close();
        sql.setLength(0);
        return rc;

    }

    /**
     * Get sequence number for the row index tag in the given category (and subcategory if any).
     * If the category has more than one row index, then the first one is selected
     * (by the row position)
     *
     * @param star
     * @param sfcat
     * @param tag full tag name including tag category
     * @return sequence number of the row index tag
     * @throws sdbException - can be thrown if no dictionary loaded
     */
    public static int getRowIndexTagNumber(Stardb star, String sfcat, String tag)
        throws SQLException, sdbException {
        if (!star.hasDictionary()) {
            throw new sdbException("Dictionary is not loaded");
        }
        int pos = tag.indexOf('.');
        // With no dot, pos is -1 and the prefix is empty, so the pattern "%" matches every row
        // index tag of the saveframe category.
        String tagcat = tag.substring(0, pos + 1);
        StringBuffer sql = new StringBuffer("SELECT SEQ FROM TAGS WHERE ROWIDXFLAG='Y'");
        sql.append(" AND SFCAT=?");
        sql.append(" AND TAGNAME LIKE ?");
        PreparedStatement query = star.getPreparedStatement(sql.toString());
        query.setString(1, sfcat);
        query.setString(2, tagcat + "%");
        ResultSet rs = query.executeQuery();
        // pos is reused as the result. It is -1 when the category has no row index tag; otherwise
        // it is the SEQ from the first row returned.
        pos = -1;
        if (rs.next()) {
            pos = rs.getInt(1);
            if (rs.wasNull()) {
                throw new sdbException("Dictionary error: tag with no sequence number");
            }
        }
        rs.close();
        query.close();
        sql.setLength(0);
        return pos;
    }

    /**
     * Get sequence number for the row index tag in the given loop
     *
     * @param star
     * @param loopid loop ID
     * @return sequence number of the row index tag
     * @throws sdbException - can be thrown if no dictionary loaded or invalid loop id
     */
    public static int getRowIndexTagNumber(Stardb star, int loopid)
        throws SQLException, sdbException {
        if (!star.hasDictionary()) {
            throw new sdbException("Dictionary is not loaded");
        }
        StringBuffer sql = null;
        // HSQLDB limits the result to one row with TOP. Elsewhere all rows come back, but only the
        // first is read. Only that tag's name and its saveframe category are used to find the row
        // index tag.
        if (star.isHSQLDB()) {
            sql = new StringBuffer("SELECT TOP 1 t.NAME,s.CATEGORY FROM ");
        } else {
            sql = new StringBuffer("SELECT t.NAME,s.CATEGORY FROM ");
        }
        sql.append("ENTRYTAGS t,ENTRYSFS s ");
        sql.append("WHERE t.LOOPID=").append(loopid);
        sql.append(" AND t.SFID=s.ID");
        Statement query = star.getQueryStatement();
        ResultSet rs = query.executeQuery(sql.toString());
        if (!rs.next()) {
            throw new sdbException("Invalid tag id");
        }
        // This is -1 when the dictionary has no row index tag for that category.
        int rc = Entry.
            getRowIndexTagNumber(star, rs.getString(2), rs.getString(1));
        rs.close();
        query.close();
        sql.setLength(0);
        return rc;
    }

    /**
     * Get tag IDs for the given category and sub-category (tag category, sub-category
     * and tag name must match EXACTLY those in the entry, i.e., they are case-sensitive).
     *
     * @param star database connection
     * @param sfcat saveframe category (exactly as it is in the entry)
     * @param tag full tag name including tag category and sub-category
     * @return array of tag IDs, null if no tags found
     * @exception SQLException
     */
    public static int[] getTagIDs(Stardb star, String sfcat, String tag) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT t.ID FROM ENTRYSFS s,ENTRYTAGS t ");
        sql.append("WHERE s.CATEGORY=?");
        sql.append(" AND t.NAME=?");
        sql.append(" AND t.SFID=s.ID ORDER BY t.ID");
        PreparedStatement query = star.getPreparedStatement(sql.toString());
        query.setString(1, sfcat);
        query.setString(2, tag);
        ResultSet rs = query.executeQuery();
        List<Integer> list = new ArrayList<>();
        while (rs.next()) {
            list.add(rs.getInt(1));
        }
        rs.close();
        query.close();
        if (list.size() < 1) return null;
        int[] rc = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            rc[i] = list.get(i);
        }
        list.clear();
        sql.setLength(0);
        return rc;
    }

    /**
     * Get loop tag objects in order of appearance
     *
     * @param star database connection
     * @param loopid loop ID
     * @return list of tags
     * @exception SQLException
     * @exception sdbException
     */
    public static Tag[] getLoopTags(Stardb star, int loopid) throws SQLException, sdbException {
        StringBuffer sql = new StringBuffer("SELECT ID,SEQ,NAME FROM ENTRYTAGS");
        sql.append(" t WHERE LOOPID=").append(loopid);
        sql.append(" ORDER BY SEQ");
        Statement query = star.getQueryStatement();
        ResultSet rs = query.executeQuery(sql.toString());
        // Unlike getLoopTagNames, an unknown or empty loop is an error here rather than null.
        if (!rs.next()) {
            throw new sdbException("Invalid loop id: " + loopid);
        }
        List<Tag> tags = new ArrayList<>();
        // do-while, because the check above already consumed the first row.
        do {
            tags.add(new Tag(rs.getInt(1), rs.getInt(2), rs.getString(3)));
        } while (rs.next());
        rs.close();
        query.close();
        Tag[] rc = new Tag[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            rc[i] = tags.get(i);
        }
        tags.clear();
        return rc;
    }

    /**
     * Get loop tag names in order as they appear in tags
     *
     * @param star database connection
     * @param loopid loop ID
     * @return array of tags
     * @exception SQLException
     */
    public static String[] getLoopTagNames(Stardb star, int loopid) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT NAME FROM ENTRYTAGS t");
        sql.append(" WHERE LOOPID=").append(loopid);
        sql.append(" ORDER BY SEQ");
        Statement query = star.getQueryStatement();
        ResultSet rs = query.executeQuery(sql.toString());
        List<String> tags = new ArrayList<>();
        while (rs.next()) {
            tags.add(rs.getString(1));
        }
        rs.close();
        query.close();
        // An unknown or empty loop gives null.
        if (tags.size() < 1) return null;
        String[] rc = new String[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            rc[i] = tags.get(i);
        }
        tags.clear();
        return rc;
    }

    /**
     * Gets tag ID for the given saveframe ID and TAG name (tag name must exactly
     * match the tag name in the entry).
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @param tag full tag name including category
     * @return tag ID or -1 if the tag does not exist
     * @exception SQLException
     */
    public static int getTagID(Stardb star, int sfid, String tag) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT ID FROM ENTRYTAGS ");
        sql.append("WHERE SFID=").append(sfid);
        sql.append(" AND NAME=?");
        PreparedStatement query = star.getPreparedStatement(sql.toString());
        query.setString(1, tag);
        ResultSet rs = query.executeQuery();
        int rc = -1;
        // If several tags match, the first row returned is used.
        if (rs.next()) {
            rc = rs.getInt(1);
            // A NULL ID is reported as missing, the same as no row.
            if (rs.wasNull()) rc = -1;
        }
        rs.close();
        query.close();
        sql.setLength(0);
        return rc;
    }

    /**
     * Gets tag ID for the given saveframe ID and sequence number
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @param tagnum sequence number
     * @return tag ID or -1 if the tag does not exist
     * @exception SQLException
     */
    public static int getTagID(Stardb star, int sfid, int tagnum) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT ID FROM ENTRYTAGS ");
        sql.append("WHERE SFID=").append(sfid);
        sql.append(" AND SEQ=").append(tagnum);
        Statement query = star.getQueryStatement();
        ResultSet rs = query.executeQuery(sql.toString());
        int rc = -1;
        if (rs.next()) {
            rc = rs.getInt(1);
            if (rs.wasNull()) rc = -1;
        }
        rs.close();
        query.close();
        sql.setLength(0);
        return rc;
    }

    /**
     * Returns saveframe category exactly as it is in the entry
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @return exact saveframe category, null if not found
     * @exception SQLException
     */
    public static String getSaveframeCategory(Stardb star, int sfid) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT CATEGORY FROM ENTRYSFS ");
        sql.append("WHERE ID=").append(sfid);
        // Null therefore means either no such saveframe or a saveframe without a category.
        sql.append(" AND CATEGORY IS NOT NULL");
        Statement query = star.getQueryStatement();
        ResultSet rs = query.executeQuery(sql.toString());
        String rc = null;
        if (rs.next()) {
            rc = rs.getString(1);
            if (rs.wasNull()) rc = null;
        }
        rs.close();
        query.close();
        sql.setLength(0);
        return rc;
    }

    /**
     * Gets tag sequence number for the given tag id
     *
     * @param star database connection
     * @param tagid tag ID
     * @return sequence number or -1 if the tag does not exist
     * @exception SQLException
     */
    public static int getTagNumber(Stardb star, int tagid) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT SEQ FROM ENTRYTAGS ");
        sql.append("WHERE ID=").append(tagid);
        Statement query = star.getQueryStatement();
        ResultSet rs = query.executeQuery(sql.toString());
        int rc = -1;
        if (rs.next()) {
            rc = rs.getInt(1);
            // -1 covers both an unknown tag ID and a tag stored without a sequence number.
            if (rs.wasNull()) rc = -1;
        }
        rs.close();
        query.close();
        sql.setLength(0);
        return rc;
    }

    /**
     * Updates value string
     *
     * @param star database connection
     * @param valid value ID
     * @param value new value string
     * @exception SQLException
     */
    public static void updateValue(Stardb star, int valid, String value)
        throws SQLException {
        StringBuffer sql = new StringBuffer("UPDATE ENTRYVALS SET VAL=");
        sql.append(QuoteString.quoteForDB(value));
        // The STAR delimiter is derived from the new text, so value and delimiter are always
        // written together.
        sql.append(",DELIMITER=").append(QuoteString.findSTARQuoteStyle(value));
        sql.append(" WHERE ID=").append(valid);
        Statement stat = star.getStatement();
        stat.executeUpdate(sql.toString());
        // Each call commits on its own.
        stat.getConnection().commit();
        stat.close();
        sql.setLength(0);
    }

    /**
     * Inserts new non-loop value OR if the tag already has the value, updates
     * that value.
     *
     * @param star database connection
     * @param tagid tag ID
     * @param value new value
     * @exception SQLException
     */
    public static void insertFreeValue(Stardb star, int tagid, String value) throws SQLException {
        // The delimiter is derived from the value's text.
        insertFreeValue(star, tagid, value, QuoteString.findSTARQuoteStyle(value));
    }

    /**
     * Inserts new non-loop value OR if the tag already has the value, updates
     * that value.
     *
     * @param star database connection
     * @param tagid tag ID
     * @param value new value
     * @param delim quote style
     * @exception SQLException
     */
    public static void insertFreeValue(Stardb star, int tagid, String value, int delim) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT ID FROM ENTRYVALS WHERE TAGID=").append(tagid);
        // Non-loop values are those with no LOOPID. If several match, only the first is updated.
        sql.append(" AND LOOPID IS NULL");
        Statement stat = star.getStatement();
        ResultSet rs = stat.executeQuery(sql.toString());
        int id = -1;
        if (rs.next()) {
            id = rs.getInt(1);
            if (rs.wasNull()) {
                id = -1;
            }
        }
        rs.close();
        sql.setLength(0);
        // No non-loop value exists yet for this tag, so a new row is built. Otherwise the existing
        // row is overwritten with the new value and delimiter.
        if (id < 0) {
            id = star.nextId("ENTRYVALS");
            int tagnum = getTagNumber(star, tagid);
            sql.append("INSERT INTO ENTRYVALS (ID,TAGID,SEQ,VAL,DELIMITER,LINE) VALUES (");
            sql.append(id).append(',').append(tagid).append(',');
            // A tag with no sequence number is still stored, with SEQ NULL.
            if (tagnum < 0) {
                sql.append("NULL");
            } else {
                sql.append(tagnum);
            }
            sql.append(',').append(QuoteString.quoteForDB(value));
            sql.append(',').append(delim);
            sql.append(',').append(0).append(')');
        } else {
            sql.append("UPDATE ENTRYVALS SET VAL=").append(QuoteString.quoteForDB(value));
            sql.append(",DELIMITER=").append(delim);
            sql.append(" WHERE ID=").append(id);
        }
        stat.executeUpdate(sql.toString());
        stat.getConnection().commit();
        stat.close();
        sql.setLength(0);
    }

    /**
     * Sets a loop value for the selected tag.
     * If the row does not exist yet, it is inserted first.
     *
     * @param star database connection
     * @param loopid loop ID
     * @param tagid id of the tag to add value to
     * @param row row index in the loop (0,1,2...)
     * @param value cell value
     * @exception SQLException
     * @exception sdbException
     */
    public static void insertLoopValue(Stardb star, int loopid, int tagid, int row, String value)
        throws SQLException, sdbException {
        StringBuffer sql = new StringBuffer("SELECT ID FROM ENTRYVALS WHERE TAGID=").append(tagid);
        sql.append(" AND LOOPID=").append(loopid).append(" AND LOOPROW=").append(row);
        Statement stat = star.getStatement();
        ResultSet rs = stat.executeQuery(sql.toString());
        int id = -1;
        if (rs.next()) {
            id = rs.getInt(1);
            if (rs.wasNull()) id = -1;
        }
        rs.close();
        // A missing cell is treated as a missing row. A full row of empty values is inserted for
        // every loop tag, and the UPDATE below then fills this tag's cell. This path needs a
        // loaded dictionary, otherwise insertLoopRow throws sdbException.
        if (id < 0) {
            insertLoopRow(star, loopid, row);
        }
        sql.setLength(0);
        sql.append("UPDATE ENTRYVALS SET VAL=").append(QuoteString.quoteForDB(value));
        sql.append(",DELIMITER=").append(QuoteString.findSTARQuoteStyle(value));
        sql.append(" WHERE TAGID=").append(tagid).append(" AND LOOPROW=").append(row);
        stat.executeUpdate(sql.toString());
        stat.getConnection().commit();
        stat.close();
        sql.setLength(0);
    }

    /**
     * Updates a loop column (empty values only!)
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @param tag full tag name, e.g. _Measure.Sf_ID
     * @param value new value
     * @return number of updated values, -1 if the tag does not exist
     * @exception SQLException
     */
    public static int updateLoopColumn(Stardb star, int sfid, String tag, String value)
        throws SQLException {
        int tagid = getTagID(star, sfid, tag);
        if (tagid < 0) return -1;
        StringBuffer sql = new StringBuffer("UPDATE ENTRYVALS SET VAL=");
        if (value == null) {
            sql.append("NULL");
        } else {
            sql.append(QuoteString.quoteForDB(value));
        }
        sql.append(",DELIMITER=");
        if (value == null) {
            // 13 is the delimiter stored with NULL values, matching the empty cells written by
            // insertLoopRow.
            sql.append(13);
        } else {
            sql.append(QuoteString.findSTARQuoteStyle(value));
        }
        sql.append(" WHERE TAGID= ").append(tagid);
        // Only empty cells are filled; cells that already hold a value keep it. The count returned
        // is the number filled, so a 5-row column with 2 values set returns 3.
        sql.append(" AND VAL IS NULL");
        Statement stat = star.getStatement();
        int rc = stat.executeUpdate(sql.toString());
        stat.getConnection().commit();
        stat.close();
        return rc;
    }

    /**
     * Enters complete tag-value pair into the database based on a non-loop value
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @param tag tag name
     * @param val tag value
     * @exception SQLException
     * @exception sdbException
     */
    public static void insertFreeTagValue(Stardb star, int sfid, String tag, String val)
        throws SQLException, sdbException {
        insertFreeTagValue(star, sfid, tag, val, QuoteString.findSTARQuoteStyle(val));
    }

    /**
     * Enters complete tag-value pair into the database based on a non-loop value
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @param tag tag name
     * @param val tag value
     * @param delim quote style
     * @exception SQLException
     * @exception sdbException
     */
    public static void insertFreeTagValue(Stardb star, int sfid, String tag, String val, int delim)
        throws SQLException, sdbException {
        // Checked before anything is written, so an over-long value leaves no tag row behind. A
        // null val fails here with NullPointerException.
        if (val.length() > star.getValueSize()) {
            throw new sdbException("Value too long");
        }
        int seq = -1;
        StringBuffer sql = new StringBuffer();
        Statement query = star.getQueryStatement();
        ResultSet rs = null;
        // Without a dictionary the tag and its value are stored with SEQ NULL.
        if (star.hasDictionary()) {
            // let's try to get the sequence number (definitely a nice thing to have)
            sql.append("SELECT CATEGORY FROM ENTRYSFS WHERE ID=").append(sfid);
            rs = query.executeQuery(sql.toString());
            if (!rs.next()) {
                throw new sdbException("Invalid saveframe ID");
            }
            sql.setLength(0);
            sql.append("SELECT SEQ FROM TAGS WHERE SFCAT=? AND TAGNAME=?");
            PreparedStatement pquery = star.getPreparedStatement(sql.toString());
            // The dictionary is keyed by saveframe category and tag name, so the entry's category
            // is looked up first.
            pquery.setString(1, rs.getString(1));
            pquery.setString(2, tag);
            rs = pquery.executeQuery();
            if (rs.next()) {
                seq = rs.getInt(1);
            }
            rs.close();
            pquery.close();
        }
        sql.setLength(0);
        // now we can insert the tag
        sql.append("INSERT INTO ENTRYTAGS (ID,SFID,SEQ,NAME,LINE) VALUES (");
        if (star.isOracle()) {
            // Oracle draws the ID from the ETAGSEQ sequence inside the statement itself.
            sql.append("ETAGSEQ.NEXTVAL");
        } else {
            sql.append(star.nextId("ENTRYTAGS"));
        }
        sql.append(',').append(sfid).append(',');
        if (seq < 0) {
            sql.append("NULL");
        } else {
            sql.append(seq);
        }
        sql.append(",?,0)");
        PreparedStatement tstat = star.getPreparedStatement(sql.toString());
        tstat.setString(1, tag);
        tstat.executeUpdate();
        tstat.close();
        Statement stat = star.getStatement();
        // now find the id of the tag just inserted
        if (star.isOracle()) {
            rs = query.executeQuery("SELECT ETAGSEQ.CURRVAL FROM ENTRYTAGS");
        } else {
            // Relies on nextId handing out IDs above every existing ENTRYTAGS ID, so the highest
            // ID is the row inserted just above. On Oracle the sequence's CURRVAL for this session
            // supplies it instead.
            rs = query.executeQuery("SELECT MAX(ID) FROM ENTRYTAGS"); // just the one entered with this tag
        }
        if (!rs.next()) throw new sdbException("Cannot get current tag id");
        int tagid = rs.getInt(1);
        rs.close();
        query.close();
        sql.setLength(0);
        sql.append("INSERT INTO ENTRYVALS (ID,TAGID,SEQ,VAL,DELIMITER,LINE) VALUES (");
        if (star.isOracle()) {
            // Oracle draws the value ID from EVALSEQ the same way.
            sql.append("EVALSEQ.NEXTVAL");
        } else {
            sql.append(star.nextId("ENTRYVALS"));
        }
        sql.append(',').append(tagid).append(',');
        if (seq < 0) {
            sql.append("NULL");
        } else {
            sql.append(seq);
        }
        sql.append(',').append(QuoteString.quoteForDB(val)).append(',');
        sql.append(delim).append(",0)");
        stat.executeUpdate(sql.toString());
        stat.getConnection().commit();
        stat.close();
    }

    /**
     * Inserts a brand new loop with its tags and a first row of empty values
     * (row index tags get the row number).
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @param tag full tag name, to determine what tags to use in a loop
     * @return new loop id
     * @exception SQLException
     * @exception sdbException
     */
    public static int insertLoop(Stardb star, int sfid, String tag)
        throws SQLException, sdbException {
        // Tags go first because insertLoopRow creates one value per tag already in the loop. The
        // first row is numbered 0.
        int loopid = Entry.insertLoopTags(star, sfid, tag);
        Entry.insertLoopRow(star, loopid, 0);
        star.getConnection().commit();
        return loopid;
    }

    /**
     * Inserts a brand new loop with all loop tags of the tag's category
     * (no value rows).
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @param tag full tag name, to determine what tags to use in a loop
     * @return new loop id
     * @exception SQLException
     * @exception sdbException
     */
    public static int insertLoopTags(Stardb star, int sfid, String tag)
        throws SQLException, sdbException {
        // first obtain a list of all loop tags in this category
        String sfcat = Entry.getSaveframeCategory(star, sfid);
        if (sfcat == null) throw new sdbException("Invalid saveframe");
        int i = tag.indexOf('.');
        if (i < 0) throw new sdbException("Invalid tag: no category");
        String tagcat = tag.substring(0, i + 1);
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT SEQ,TAGNAME FROM TAGS WHERE SFCAT=?");
        sql.append(" AND TAGNAME LIKE ?");
        // The given tag only selects the category. All dictionary loop tags of that category are
        // added, in dictionary SEQ order.
        sql.append(" AND LOOPFLAG='Y' ORDER BY SEQ");
        List<Tag> tags = new ArrayList<>();
        PreparedStatement query = star.getPreparedStatement(sql.toString());
        query.setString(1, sfcat);
        query.setString(2, tagcat + "%");
        ResultSet rs = query.executeQuery();
        while (rs.next()) {
            // ID -1 marks tags that are not stored yet.
            tags.add(new Tag(-1, rs.getInt(1), rs.getString(2)));
        }
        rs.close();
        query.close();
        // An unknown category, or one with no loop tags, stops here before anything is written.
        if (tags.size() < 1) throw new sdbException("Invalid tag category");
        int loopid = -1;
        if (!star.isOracle() && !star.isHSQLDB()) {
            loopid = star.nextId("ENTRYLOOPS");
            if (loopid < 0) throw new sdbException("Cannot get next loop id");
        }
        sql.setLength(0);
        sql.append("INSERT INTO ENTRYLOOPS (SFID,LINE");
        // On Oracle and HSQLDB the database assigns the loop ID, so the column is left out and the
        // ID is read back after the insert. Elsewhere it comes from nextId first and is written
        // explicitly. The column list and the value list must stay in step.
        if (!star.isOracle() && !star.isHSQLDB()) sql.append(",ID");
        sql.append(") VALUES(").append(sfid).append(",0");
        if (!star.isOracle() && !star.isHSQLDB()) { // get it if available
            sql.append(',').append(loopid);
        }
        sql.append(')');
        Statement stat = star.getStatement();
        stat.executeUpdate(sql.toString());
        stat.getConnection().commit();
        stat.close();
        // The database-assigned ID is read back only after the commit above.
        if (star.isOracle() || star.isHSQLDB()) loopid = star.getIdValue("ENTRYLOOPS");
        if (loopid < 0) throw new sdbException("Cannot get next loop id");
        sql.setLength(0);
        // now insert correct tags
        int idx;
        if (!star.isOracle() && !star.isHSQLDB()) {
            sql.append("INSERT INTO ENTRYTAGS (ID,SFID,LOOPID,SEQ,NAME,LINE) VALUES (?,");
            sql.append(sfid).append(',').append(loopid).append(",?,?,0)");
            // With an explicit ID the first placeholder is the ID, so SEQ and NAME move to
            // placeholders 2 and 3; otherwise they are 1 and 2.
            idx = 2;
        } else {
            sql.append("INSERT INTO ENTRYTAGS (SFID,LOOPID,SEQ,NAME,LINE) VALUES (");
            sql.append(sfid).append(',').append(loopid).append(",?,?,0)");
            idx = 1;
        }
        PreparedStatement pstat = star.getPreparedStatement(sql.toString());
        for (i = 0; i < tags.size(); i++) {
            pstat.setInt(idx, tags.get(i).getSeq());
            pstat.setString(idx + 1, tags.get(i).getName());
            if (!star.isOracle() && !star.isHSQLDB()) {
                // Each tag row needs its own ID, so nextId is called once per pass.
                pstat.setInt(1, star.nextId("ENTRYTAGS"));
            }
            pstat.executeUpdate();
        }
        pstat.getConnection().commit();
        pstat.close();
        sql.setLength(0);
        tags.clear();
        return loopid;
    }

    /**
     * Inserts a new row in the loop. Row index tags get the row index as value,
     * all other values are empty.
     *
     * @param star database connection
     * @param loopid loop ID
     * @param index row index (required for internal database integrity)
     * @exception SQLException
     * @exception sdbException
     */
    public static void insertLoopRow(Stardb star, int loopid, int index)
        throws SQLException, sdbException {
        if (!star.hasDictionary()) {
            throw new sdbException("Dictionary is not loaded");
        }
        StringBuffer sql = new StringBuffer("INSERT INTO ENTRYVALS (");
        int idx;
        if (!star.isOracle() && !star.isHSQLDB()) {
            sql.append("ID,TAGID,LOOPID,SEQ,VAL,DELIMITER,LINE,LOOPROW)");
            sql.append("VALUES (?,?,").append(loopid).append(",?,?,");
            sql.append(13).append(",0,?)");
            // Same shift as in insertLoopTags: when ID is written explicitly it is placeholder 1,
            // so TAGID, SEQ, VAL and LOOPROW start at placeholder 2.
            idx = 2;
        } else {
            sql.append("TAGID,LOOPID,SEQ,VAL,DELIMITER,LINE,LOOPROW)");
            sql.append("VALUES (?,").append(loopid).append(",?,?,");
            sql.append(13).append(",0,?)");
            idx = 1;
        }
        PreparedStatement pstat = star.getPreparedStatement(sql.toString());
        sql.setLength(0);
        sql.append("SELECT e.ID,e.SEQ,d.ROWIDXFLAG ");
        sql.append(" FROM ENTRYTAGS e,TAGS d WHERE e.LOOPID=").append(loopid);
        // Inner join with the dictionary on SEQ. A loop tag whose SEQ has no TAGS row gets no
        // value in the new row.
        sql.append(" AND d.SEQ=e.SEQ ORDER BY e.SEQ");
        Statement query = star.getQueryStatement();
        ResultSet rs = query.executeQuery(sql.toString());
        while (rs.next()) {
            pstat.setInt(idx, rs.getInt(1));
            pstat.setInt(idx + 1, rs.getInt(2));
            // Row index tags get the row number as text, so index 3 gives "3". ROWIDXFLAG must be
            // non-null and non-empty here. Every other cell is NULL with delimiter 13, the same
            // pair updateLoopColumn writes for a null value.
            if (rs.getString(3).charAt(0) == 'Y') {
                pstat.setString(idx + 2, Integer.toString(index));
            } else {
                pstat.setNull(idx + 2, Types.VARCHAR);
            }
            pstat.setInt(idx + 3, index);
            if (!star.isOracle() && !star.isHSQLDB()) {
                pstat.setInt(1, star.nextId("ENTRYVALS"));
            }
            // Callers must pass a row index not yet present in the loop; nothing here checks for
            // one.
            pstat.executeUpdate();
        }
        // This method does not commit itself; insertLoop and insertLoopValue call commit after it.
        pstat.close();
        rs.close();
        query.close();
        sql.setLength(0);
    }

    /**
     * Inserts a new column in the loop. If the column already exists
     * than an exception is thrown. Otherwise it is added with the
     * given value in every row.
     *
     * @param star database connection
     * @param sfid saveframe ID
     * @param loopid loop ID
     * @param tag full tag name
     * @param value cell value
     * @exception SQLException
     * @exception sdbException
     */
    public static void insertLoopColumn(Stardb star, int sfid, int loopid, String tag, String value)
        throws SQLException, sdbException {
        if (!star.hasDictionary()) {
            throw new sdbException("Dictionary is not loaded");
        }

        // first see if the tag is a valid dictionary tag

        StringBuffer sql = new StringBuffer("SELECT SEQ FROM TAGS WHERE TAGNAME=?");
        PreparedStatement tquery = star.getPreparedStatement(sql.toString());
        tquery.setString(1, tag);
        ResultSet rs = tquery.executeQuery();
        if (!rs.next()) {
            tquery.close();
            throw new sdbException("Invalid tag: " + tag);
        }
        int seq = rs.getInt(1);
        rs.close();
        tquery.close();
        Statement query = star.getQueryStatement();

        // see if the tag is already there

        sql.setLength(0);
        sql.append("SELECT ID FROM ENTRYTAGS WHERE LOOPID=").append(loopid);
        // A column is identified by its dictionary SEQ within the loop, so the same SEQ cannot
        // appear twice in one loop.
        sql.append(" AND SEQ=").append(seq);
        rs = query.executeQuery(sql.toString());
        if (rs.next()) {
            query.close();
            throw new sdbException("Tag already exists: " + tag);
        }

        // add the tag
        sql.setLength(0);
        sql.append("INSERT INTO ENTRYTAGS (");
        if (!star.isHSQLDB() && !star.isOracle()) sql.append("ID,");
        sql.append("SFID,LOOPID,SEQ,NAME,LINE) VALUES (");
        if (!star.isHSQLDB() && !star.isOracle()) {
            sql.append(star.nextId("ENTRYTAGS")).append(',');
        }
        sql.append(sfid).append(',').append(loopid).append(',').append(seq);
        sql.append(",?,0)");
        PreparedStatement stat = star.getPreparedStatement(sql.toString());
        stat.setString(1, tag);
        stat.executeUpdate();
        stat.getConnection().commit();
        stat.close();

        // obtain tag id
        sql.setLength(0);
        // Reads back the ID just assigned. Loop and SEQ identify it uniquely because of the
        // duplicate check above.
        sql.append("SELECT ID FROM ENTRYTAGS WHERE LOOPID=").append(loopid);
        sql.append(" AND SEQ=").append(seq);
        int tagid = -1;
        rs = query.executeQuery(sql.toString());
        rs.next();
        tagid = rs.getInt(1);

        // obtain the highest loop row
        sql.setLength(0);
        sql.append("SELECT MAX(LOOPROW) FROM ENTRYVALS WHERE LOOPID=").append(loopid);
        rs = query.executeQuery(sql.toString());
        rs.next();
        int maxrow = rs.getInt(1);
        query.close();

        // now insert new values
        sql.setLength(0);
        sql.append("INSERT INTO ENTRYVALS(");
        if (!star.isHSQLDB() && !star.isOracle()) sql.append("ID,");
        sql.append("TAGID,LOOPID,SEQ,VAL,DELIMITER,LINE,LOOPROW) VALUES (");
        if (!star.isHSQLDB() && !star.isOracle()) {
            sql.append("?,");
        }
        sql.append(tagid).append(',').append(loopid).append(',').append(seq);
        sql.append(',').append(QuoteString.quoteForDB(value)).append(',');
        sql.append(QuoteString.findSTARQuoteStyle(value)).append(",0,?)");
        PreparedStatement pstat = star.getPreparedStatement(sql.toString());
        // Rows are taken to be numbered 0..MAX(LOOPROW) with no gaps: with MAX(LOOPROW)=4 the
        // value goes into rows 0 to 4, five inserts. A loop with no values yields NULL, which
        // getInt reads as 0, so one value for row 0 is still written.
        for (int i = 0; i <= maxrow; i++) {
            // Without database IDs each row takes its own ID from nextId, in the first placeholder.
            int n = 1;
            if (!star.isHSQLDB() && !star.isOracle()) pstat.setInt(n++, star.nextId("ENTRYVALS"));
            pstat.setInt(n, i);
            pstat.executeUpdate();
        }
        pstat.getConnection().commit();
        pstat.close();
    }
}
