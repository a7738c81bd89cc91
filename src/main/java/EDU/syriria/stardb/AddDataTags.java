/*
 * Merges missing data tags from a STAR file into a save-frame tree that was built from the
 * dictionary database. SimpleStarParser drives the callbacks below: startSaveFrame picks the
 * matching save frame in the tree, tag decides whether each tag is missing and whether the
 * dictionary marks it as data, and data supplies its value. A free tag is inserted as soon as its
 * value arrives. Missing loop columns are buffered row by row and inserted as one new loop by
 * insertLoop when endLoop fires. Both kinds of insert are placed after the nearest earlier
 * dictionary tag (by SEQ) that already exists in the frame.
 */
package EDU.syriria.stardb;

import EDU.syriria.sansj.ErrorHandler;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SimpleStarParser;
import EDU.syriria.sansj.StarContentHandler;
import EDU.syriria.sansj.starlib.DataNameNode;
import EDU.syriria.sansj.starlib.DataValueNode;
import EDU.syriria.sansj.starlib.StarNode;
import EDU.syriria.starlibj.BlockNode;
import EDU.syriria.starlibj.DataItemNode;
import EDU.syriria.starlibj.DataLoopNameListNode;
import EDU.syriria.starlibj.DataLoopNode;
import EDU.syriria.starlibj.LoopNameListNode;
import EDU.syriria.starlibj.LoopRowNode;
import EDU.syriria.starlibj.LoopTableNode;
import EDU.syriria.starlibj.SaveFrameNode;
import EDU.syriria.starlibj.StarUnparser;
import EDU.syriria.starlibj.VectorCheckType;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *
 * This class parses a STAR file to find all of the tags (both loop and non-loop
 * tags) that are not present in the existing StarLibJ files. It does not replace
 * any tags that are already there, even if they are set to the default ("." 
 * or "?") values.
 *
 */
public class AddDataTags implements ErrorHandler, StarContentHandler {

    private static final boolean DEBUG = false;
    private boolean fStripSfIds = true;
    /**
     * When null, every message goes to System.err instead.
     */
    private ErrorList fErrs = null;
    private BlockNode fTree = null;
    private Stardb fStar = null;
    /**
     * Scratch buffer shared by messages and SQL text; each use resets its length first, so nothing
     * in it survives from one call to the next.
     */
    private StringBuffer fBuf = null;
    /**
     * Result of the latest tree search; startSaveFrame, tag and insertPosition all overwrite it.
     */
    private VectorCheckType fHits = null;
    /**
     * Frame in fTree matching the input frame being parsed; null outside a frame or when zero or
     * several frames match, and tag ignores every tag while it is null.
     */
    private SaveFrameNode fSf = null;
    private boolean fInLoop = false;
    private boolean fFirstTag = false;
    private boolean fFirstVal = false;
    /**
     * Values counted in the current loop row, from 1 up to fLoopTags, then back to 0.
     */
    private int fLoopCol = 0;
    /**
     * Free tag waiting for its value; insertFreeTag inserts it once data fills it in.
     */
    private DataItemNode fDataTag = null;
    /**
     * Names of the missing columns of the current loop, in input order; they line up with the
     * values kept in fLoopVals rows.
     */
    private LoopNameListNode fLoopNames = null;
    private LoopRowNode fLoopRow = null;
    private LoopTableNode fLoopVals = null;
    /**
     * Free tag: the next value belongs to a tag to be added. Loop: at least one column is to be
     * added, so endLoop must call insertLoop.
     */
    private boolean fAddValue = false;
    /**
     * Counts every tag of the current loop, so it is also the input column index of the next tag.
     */
    private int fLoopTags = 0;
    /**
     * One bit per input loop column, set for each missing data column whose values must be kept.
     */
    private java.util.BitSet fAddCols = new java.util.BitSet();

    private int fRowIndexTagIdx = -1;

    /**
     * Strips Sf_ID tags by default and, with no error list, reports to System.err.
     */
    public AddDataTags(BlockNode sfn, Stardb star) {
        fTree = sfn;
        fStar = star;
        fBuf = new StringBuffer();
    }

