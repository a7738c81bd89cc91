package EDU.syriria.stardb;

import EDU.syriria.starlibj.BlockNode;
import EDU.syriria.starlibj.DataItemNode;
import EDU.syriria.starlibj.DataLoopNameListNode;
import EDU.syriria.starlibj.DataLoopNode;
import EDU.syriria.starlibj.DataNameNode;
import EDU.syriria.starlibj.DataValueNode;
import EDU.syriria.starlibj.LoopNameListNode;
import EDU.syriria.starlibj.LoopRowNode;
import EDU.syriria.starlibj.LoopTableNode;
import EDU.syriria.starlibj.SaveFrameNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds the STAR tree of the loaded entry from the entry tables, the tree counterpart of
 * Unparse and LoopTable. Nothing is written to the database, and the tree holds everything, so
 * the connection may be closed before the tree is written out.
 */
public final class UnparseToStarlib {

    private UnparseToStarlib() {
    }

    /**
     * Maps a parser delimiter type to the tree's delimiter code: 9 to 13 are kept, anything else
     * is 13 (non-quoted).
     */
    public static int getDelim(int sansDelimType) {
        if (sansDelimType >= 9 && sansDelimType <= 13) {
            return sansDelimType;
        }
        return 13;
    }

    /** A loop value and its delimiter. */
    private static final class Cell {
        final String val;
        final int delim;

        Cell(String val, int delim) {
            this.val = val;
            this.delim = delim;
        }
    }

    /** A loop column: entry tag id (-1 when the entry has no such tag) and dictionary flags. */
    private static final class Column {
        int id = -1;
        String name;
        boolean framecode;
        boolean rowidx;
    }

    /**
     * Reads the whole entry into a tree: the data block, every saveframe (sorted by SEQ,LINE when
     * star.getSortTags(), else by LINE), its free tags and its loops. Loops are placed at their
     * first tag and get every dictionary column of their category, as LoopTable prints them.
     * With strip_sfids, tags the dictionary flags SFIDFLAG='Y' are left out. With
     * star.getReindexLoops(), an empty row-index column is numbered from 1.
     */
    public static BlockNode createDataNode(Stardb star, boolean strip_sfids) throws SQLException {
        boolean dict = star.hasDictionary();
        Statement query = star.getQueryStatement();
        ResultSet rs = query.executeQuery("SELECT NAME FROM ENTRYINFO");
        if (!rs.next()) {
            rs.close();
            query.close();
            throw new SQLException("Nothing to unparse");
        }
        BlockNode block = new BlockNode("data_" + rs.getString(1));
        rs.close();
        String order = star.getSortTags() ? " ORDER BY SEQ,LINE" : " ORDER BY LINE";
        String torder = star.getSortTags() ? " ORDER BY t.SEQ,t.LINE" : " ORDER BY t.LINE";
        // tags with the Sf_ID flag of the dictionary; without a dictionary nothing is stripped
        String sfidFlag = dict ? "d.SFIDFLAG" : "'N'";
        String join = dict ? " LEFT JOIN TAGS d ON d.SEQ=t.SEQ" : "";
        PreparedStatement tags = star.getPreparedQuery("SELECT t.ID,t.LOOPID,t.NAME,t.LINE," + sfidFlag
                + " FROM ENTRYTAGS t" + join + " WHERE t.SFID=?" + torder);
        PreparedStatement vals = star.getPreparedQuery("SELECT VAL,DELIMITER FROM ENTRYVALS WHERE TAGID=?");
        rs = query.executeQuery("SELECT ID,NAME,CATEGORY FROM ENTRYSFS" + order);
        while (rs.next()) {
            SaveFrameNode sf = new SaveFrameNode("save_" + rs.getString(2));
            block.addElement(sf);
            int count = 0;
            Set<Integer> loops = new HashSet<Integer>();
            tags.setInt(1, rs.getInt(1));
            ResultSet trs = tags.executeQuery();
            while (trs.next()) {
                int loopid = trs.getInt(2);
                if (!trs.wasNull()) {
                    // the loop goes where its first tag is
                    if (loops.add(loopid)) {
                        sf.insertElementAt(createLoop(star, loopid, rs.getString(3), strip_sfids), count++);
                    }
                    continue;
                }
                if (strip_sfids && "Y".equals(trs.getString(5))) {
                    continue;
                }
                DataItemNode item = new DataItemNode(trs.getString(3), ".");
                item.setLineNum(trs.getInt(4));
                vals.setInt(1, trs.getInt(1));
                ResultSet vrs = vals.executeQuery();
                if (vrs.next() && vrs.getString(1) != null) {
                    item.setValue(vrs.getString(1), getDelim(vrs.getInt(2)));
                }
                vrs.close();
                sf.insertElementAt(item, count++);
            }
            trs.close();
        }
        rs.close();
        query.close();
        tags.close();
        vals.close();
        return block;
    }