    public AddDataTags(BlockNode sfn, Stardb star, boolean strip_sfids) {
        fTree = sfn;
        fStar = star;
        fStripSfIds = strip_sfids;
        fBuf = new StringBuffer();
    }

    /**
     * Messages are collected in errs instead of being printed.
     */
    public AddDataTags(BlockNode sfn, Stardb star, ErrorList errs) {
        fTree = sfn;
        fStar = star;
        fErrs = errs;
        fBuf = new StringBuffer();
    }

    public void setErrorList(ErrorList errs) {
        fErrs = errs;
    }

    /**
     * This object is both the error handler and the content handler, so parsing edits fTree in
     * place through the callbacks below.
     */
    public void parse(Reader reader) {
        STARLexer lex = new STARLexer(reader);
        SimpleStarParser parser = new SimpleStarParser(lex, this, this);
        parser.parse();
    }

    public void error(int line_number, int column_number, String msg) {
        // Clears any earlier entries, so after a parse error the error list holds only that error.
        fBuf.setLength(0);
        fBuf.append("Parse error in line ");
        fBuf.append(line_number);
        fBuf.append(", col ");
        fBuf.append(column_number);
        fBuf.append(": ");
        fBuf.append(msg);
        if (fErrs != null) {
            fErrs.clear();
            fErrs.add(new Error(true, -1, -1, line_number, fBuf.toString()));
        }
        else {
            System.err.println(fBuf);
        }
    }

    public boolean warning(int line_number, int column_number, String msg) {
        fBuf.setLength(0);
        fBuf.append("Parse warning in line ");
        fBuf.append(line_number);
        fBuf.append(", col ");
        fBuf.append(column_number);
        fBuf.append(": ");
        fBuf.append(msg);
        if (fErrs != null) {
            fErrs.add(new Error(false, -1, -1, line_number, fBuf.toString()));
        }
        else {
            System.err.println(fBuf);
        }
        return false;
    }

    public boolean startData(StarNode node) {
        return false;
    }

    public void endData(StarNode node) {
    }

    /**
     * Builds the tree label by prefixing "save_", e.g. frame "entry_information" becomes
     * "save_entry_information". The SQL queries later drop those 5 characters with substring(5).
     */
    public boolean startSaveFrame(StarNode node) {
        fBuf.setLength(0);
        fBuf.append("save_");
        fBuf.append(node.getValue());
        fHits = fTree.searchForTypeByName(SaveFrameNode.class, fBuf.toString());
        // With duplicates only a warning is issued and fSf is left as it was (null after
        // endSaveFrame), so the frame's tags are skipped.
        if(fHits.size() >1) {
            fBuf.setLength(0);
            fBuf.append("Found ");
            fBuf.append(fHits.size());
            fBuf.append(' ');
            fBuf.append(node.getValue());
            fBuf.append(" saveframes!");
            if(fErrs != null) {
                fErrs.add(new Error(false, -1, -1, node.getLineNum(), fBuf.toString()));
            }
            else {
                System.err.println(fBuf);
            }
        }
        else if(fHits.size() == 1) {
            fSf = (SaveFrameNode)fHits.elementAt(0);
        }
        return false;
    }

    public boolean endSaveFrame(StarNode node) {
        // Clearing the frame makes tag ignore anything until the next matched frame.
        fSf = null;
        return false;
    }

    public boolean startLoop(StarNode node) {
        // Resets per-loop state. fFirstTag makes the first missing tag start a fresh name list,
        // and fFirstVal makes the first value start fresh rows.
        fInLoop = true;
        fFirstTag = true;
        fFirstVal = true;
        fLoopCol = 0;
        fLoopTags = 0;
        fAddCols.clear();
        return false;
    }

    public boolean endLoop(StarNode node) {
        fInLoop = false;
        fRowIndexTagIdx = -1;
        // Set only when tag found a missing data column in this loop.
        if(fAddValue) {
            fAddValue = false;
            insertLoop();
        }
        return false;
    }

    /**
     * Loop tags are looked up as loop column names, and free tags as data items. A tag is added
     * only when it is absent from the frame and isDataTag approves it. With several hits, a
     * warning is issued and nothing is added.
     */
    public boolean tag(DataNameNode node) {
        if(fSf == null) {
            return false;
        }
        // Reset for every free tag. In a loop it stays set once a column is to be added, and
        // fAddCols holds those columns.
        if(!fInLoop) {
            fAddValue = false;
            fHits = fSf.searchForTypeByName(DataItemNode.class, node.getValue());
        }
        else {
            fHits = fSf.searchForTypeByName(EDU.syriria.starlibj.DataNameNode.class, node.getValue());
        }
        if(fHits.size() > 1) {
            fBuf.setLength(0);
            fBuf.append("Found ");
            fBuf.append(fHits.size());
            fBuf.append(' ');
            fBuf.append(node.getValue());
            fBuf.append(" tags!");
            if(fErrs != null) {
                fErrs.add(new Error(false, -1, -1, node.getLineNum(), fBuf.toString()));
            }
            else {
                System.err.println(fBuf);
            }
        }
        else if(fHits.size() < 1) {
            if(isDataTag(node)) {
                fAddValue = true;
                if(!fInLoop) {
                    fDataTag = new DataItemNode(node.getValue(), ".");
                    fDataTag.setLineNum(node.getLineNum());
                }
                else {
                    // A new name list is started at the loop's first missing tag.
                    if(fFirstTag) {
                        fLoopNames = new LoopNameListNode();
                        fFirstTag = false;
                    }
                    fLoopNames.addElement(new EDU.syriria.starlibj.DataNameNode(node.getValue()));
                    // Example: for loop tags A, B, C with only B missing, bit 1 is set and
                    // fLoopTags ends at 3.
                    fAddCols.set(fLoopTags);
                }
            }
        }
        // Counted for every loop tag, present or not, so fAddCols bits keep input column
        // positions.
        if(fInLoop) {
            fLoopTags++;
        }
        return false;
    }

    /**
     * Loop values only arrive after all the loop's tags, so fAddValue and fAddCols are settled by
     * then. Values of loops with nothing to add are ignored.
     */
    public boolean data(DataValueNode node) {
        if(fAddValue) {
            if(fInLoop) {
                fLoopCol++;
                if(fFirstVal) {
                    fFirstVal = false;
                    fLoopRow = new LoopRowNode();
                    fLoopVals = new LoopTableNode(true);
                }
                // fLoopCol runs from 1 to the number of loop tags. A row is closed when it reaches
                // that count. For example, 3 tags and 6 values give 2 rows. Only the values of the
                // added columns are kept, and values left over after the last full row are never
                // added to fLoopVals.
                if(fLoopCol == fLoopTags) {
                    // Continuing the A, B, C example with values a1 b1 c1: a1 is skipped, b1 is
                    // kept, and c1 closes the row, which holds only b1.
                    if(fAddCols.get(fLoopCol - 1)) {
                        fLoopRow.addElement(new EDU.syriria.starlibj.DataValueNode(node.getValue(),
                                UnparseToStarlib.getDelim(node.getDelimType())));
                    }
                    fLoopVals.addElement(fLoopRow);
                    fLoopRow = new LoopRowNode();
                    fLoopCol = 0;
                }
                else if(fAddCols.get(fLoopCol - 1)) {
                    fLoopRow.addElement(new EDU.syriria.starlibj.DataValueNode(node.getValue(),
                            UnparseToStarlib.getDelim(node.getDelimType())));
                }
            }
            else {
                // An empty or null value is stored as ".".
                if(node.getValue() == null || node.getValue().length() < 1) {
                    fDataTag.setValue(".");
                }
                else {
                    fDataTag.setValue(node.getValue(),
                            UnparseToStarlib.getDelim(node.getDelimType()));
                }
                // A free tag is inserted at once, and the flag is cleared so later values are not
                // taken for it.
                insertFreeTag();
                fAddValue = false;
            }
        }
        return false;
    }