    /**
     * One loop: first the entry tags unknown to the dictionary, then the dictionary's loop tags
     * of the category of the loop's first known tag in this saveframe category (LoopTable.getLoopTags).
     * Without a dictionary, or if it has no such tags, the loop keeps its own tags. Rows are the
     * loop's LOOPROWs in order; missing values are ".".
     */
    private static DataLoopNode createLoop(Stardb star, int loopid, String sfcat, boolean strip_sfids)
        throws SQLException {
        boolean dict = star.hasDictionary();
        List<Column> cols = new ArrayList<Column>();
        List<Column> own = new ArrayList<Column>();
        Map<Integer, Integer> bySeq = new HashMap<Integer, Integer>();
        String tagcat = null;
        PreparedStatement pstat = star.getPreparedQuery(dict
                ? "SELECT t.ID,t.NAME,t.SEQ,d.SFIDFLAG,d.VALTYPE,d.ROWIDXFLAG FROM ENTRYTAGS t"
                  + " LEFT JOIN TAGS d ON d.SEQ=t.SEQ WHERE t.LOOPID=? ORDER BY t.SEQ,t.LINE"
                : "SELECT ID,NAME,SEQ,'N','STRING','N' FROM ENTRYTAGS WHERE LOOPID=? ORDER BY SEQ,LINE");
        pstat.setInt(1, loopid);
        ResultSet rs = pstat.executeQuery();
        while (rs.next()) {
            Column c = new Column();
            c.id = rs.getInt(1);
            c.name = rs.getString(2);
            int seq = rs.getInt(3);
            boolean known = !rs.wasNull();
            c.framecode = "FRAMECODE".equals(rs.getString(5));
            c.rowidx = "Y".equals(rs.getString(6));
            if (!(strip_sfids && dict && "Y".equals(rs.getString(4)))) {
                own.add(c);
            }
            if (!known) {
                cols.add(c);
            }
            else {
                bySeq.put(seq, c.id);
                if (tagcat == null && c.name.indexOf('.') >= 0) {
                    tagcat = c.name.substring(0, c.name.indexOf('.') + 1);
                }
            }
        }
        rs.close();
        pstat.close();
        int unknown = cols.size();
        if (dict && tagcat != null && sfcat != null) {
            pstat = star.getPreparedQuery("SELECT TAGNAME,SEQ,VALTYPE,ROWIDXFLAG FROM TAGS WHERE TAGNAME LIKE ?"
                    + " AND LOOPFLAG='Y' AND SFCAT=?" + (strip_sfids ? " AND SFIDFLAG<>'Y'" : "") + " ORDER BY SEQ");
            pstat.setString(1, tagcat + "%");
            pstat.setString(2, sfcat);
            rs = pstat.executeQuery();
            while (rs.next()) {
                Column c = new Column();
                c.name = rs.getString(1);
                Integer id = bySeq.get(rs.getInt(2));
                c.id = id == null ? -1 : id;
                c.framecode = "FRAMECODE".equals(rs.getString(3));
                c.rowidx = "Y".equals(rs.getString(4));
                cols.add(c);
            }
            rs.close();
            pstat.close();
        }
        if (cols.size() == unknown) {
            cols = own;
        }

        // values by row, then by tag id
        TreeMap<Integer, Map<Integer, Cell>> rows = new TreeMap<Integer, Map<Integer, Cell>>();
        pstat = star.getPreparedQuery("SELECT LOOPROW,TAGID,VAL,DELIMITER FROM ENTRYVALS WHERE LOOPID=?");
        pstat.setInt(1, loopid);
        rs = pstat.executeQuery();
        while (rs.next()) {
            Map<Integer, Cell> row = rows.get(rs.getInt(1));
            if (row == null) {
                row = new HashMap<Integer, Cell>();
                rows.put(rs.getInt(1), row);
            }
            row.put(rs.getInt(2), new Cell(rs.getString(3), getDelim(rs.getInt(4))));
        }
        rs.close();
        pstat.close();

        // the first row-index column is numbered LOOPROW+1 when it holds nothing but NULL or '?'
        Column renumber = null;
        if (star.getReindexLoops() && dict) {
            for (Column c : cols) {
                if (c.rowidx) {
                    renumber = c;
                    break;
                }
            }
            for (Map<Integer, Cell> row : rows.values()) {
                Cell v = renumber == null ? null : row.get(renumber.id);
                if (v != null && v.val != null && !v.val.equals("?")) {
                    renumber = null;
                }
            }
        }

        LoopNameListNode names = new LoopNameListNode();
        for (Column c : cols) {
            names.addElement(new DataNameNode(c.name));
        }
        LoopTableNode table = new LoopTableNode(true);
        for (Map.Entry<Integer, Map<Integer, Cell>> row : rows.entrySet()) {
            LoopRowNode rnode = new LoopRowNode();
            for (Column c : cols) {
                Cell v = row.getValue().get(c.id);
                if (c == renumber) {
                    rnode.addElement(new DataValueNode(String.valueOf(row.getKey() + 1)));
                }
                else if (v == null || v.val == null) {
                    rnode.addElement(new DataValueNode("."));
                }
                else {
                    rnode.addElement(new DataValueNode(v.val, c.framecode ? 12 : v.delim));
                }
            }
            table.addElement(rnode);
        }
        DataLoopNameListNode dl = new DataLoopNameListNode();
        dl.addElement(names);
        return new DataLoopNode(dl, table);
    }
}