    /**
     * Doubles single quotes so the value can be used inside an SQL string literal.
     */
    private static String sqlQuote(String value) {
        if(value == null) {
            return null;
        }
        // For example, O'Neil becomes O''Neil, so the value stays inside the quoted literal of the
        // queries below.
        return value.replace("'", "''");
    }

    /**
     * Returns true if the dictionary marks the tag (or, in a loop, its
     * category) as a data tag rather than metadata.
     */
    public boolean isDataTag(DataNameNode tag) {
        try {
            fBuf.setLength(0);
            if(fInLoop) {
                int pos = tag.getValue().indexOf('.');
                // The missing-category report does not stop the query.
                if(pos < 0) {
                    if(fErrs != null) {
                        fErrs.add(new Error(false, -1, -1, tag.getLineNum(), "Tag without category: " + tag.getValue()));
                    }
                    else {
                        System.err.println("Tag without category: " + tag.getValue() + " in line " + tag.getLineNum());
                    }
                }
                fBuf.append("SELECT DISTINCT t.METADATA FROM TAGS t,ENTRYSFS s WHERE s.NAME='");
                fBuf.append(sqlQuote(fSf.getLabel().substring(5)));
                fBuf.append("' AND t.TAGNAME LIKE '");
                fBuf.append(sqlQuote(tag.getValue().substring(0,pos+1)));
                fBuf.append("%' AND s.CATEGORY=t.SFCAT");
            }
            else {
                fBuf.append("SELECT t.METADATA FROM TAGS t,ENTRYSFS s WHERE s.NAME='");
                fBuf.append(sqlQuote(fSf.getLabel().substring(5)));
                fBuf.append("' AND t.TAGNAME='");
                fBuf.append(sqlQuote(tag.getValue()));
                fBuf.append("' AND s.CATEGORY=t.SFCAT");
            }
            Statement query = fStar.getQueryStatement();
            ResultSet rs = query.executeQuery(fBuf.toString());
            // Each path closes the result set and statement before returning, except when a
            // SQLException is thrown.
            if (!rs.next()) {
                fBuf.setLength(0);
                fBuf.append("Tag not in dictionary: ");
                fBuf.append(tag.getValue());
                if(fErrs != null) {
                    fErrs.add(new Error(false, -1, -1, tag.getLineNum(), fBuf.toString()));
                }
                else {
                    fBuf.append(" in line ");
                    fBuf.append(tag.getLineNum());
                    System.err.println(fBuf);
                }
                rs.close();
                query.close();
                return false;
            }
            boolean rc = false;
            if (rs.getString(1).equals("N")) {
                rc = true;
            }
            rs.close();
            query.close();
            return rc;
        } catch (SQLException e) {
            if(fErrs != null) {
                fErrs.add(new Error(false, -1, -1, tag.getLineNum(), "DB exception, check error output"));
            }
            System.err.print("DB exception looking up tag ");
            System.err.print(tag.getValue());
            System.err.print(" (line ");
            System.err.print(tag.getLineNum());
            System.err.println(") in the dictionary");
            System.err.println(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This function adds a free tag to the parse tree.
     * It uses the SQL database to determine where the tag should be added
     * relative to tags already in the saveframe.
     *
     */
    public void insertFreeTag() {
        try {
            fBuf.setLength(0);
            fBuf.append("SELECT t.SEQ FROM TAGS t,ENTRYSFS s WHERE s.NAME='");
            fBuf.append(sqlQuote(fSf.getLabel().substring(5)));
            fBuf.append("' AND t.TAGNAME='");
            fBuf.append(sqlQuote(fDataTag.getLabel()));
            fBuf.append("' AND s.CATEGORY=t.SFCAT");
            Statement query = fStar.getQueryStatement();
            ResultSet rs = query.executeQuery(fBuf.toString());
            if (!rs.next()) {
                fBuf.setLength(0);
                fBuf.append("Tag not in dictionary: ");
                fBuf.append(fDataTag.getLabel());
                if(fErrs != null) {
                    fErrs.add(new Error(false, -1, -1, fDataTag.getLineNum(), fBuf.toString()));
                }
                else {
                    fBuf.append(" in line ");
                    fBuf.append(fDataTag.getLineNum());
                    System.err.println(fBuf);
                }
                rs.close();
                query.close();
                return;
            }
            int seq = rs.getInt(1);
            fBuf.setLength(0);
            fBuf.append("SELECT t.TAGNAME FROM TAGS t,ENTRYSFS s WHERE s.NAME='");
            fBuf.append(sqlQuote(fSf.getLabel().substring(5)));
            fBuf.append("' AND t.SEQ<");
            fBuf.append(seq);
            fBuf.append(" AND s.CATEGORY=t.SFCAT ORDER BY t.SEQ DESC");
            // The same statement is reused for the second query.
            rs = query.executeQuery(fBuf.toString());
            int pos = 0;
            while(rs.next()) {
                pos = insertPosition(rs.getString(1));
                // insertPosition returns 0 only when the tag is not in the frame, so the first
                // positive result is the nearest earlier tag present.
                if(pos > 0) {
                    break;
                }
            }
            if(pos > 0) {
                fSf.insertElementAt(fDataTag, pos);
            }
            else {
                fSf.insertElementAt(fDataTag, 0);
            }
            rs.close();
            query.close();
            return;
        } catch (SQLException e) {
            if(fErrs != null) {
                fErrs.add(new Error(false, -1, -1, fDataTag.getLineNum(), "DB exception, check error output"));
            }
            System.err.print("DB exception looking up sequence for tag ");
            System.err.print(fDataTag.getLabel());
            System.err.print(" (line ");
            System.err.print(fDataTag.getLineNum());
            System.err.println(") in the dictionary");
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * This function adds free loops to the parse tree.
     * It uses the SQL database to determine where the loop should be added
     * relative to tags already in the saveframe.
     *
     */
    public void insertLoop() {
        try {
            int pos = -1;
            int idx = 0;
            // The category comes from the first new name containing '.'; if none has one, the loop
            // is dropped with a message.
            for(idx = 0; idx < fLoopNames.size(); idx++) {
                pos = fLoopNames.elementAt(idx).getLabel().indexOf('.');
                if(pos >= 0) {
                    break;
                }
            }
            if(pos < 0) {
                System.err.println("Cannot insert loop " + fLoopNames.elementAt(0).getLabel());
                return;
            }
            LoopNameListNode properNames = new LoopNameListNode();
            fBuf.setLength(0);
            // This query matches only the category prefix and is not limited to the frame's
            // category, unlike the other queries.
            fBuf.append("SELECT SEQ,TAGNAME,ROWIDXFLAG,DELETEFLAG,SFIDFLAG FROM TAGS WHERE TAGNAME LIKE '"+sqlQuote(fLoopNames.elementAt(idx).getLabel().substring(0,pos+1))+"%' AND DELETEFLAG<>'Y' ORDER BY SEQ");
            Statement query = fStar.getQueryStatement();
            // Maps each new loop name to its column in properNames: -1 not yet matched, -2 flagged
            // deleted, -3 flagged Sf_ID, otherwise the column index.
            int[] indexmap = new int[fLoopNames.size()];
            for(int i = 0; i < indexmap.length; i++) {
                indexmap[i] = -1;
            }
            int seq = -1;
            int i = 0;
            ResultSet rs = query.executeQuery(fBuf.toString());
            while(rs.next()) {
                // Rows come in SEQ order, so the first row gives the category's smallest SEQ,
                // which is later used for placement.
                if(seq < 0) {
                    seq = rs.getInt(1);
                }
                // The value is read first because JDBC wasNull reports on the last column read.
                rs.getString(3);
                if(!rs.wasNull() && rs.getString(3).trim().toUpperCase().charAt(0) == 'Y') {
                    fRowIndexTagIdx = i;
                }
                rs.getString(4);
                // A column is kept only when both DELETEFLAG and SFIDFLAG are non-null and not
                // "Y".
                if(!rs.wasNull() && rs.getString(4).trim().toUpperCase().charAt(0) != 'Y') {
                    rs.getString(5);
                    if(!rs.wasNull() && rs.getString(5).trim().toUpperCase().charAt(0) != 'Y') {
                        properNames.addElement(new EDU.syriria.starlibj.DataNameNode(rs.getString(2)));
                    }
                }

// continue loophits moves on to the next new name once a match sets its column.
loophits:       for(int j = 0; j < fLoopNames.size(); j++) {
                    if(rs.getString(2).equals(fLoopNames.elementAt(j).getLabel())) {
                        rs.getString(4);
                        if(!rs.wasNull() && rs.getString(4).trim().toUpperCase().charAt(0) == 'Y') {
                            indexmap[j] = -2;
                        }
                        else {
                            rs.getString(5);
                            if(!rs.wasNull() && rs.getString(5).trim().toUpperCase().charAt(0) == 'Y') {
                                indexmap[j] = -3;
                            }
                            else {
                                for(int k = 0; k < properNames.size(); k++) {
                                    if(properNames.elementAt(k).getLabel().equals(fLoopNames.elementAt(j).getLabel())) {
                                        indexmap[j] = k;
                                        continue loophits;
                                    }
                                }
                            }
                        }
                    }
                }
                i++;
            }
            // Unmatched names are prepended, and every mapped index shifts up by one. Example:
            // names [X, B] with indexmap [-1, 2] become [0, 3], and X becomes column 0.
            for(i = 0; i < indexmap.length; i++) {
                if(indexmap[i] == -1) {
                    properNames.insertElementAt(fLoopNames.elementAt(i), 0);
                    for(int j = 0; j < indexmap.length; j++) {
                        if(indexmap[j] >= 0) {
                            indexmap[j]++;
                        }
                    }
                    indexmap[i] = 0;
                }
            }
            LoopTableNode properLoopVals = new LoopTableNode(true);
            // Row values are stored in fLoopNames order, so oldRow element k belongs to name k.
            // Example: properNames [X, A, C, B] with indexmap [0, 3] turns row [x, b] into [x, ?,
            // ?, b]. Names mapped to -2 or -3 match no column, so their values are dropped.
            for(i = 0; i < fLoopVals.size(); i++) {
                LoopRowNode oldRow = fLoopVals.elementAt(i);
                LoopRowNode newRow = new LoopRowNode();
                for(int j = 0; j < properNames.size(); j++) {
                    boolean found = false;
                    for(int k = 0; k < indexmap.length; k++) {
                        if(indexmap[k] == j) {
                            newRow.addElement(oldRow.elementAt(k));
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        newRow.addElement(new EDU.syriria.starlibj.DataValueNode("?"));
                    }
                }
                properLoopVals.addElement(newRow);
            }
            DataLoopNameListNode names = new DataLoopNameListNode();
            names.addElement(properNames);
            DataLoopNode loop = new DataLoopNode(names,properLoopVals);
            fBuf.setLength(0);
            fBuf.append("SELECT t.TAGNAME FROM TAGS t,ENTRYSFS s WHERE s.NAME='");
            fBuf.append(sqlQuote(fSf.getLabel().substring(5)));
            fBuf.append("' AND t.SEQ<");
            fBuf.append(seq);
            fBuf.append(" AND s.CATEGORY=t.SFCAT ORDER BY t.SEQ DESC");
            rs = query.executeQuery(fBuf.toString());
            // Placement works as in insertFreeTag: just after the nearest earlier dictionary tag
            // present, otherwise at index 0.
            pos = 0;
            while(rs.next()) {
                pos = insertPosition(rs.getString(1));
                if(pos > 0) {
                    break;
                }
            }
            if(pos > 0) {
                fSf.insertElementAt(loop, pos);
            }
            else {
                fSf.insertElementAt(loop, 0);
            }
            rs.close();
            query.close();
            return;
        } catch (SQLException e) {
            if(fErrs != null) {
                fErrs.add(new Error(false, -1, -1, fDataTag.getLineNum(), "DB exception, check error output"));
            }
            System.err.print("DB exception looking up sequence for tag ");
            System.err.print(fDataTag.getLabel());
            System.err.print(" (line ");
            System.err.print(fDataTag.getLineNum());
            System.err.println(") in the dictionary");
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * This function finds the appropriate position in the saveframe for
     * the free variable.
     *
     */
    public int insertPosition(String tag) {
        int rc = 0;
        fHits = fSf.searchByName(tag);
        if(fHits.size() > 0) {
            if(fHits.elementAt(0) instanceof DataItemNode) {
                rc = fSf.indexOf(fHits.elementAt(0));
            }
            else {
                EDU.syriria.starlibj.StarNode names = fHits.elementAt(0).getParent();
                EDU.syriria.starlibj.StarNode tags = names.getParent();
                EDU.syriria.starlibj.StarNode loop = tags.getParent();
                rc = fSf.indexOf(loop);
            }
            rc++;
        }
        return rc;
    }

    /**
     * print out usage message
     */
    public static void usage() {
        System.out.println("Usage: java EDU.syriria.stardb.AddDataTags [-h] [-c FILE] [-i FILE] [-o FILE] [-r] [-s]");
        System.out.println("   -h: print this usage summary");
        System.out.println("   -c FILE: use config file FILE instead of ~/validator.properties");
        System.out.println("   -i FILE: input file (default: stdin)");
        System.out.println("   -o FILE: output file (default: stdout)");
        System.out.println("   -r: \"release\" output: do not strip Sf_ID tags");
        System.out.println("   -s: sort saveframes and tags by dictionary sequence");
    }

    /**
     * Read in a file, add the missing data tags and write out the result
     */
    public static void main(String[] args) {
        long now = System.currentTimeMillis();
        try {
            String conffile = null;
            String infile = null;
            String outfile = null;
            boolean strip_sfids = true;
            boolean sort = false;
            // "h" takes no case, so -h, like any unknown option, falls to the default branch,
            // prints usage and exits.
            Getopt g = new Getopt("Unparse", args, "c:i:o:hrs");
            int opt;
            while ((opt = g.getopt()) != -1) {
                switch (opt) {
                    case 'c':
                        conffile = g.getOptarg();
                        break;
                    case 'i':
                        infile = g.getOptarg();
                        break;
                    case 'o':
                        outfile = g.getOptarg();
                        break;
                    case 'r':
                        strip_sfids = false;
                        break;
                    case 's':
                        sort = true;
                        break;
                    default:
                        usage();
                        return;
                }
            }
            Stardb star;
            if(conffile == null) {
                star = new Star_DB();
            }
            else {
                star = new Star_DB(conffile);
            }
            // -s only sets sorting on the database object before the tree is built.
            star.setSortTags(sort);
            star.connect(false);
            System.err.println("DB open: "+(System.currentTimeMillis()-now));
            now = System.currentTimeMillis();
            // The -r choice reaches the tree here; the constructor used below keeps its default.
            BlockNode data = UnparseToStarlib.createDataNode(star, strip_sfids);
            AddDataTags adt = new AddDataTags(data, star);
            Reader in = null;
            if(infile == null) {
                in = new InputStreamReader(System.in);
            }
            else {
                in = new FileReader(infile);
            }
            adt.parse(in);
            // The tree is complete after parsing, so the connection is closed before output is
            // written.
            star.disconnect();
            StarUnparser unp;
            if(outfile == null) {
                unp = new StarUnparser(System.out);
            }
            else {
                unp = new StarUnparser(new FileOutputStream(outfile));
            }
            unp.writeOut(data, 0);
            System.err.println("Done: "+(System.currentTimeMillis()-now));
        }
        catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

}
