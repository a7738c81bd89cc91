/*
 * Parses a STAR text stream and stores its data block, save frames, loops, tags and values as rows
 * in ENTRYINFO, ENTRYSFS, ENTRYLOOPS, ENTRYTAGS and ENTRYVALS. load() resets per-run state,
 * optionally runs the schema DDL, reads the VAL column width and hands the reader to
 * SimpleStarParser, which calls back into this object as both content handler and error handler.
 * startData prepares one insert per table to suit the database's ID scheme, and the later
 * callbacks fill them. They pass the current save frame, loop and tag IDs and the loop row and
 * column counters through shared fields, so that each child row points at its parent. In
 * metadata-only mode, tag() asks the TAGS dictionary whether a tag is metadata and drops the tags,
 * and the values after them, that are not flagged "Y". main() reads options, connects, loads,
 * commits and can then add dictionary information.
 */
package EDU.syriria.stardb;

import EDU.syriria.nmrstar.utils.QuoteString;
import EDU.syriria.sansj.ErrorHandler;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SimpleStarParser;
import EDU.syriria.sansj.StarContentHandler;
import EDU.syriria.sansj.starlib.DataNameNode;
import EDU.syriria.sansj.starlib.DataValueNode;
import EDU.syriria.sansj.starlib.StarNode;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Read STAR file and load only metadata parts (Saveframes, loops, tags) to the database.
 * It also accepts a PrintWriter object to output just the SQL INSERT statements.
 */
public class LoadMetadata implements StarContentHandler, ErrorHandler {
    /**
     * Database wrapper that supplies the connection, the prepared statements, ID generation and
     * the size limits for comments and values.
     */
    private Stardb fStar;
    /**
     * May be null, and then messages go to System.err. The fatal paths clear the list before
     * adding, so after a failure it holds that one fatal entry plus any warnings added later.
     */
    private ErrorList fErrs;
    /**
     * Shared scratch buffer for messages and for the literal ENTRYINFO insert. Each use starts
     * with setLength(0).
     */
    private StringBuffer fBuf;
    /**
     * Overall result returned by load(). Any parse error or SQL exception clears it, and nothing
     * sets it back until the next load().
     */
    private boolean fOK;
    /**
     * Only the ENTRYINFO insert text is written in full. Loop, tag and value inserts write only a
     * running "N rows inserted" line.
     */
    private PrintWriter fOut;  // if set then print SQL to this writer

    /**
     * Plain statement taken from fStar once in init(). It runs the ENTRYINFO insert, and its
     * connection is used for every commit.
     */
    private Statement fStat;
    /**
     * The four inserts are prepared anew in each startData and closed in endData. Their parameter
     * layout depends on fHasAutoIds.
     */
    private PreparedStatement fSfStat;
    private PreparedStatement fLoopStat;
    private PreparedStatement fTagStat;
    private PreparedStatement fValStat;
    /**
     * Dictionary lookups, prepared only when fMetadataOnly is set. Otherwise they stay null, which
     * endData checks before closing them.
     */
    private PreparedStatement fMetaStat;
    private PreparedStatement fMetaLoopStat;
    /**
     * When true, the ID is not a placeholder: data parameters start at index 1 and the ID is read
     * back with getIdValue after executeUpdate. When false, nextId supplies the ID at index 1 and
     * data starts at index 2.
     */
    private boolean fHasAutoIds;

    /**
     * ID of the current save frame and parent of loops and tags. -1 means none.
     */
    private int fSfId;
    /**
     * The tag() and data() methods read fLoopId >= 0 as "inside a loop". endLoop resets it to -1.
     */
    private int fLoopId;
    /**
     * Row and column cursors for loop values. Row starts at -1 and rises when the column wraps to
     * 0, so the first row is 0.
     */
    private int fLoopRow;
    private int fLoopCol;
    /**
     * Order matches the loop header. data() picks a value's tag ID by indexing this list with
     * fLoopCol.
     */
    private List<Integer> fLoopTags;  // IDs of current loop tags
    /**
     * ID of the last stored tag. Values outside loops are linked to it.
     */
    private int fTagId;

    /**
     * Whether the most recent tag was stored. While false, data() drops values.
     */
    private boolean fMetaTag;

    /**
     * Running count printed to fOut after each loop, tag and value insert. Save frame and data
     * block inserts are not counted.
     */
    private int fCount;

    /**
     * True to store only the tags the dictionary flags as metadata; false (LoadEntry) stores all.
     */
    private final boolean fMetadataOnly;

    private static final boolean DEBUG = false;

    /**
     * Both public constructors enable the metadata filter. This one keeps no error list, so
     * messages go to System.err.
     */
    public LoadMetadata(Stardb star) {
        this(star, null, true);
    }

    public LoadMetadata(Stardb star, ErrorList errs) {
        this(star, errs, true);
    }

    /**
     * Protected, so subclasses and package code can pass metadataOnly false, which stores every
     * tag and value.
     */
    protected LoadMetadata(Stardb star, ErrorList errs, boolean metadataOnly) {
        fStar = star;
        fErrs = errs;
        fMetadataOnly = metadataOnly;
        init();
    }

    private void init() {
        fBuf = new StringBuffer();
        fOK = true;
        fOut = null;
        fStat = null;
        fSfStat = null;
        fLoopStat = null;
        fTagStat = null;
        fValStat = null;
        fHasAutoIds = false;
        fSfId = -1;
        fLoopId = -1;
        fLoopRow = -1;
        fLoopCol = -1;
        fLoopTags = new ArrayList<>();
        fTagId = -1;
        fMetaTag = false;
        fCount = 0;

        // The same statement object serves every later call to load() on this loader.
        fStat = fStar.getStatement();
    }

    /// Set output writer - print all SQL statements to this print writer.
    public void setOut (PrintWriter out) {
        fOut = out;
    }

    /**
     * Main entry "load" method - shall be called from outside to perform parsing and
     * load data to the database.
     */
    public boolean load(Reader in, boolean create_schema) throws SQLException, sdbException, IOException {
        // A loader built on a disconnected Stardb connects here. main() connects earlier, so the
        // check skips there.
        if (!fStar.isConnected())
            fStar.connect(false);
        // The loader may be reused, so every run starts from a clean state.
        fOK = true;
        fSfId = fLoopId = fLoopRow = fLoopCol = fTagId = -1;
        fLoopTags.clear();
        fMetaTag = false;
        fCount = 0;

        // DB.schema names the DDL run before parsing, and DB.constraints the DDL run after it, so
        // constraints only meet rows that are already loaded. If schema creation fails, parsing is
        // skipped and false is returned.
        if (create_schema) {
            if (!CreateSchema.createSchema(fStar.getConnection(), fStar.getProperty("DB.schema"), fOut, fErrs))
                return fOK = false;
        }

        Statement query = fStar.getQueryStatement();

        // Only the result metadata is used. The VAL column width becomes the limit data() checks:
        // with a width of 2000, a 2500-character value draws a warning.
        ResultSet rs = query.executeQuery("SELECT VAL FROM ENTRYVALS");
        ResultSetMetaData md = rs.getMetaData();
        fStar.setValueSize(md.getColumnDisplaySize(1));

        STARLexer lex = new STARLexer(in);
        // This object is passed twice, as content handler and as error handler. Every callback
        // below runs inside parse().
        SimpleStarParser parser = new SimpleStarParser(lex, this, this);
        parser.parse();

        // Runs whatever the parse outcome. A failure here also makes load() return false.
        if (create_schema) {
            if (!CreateSchema.createSchema(fStar.getConnection(), fStar.getProperty("DB.constraints"), fOut, fErrs))
                fOK = false;
        }

        return fOK;
    }

    ///======================================================================== ErrorHandler

    public void error(int line, int col, String message) {
        // A parse error is fatal: fOK is cleared, and the list is emptied and given this single
        // entry, whose first Error argument is true.
        fOK = false;
        fBuf.setLength(0);
        fBuf.append("Parse error in line ");
        fBuf.append(line);
        fBuf.append(", col ");
        fBuf.append(col);
        fBuf.append(": ");
        fBuf.append(message);

        if (fErrs != null) {
            fErrs.clear();
            fErrs.add(new Error(true, -1, -1, line, fBuf.toString()));
        }
        else
            System.err.println(fBuf.toString());
    }

    /**
     * Warnings are added with first Error argument false, without clearing the list or touching
     * fOK, and the method always returns false.
     */
    public boolean warning(int line, int col, String message) {
        fBuf.setLength(0);
        fBuf.append("Parse warning in line ");
        fBuf.append(line);
        fBuf.append(", col ");
        fBuf.append(col);
        fBuf.append(": ");
        fBuf.append(message);

        if (fErrs != null)
            fErrs.add(new Error(false, -1, -1, line, fBuf.toString()));
        else
            System.err.println(fBuf.toString());
        return false;
    }

    ///======================================================================== StarContentHandler

    public boolean startData(StarNode node) {
        try {
            // Prepared only in filter mode, because only then does tag() run the dictionary
            // lookups.
            if (fMetadataOnly) {
                fMetaStat = fStar.getPreparedQuery("SELECT METADATA FROM TAGS WHERE TAGNAME=?");
                // Called with a category prefix such as "_Atom.%", it returns each distinct
                // METADATA flag found among that category's tags.
                fMetaLoopStat = fStar.getPreparedQuery("SELECT DISTINCT METADATA FROM TAGS WHERE TAGNAME LIKE ?");
            }

            // Insert statements; Oracle and HSQLDB generate IDs themselves,
            // PostgreSQL and Mimer take them from sequences, others get them from nextId()
            if (fStar.isOracle() || fStar.isHSQLDB()) {
                fHasAutoIds = true;
                fSfStat = fStar.getPreparedStatement("INSERT INTO ENTRYSFS (NAME,LINE,COL,PRECOMMENT) VALUES (?,?,?,?)");
                fLoopStat = fStar.getPreparedStatement("INSERT INTO ENTRYLOOPS (SFID,LINE,COL,PRECOMMENT) VALUES (?,?,?,?)");
                fValStat = fStar.getPreparedStatement("INSERT INTO ENTRYVALS (TAGID,LOOPID,VAL,DELIMITER,LINE,COL,LOOPROW,PRECOMMENT) VALUES (?,?,?,?,?,?,?,?)");
                fTagStat = fStar.getPreparedStatement("INSERT INTO ENTRYTAGS (SFID,LOOPID,NAME,LINE,COL,PRECOMMENT) VALUES (?,?,?,?,?,?)");
            }
            else if (fStar.isPostgres()) {
                fHasAutoIds = true;
                fSfStat = fStar.getPreparedStatement("INSERT INTO ENTRYSFS (ID,NAME,LINE,COL,PRECOMMENT) VALUES (NEXTVAL('ESFSEQ'),?,?,?,?)");
                fLoopStat = fStar.getPreparedStatement("INSERT INTO ENTRYLOOPS (ID,SFID,LINE,COL,PRECOMMENT) VALUES (NEXTVAL('ELOOPSEQ'),?,?,?,?)");
                fValStat = fStar.getPreparedStatement("INSERT INTO ENTRYVALS (ID,TAGID,LOOPID,VAL,DELIMITER,LINE,COL,LOOPROW,PRECOMMENT) VALUES (NEXTVAL('EVALSEQ'),?,?,?,?,?,?,?,?)");
                fTagStat = fStar.getPreparedStatement("INSERT INTO ENTRYTAGS (ID,SFID,LOOPID,NAME,LINE,COL,PRECOMMENT) VALUES (NEXTVAL('ETAGSEQ'),?,?,?,?,?,?)");
            }
            else if (fStar.isMimer()) {
                fHasAutoIds = true;
                fSfStat = fStar.getPreparedStatement("INSERT INTO ENTRYSFS (ID,NAME,LINE,COL,PRECOMMENT) VALUES (NEXT_VALUE OF ESFSEQ,?,?,?,?)");
                fLoopStat = fStar.getPreparedStatement("INSERT INTO ENTRYLOOPS (ID,SFID,LINE,COL,PRECOMMENT) VALUES (NEXT_VALUE OF ELOOPSEQ,?,?,?,?)");
                fValStat = fStar.getPreparedStatement("INSERT INTO ENTRYVALS (ID,TAGID,LOOPID,VAL,DELIMITER,LINE,COL,LOOPROW,PRECOMMENT) VALUES (NEXT_VALUE OF EVALSEQ,?,?,?,?,?,?,?,?)");
                fTagStat = fStar.getPreparedStatement("INSERT INTO ENTRYTAGS (ID,SFID,LOOPID,NAME,LINE,COL,PRECOMMENT) VALUES (NEXT_VALUE OF ETAGSEQ,?,?,?,?,?,?)");
            }
            else {
                fHasAutoIds = false;
                // With this scheme every insert has an extra leading ? for the ID, so the
                // callbacks start binding data at index 2 and set index 1 from nextId.
                fSfStat = fStar.getPreparedStatement("INSERT INTO ENTRYSFS (ID,NAME,LINE,COL,PRECOMMENT) VALUES (?,?,?,?,?)");
                fLoopStat = fStar.getPreparedStatement("INSERT INTO ENTRYLOOPS (ID,SFID,LINE,COL,PRECOMMENT) VALUES (?,?,?,?,?)");
                fValStat = fStar.getPreparedStatement("INSERT INTO ENTRYVALS (ID,TAGID,LOOPID,VAL,DELIMITER,LINE,COL,LOOPROW,PRECOMMENT) VALUES (?,?,?,?,?,?,?,?,?)");
                fTagStat = fStar.getPreparedStatement("INSERT INTO ENTRYTAGS (ID,SFID,LOOPID,NAME,LINE,COL,PRECOMMENT) VALUES (?,?,?,?,?,?,?)");
            }

            // The data block row is built as literal SQL, so the text echoed to fOut is exactly
            // the text executed.
            fBuf.setLength(0);
            fBuf.append("INSERT INTO ENTRYINFO (NAME,LINE,COL,PRECOMMENT) VALUES ('");
            // escape embedded quotes in the block name
            fBuf.append(node.getValue().replace("'", "''"));
            fBuf.append("',");
            fBuf.append(node.getLineNum());
            fBuf.append(',');
            fBuf.append(node.getColNum());
            fBuf.append(',');
            // HSQLDB takes the whole comment. Other databases keep the first getCommentSize()
            // characters and a notice goes to stderr: with a size of 255, a 300-character comment
            // keeps 255.
            if (node.getPreComment() != null) {
                if (fStar.isHSQLDB())
                    fBuf.append(QuoteString.quoteForDB(node.getPreComment()));
                else if (node.getPreComment().length() > fStar.getCommentSize()) {
                    fBuf.append(QuoteString.quoteForDB(node.getPreComment().substring(0, fStar.getCommentSize())));
                    System.err.print("Truncated comment at line ");
                    System.err.println(node.getLineNum());
                }
                else
                    fBuf.append(QuoteString.quoteForDB(node.getPreComment()));
            }
            else
                fBuf.append("NULL");
            fBuf.append(')');

            if (fOut != null) {
                fOut.println(fBuf);
                fOut.flush();
            }

            // Not committed here. Commits happen in endLoop, endSaveFrame and endData.
            fStat.executeUpdate(fBuf.toString());
        } catch (SQLException e) {
            // On a database failure: clear fOK, record one fatal entry or print the node details,
            // dump the exception, and return true. Success returns false.
            fOK = false;
            if (fErrs != null) {
                fErrs.clear();
                fErrs.add(new Error(true, -1, -1, node.getLineNum(), "DB exception while loadinf data block node, check error output"));
            }
            else {
                fBuf.setLength(0);
                fBuf.append("DB exception while loading data block node ");
                fBuf.append(node.getValue());
                fBuf.append(" at line ");
                fBuf.append(node.getLineNum());
                fBuf.append(", col ");
                fBuf.append(node.getColNum());
                System.err.println(fBuf.toString());
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Commits the block, then closes the statements startData prepared, so a later data block's
     * startData must prepare them again.
     */
    public void endData(StarNode node) {
        try {
            fStat.getConnection().commit();
            fSfStat.close();
            fLoopStat.close();
            fTagStat.close();
            fValStat.close();
            if (fMetaStat != null)
                fMetaStat.close();
            if (fMetaLoopStat != null)
                fMetaLoopStat.close();
        } catch (SQLException e) {
            fOK = false;
            if (fErrs != null) {
                fErrs.clear();
                fErrs.add(new Error(true, -1, -1, node.getLineNum(), "DB exception in endDataBlock, check error output"));
            }
            else {
                fBuf.setLength(0);
                fBuf.append("DB exception in endDataBlock ");
                fBuf.append(node.getValue());
                fBuf.append(" at line ");
                fBuf.append(node.getLineNum());
                fBuf.append(", col ");
                fBuf.append(node.getColNum());
                System.err.println(fBuf.toString());
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The ID scheme sets the parameter order. From nextId it is ID=1, NAME=2, LINE=3, COL=4,
     * PRECOMMENT=5. With database IDs it is NAME=1 through PRECOMMENT=4.
     */
    public boolean startSaveFrame(StarNode node) {

        try {
            int n = 1;
            if (!fHasAutoIds)
                n++;

            // Save frame name
            fSfStat.setString(n, node.getValue());
            n++;

            // Save frame line & col
            fSfStat.setInt(n, node.getLineNum());
            n++;
            fSfStat.setInt(n, node.getColNum());
            n++;

            // Save frame precomment
            if (node.getPreComment() != null) {
                // Same truncation rule as the data block, but without the stderr notice.
                if (fStar.isHSQLDB())
                    fSfStat.setString(n, node.getPreComment());
                else if (node.getPreComment().length() > fStar.getCommentSize())
                    fSfStat.setString(n, node.getPreComment().substring(0, fStar.getCommentSize()));
                else
                    fSfStat.setString(n, node.getPreComment());
            }
            else
                fSfStat.setNull(n, Types.VARCHAR);

            // Get sf ID before execution (if needed)
            int id = -1;
            // Stardb.TABLES_ENTRY[0] selects the ID source for this insert, and the ID must be
            // bound before execution.
            if (!fHasAutoIds) {
                id = fStar.nextId(Stardb.TABLES_ENTRY[0]);
                if (id < 0) {
                    System.err.println("startSaveFrame: cannot generate sf id");
                    return true;
                }
                fSfStat.setInt(1, id);
            }

            // Execute insertion
            fSfStat.executeUpdate();

            // Retrieve generated sf ID right after executing
            if (fHasAutoIds) {
                // Read right after the insert so that the value belongs to this row. A negative
                // result aborts with true and leaves fSfId unchanged.
                id = fStar.getIdValue(Stardb.TABLES_ENTRY[0]);
                if (id < 0) {
                    System.err.println("startSaveFrame: cannot generate sf id");
                    return true;
                }
            }
            // Becomes the SFID for the loops and tags that follow, until endSaveFrame.
            fSfId = id;
        } catch (SQLException e) {
            fOK = false;
            if (fErrs != null) {
                fErrs.clear();
                fErrs.add(new Error(true, -1, -1, node.getLineNum(), "DB exception in startSaveFrame, check error output"));
            }
            else {
                fBuf.setLength(0);
                fBuf.append("DB exception in startSaveFrame() ");
                fBuf.append(node.getValue());
                fBuf.append(" at line ");
                fBuf.append(node.getLineNum());
                fBuf.append(", col ");
                fBuf.append(node.getColNum());
                System.err.println(fBuf.toString());
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public boolean endSaveFrame(StarNode node) {

        // Cleared first, so tags outside any later frame never inherit this frame's ID.
        fSfId = -1;
        try {
            if (fOut != null)
                fOut.flush();
            // Commits unconditionally, unlike endLoop, which commits only when auto-commit is off.
            fStat.getConnection().commit();
        } catch (SQLException e) {
            fOK = false;
            if (fErrs != null) {
                fErrs.clear();
                fErrs.add(new Error(true, -1, -1, node.getLineNum(), "DB exception in endSaveFrame, check error output"));
            }
            else {
                fBuf.setLength(0);
                fBuf.append("DB exception in endSaveFrame ");
                fBuf.append(node.getValue());
                fBuf.append(" at line ");
                fBuf.append(node.getLineNum());
                fBuf.append(", col ");
                fBuf.append(node.getColNum());
                System.err.println(fBuf.toString());
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public boolean startLoop(StarNode node) {

        // Starting at column 0 and row -1 makes the first value in data() open row 0.
        fLoopCol = 0;
        fLoopRow = -1;
        try {
            int n;
            if (fHasAutoIds) {
                n = 1;
            }
            else {
                n = 2;
            }

            // SF id
            fLoopStat.setInt(n, fSfId);
            n++;

            // Line and col
            fLoopStat.setInt(n, node.getLineNum());
            n++;
            fLoopStat.setInt(n, node.getColNum());
            n++;

            // Precomment
            if (node.getPreComment() != null) {
                if (fStar.isHSQLDB())
                    fLoopStat.setString(n, node.getPreComment());
                else if (node.getPreComment().length() > fStar.getCommentSize())
                    fLoopStat.setString(n, node.getPreComment().substring(0, fStar.getCommentSize()));
                else
                    fLoopStat.setString(n, node.getPreComment());
            }
            else
                fLoopStat.setNull(n, Types.VARCHAR);

            int id = -1;
            if (!fHasAutoIds) {
                // Stardb.TABLES_ENTRY[1] selects the ID source for loop rows.
                id = fStar.nextId(Stardb.TABLES_ENTRY[1]);
                if (id < 0) {
                    System.err.println("startLoop: cannot generate loop id");
                    return true;
                }
                fLoopStat.setInt(1, id);
            }

            // Execute the loop insertion
            fLoopStat.executeUpdate();
            if (fOut != null) {
                fCount++;
                fOut.print(fCount);
                fOut.println(" rows inserted");
            }

            // Generated IDs
            if (fHasAutoIds) {
                id = fStar.getIdValue(Stardb.TABLES_ENTRY[1]);
                
                if (id < 0) {
                    System.err.println("startLoop: cannot generate loop id");
                    return true;
                }
            }
            // Once this is set, the following tag() calls treat tags as loop columns and the
            // data() calls treat values as loop cells.
            fLoopId = id;
        } catch (SQLException e) {
            fOK = false;
            if (fErrs != null) {
                fErrs.clear();
                fErrs.add(new Error(true, -1, -1, node.getLineNum(), "DB exception in startLoop, check error output"));
            }
            fBuf.setLength(0);
            fBuf.append("DB exception in startLoop() at line ");
            fBuf.append(node.getLineNum());
            fBuf.append(", col ");
            fBuf.append(node.getColNum());
            System.err.println(fBuf.toString());
            System.err.println(e.getMessage());
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public boolean endLoop(StarNode node) {
        // Resets the loop ID and the column list, so the next tag or value is handled as free
        // (non-loop) again.
        fLoopId = -1;
        fLoopTags.clear();
        try {
            // Commits only when auto-commit is off, and the result is committed per loop.
            if (!fStat.getConnection().getAutoCommit())
                fStat.getConnection().commit();
        } catch (SQLException e) {
            fOK = false;
            if (fErrs != null) {
                fErrs.clear();
                fErrs.add(new Error(true, -1, -1, node.getLineNum(), "DB exception in endLoop, check error output"));
            }
            else {
                fBuf.setLength(0);
                fBuf.append("DB exception in endLoop ");
                fBuf.append(node.getValue());
                fBuf.append(" at line ");
                fBuf.append(node.getLineNum());
                fBuf.append(", col ");
                fBuf.append(node.getColNum());
                System.err.println(fBuf.toString());
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public boolean tag(DataNameNode node) {
        try {
            // Every tag is treated as metadata unless the dictionary says otherwise. Without a
            // dictionary, or with the filter off (LoadEntry), every tag and its values are loaded.
            // The flag also controls whether data() stores the values that follow this tag.
            fMetaTag = true;

            // Get metadata value from dictionary
            if (fMetadataOnly && fStar.hasDictionary()) {
                // Loop tags are checked by category, and every tag sharing a category prefix gets
                // the same answer. Because the last tag's flag gates all of a loop's values, this
                // keeps the decision consistent for the whole loop.
                ResultSet rs = null;
                if (fLoopId >= 0) {
                    // Check metadata flags for the whole category
                    int pos = node.getValue().indexOf('.');
                    if (pos < 0)
                        System.err.println("Tag without category: " + node.getValue());
                    else {
                        // For "_Atom.ID", the pattern becomes "_Atom.%".
                        fMetaLoopStat.setString(1, node.getValue().substring(0, pos + 1) + "%");
                        rs = fMetaLoopStat.executeQuery();
                        // pos is reused as a count of distinct flags. {Y} keeps the tag. {Y,N}
                        // gives two rows, clears fMetaTag and prints a dictionary error. No rows
                        // prints "Invalid tag" and keeps the tag.
                        pos = 0;
                        while (rs.next()) {
                            pos++;
                            // Read first so that wasNull() reports on this column. A NULL flag
                            // prints a message and leaves fMetaTag as it was.
                            rs.getString(1);
                            if (rs.wasNull())
                                System.err.println("Invalid tag category: " + node.getValue());
                            else {
                                if (!rs.getString(1).equals("Y"))
                                    fMetaTag = false;
                            }
                        }
                        if (pos > 1)
                            System.err.println("Dictionary error: invalid metadata flags for loop " + node.getValue());
                        if (pos == 0)
                            System.err.println("Invalid tag: " + node.getValue());
                    }
                }
                else {
                    // Check metadata flags for a single tag
                    fMetaStat.setString(1, node.getValue());
                    rs = fMetaStat.executeQuery();
                    if (rs.next()) {
                        rs.getString(1);
                        if (!rs.wasNull())
                            fMetaTag = rs.getString(1).equals("Y");
                    }
                }
                if (rs != null)
                    rs.close();
            }
            // A skipped tag inserts nothing and leaves fTagId and fLoopTags as they were, and its
            // values are then dropped by data().
            if (!fMetaTag)
                return false;

            // Order after the optional ID: SFID, LOOPID, NAME, LINE, COL, PRECOMMENT.
            int n;
            if (fHasAutoIds)
                n = 1;
            else {
                n = 2;
            }

            // sf id
            fTagStat.setInt(n, fSfId);
            n++;

            // loop id if any
            if (fLoopId >= 0)
                fTagStat.setInt(n, fLoopId);
            else
                fTagStat.setNull(n, Types.INTEGER);
            n++;

            // name
            fTagStat.setString(n, node.getValue());
            n++;

            // line, col
            fTagStat.setInt(n, node.getLineNum());
            n++;
            fTagStat.setInt(n, node.getColNum());
            n++;

            // precomment
            if (node.getPreComment() != null) {
                if (fStar.isHSQLDB())
                    fTagStat.setString(n, node.getPreComment());
                else if (node.getPreComment().length() > fStar.getCommentSize()) {
                    fTagStat.setString(n, node.getPreComment().substring(0, fStar.getCommentSize()));
                }
                else
                    fTagStat.setString(n, node.getPreComment());
            }
            else
                fTagStat.setNull(n, Types.VARCHAR);

            int id = -1;
            if (!fHasAutoIds) {
                // Stardb.TABLES_ENTRY[2] selects the ID source for tag rows.
                id = fStar.nextId(Stardb.TABLES_ENTRY[2]);
                if (id < 0) {
                    System.err.println("tag: cannot generate tag id");
                    return true;
                }
                fTagStat.setInt(1, id);
            }

            // Insert
            fTagStat.executeUpdate();
            if (fOut != null) {
                fCount++;
                fOut.print(fCount);
                fOut.println(" rows inserted");
            }

            // Generated IDs
            if (fHasAutoIds) {
                id = fStar.getIdValue(Stardb.TABLES_ENTRY[2]);
                if (id < 0) {
                    System.err.println("tag: cannot generate tag id");
                    return true;
                }
            }
            // Outside a loop this is the tag the next values attach to. Inside a loop, the ID is
            // appended to fLoopTags in header order.
            fTagId = id;

            // Save the tag id
            if (fLoopId >= 0)
                fLoopTags.add(fTagId);
        } catch (SQLException e) {
            fOK = false;
            if (fErrs != null) {
                fErrs.clear();
                fErrs.add(new Error(true, -1, -1, node.getLineNum(), "DB exception loading tag, check error output"));
            }
            fBuf.setLength(0);
            fBuf.append("DB exception while loading tag ");
            fBuf.append(node.getValue());
            fBuf.append(" at line ");
            fBuf.append(node.getLineNum());
            fBuf.append(", col ");
            fBuf.append(node.getColNum());
            System.err.println(fBuf.toString());
            System.err.println(e.getMessage());
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public boolean data(DataValueNode node) {
        // Dropped because the last tag was not stored. Returning false means this is not counted
        // as a failure.
        if (!fMetaTag)
            return false;

        int tagid = -1;

        // Proper loop ID, row num, tag id
        if (fLoopId >= 0) {
            // Tags [10,11,12] with six values: v1 opens row 0 as tag 10, v2 is tag 11, v3 is tag
            // 12 and wraps the column to 0, then v4 opens row 1 as tag 10.
            if (fLoopCol == 0)
                fLoopRow++;
            tagid = fLoopTags.get(fLoopCol);
            fLoopCol++;
            if (fLoopCol >= fLoopTags.size())
                fLoopCol = 0;
        }
        else
            tagid = fTagId;

        try {
            // Order after the optional ID: TAGID, LOOPID, VAL, DELIMITER, LINE, COL, LOOPROW,
            // PRECOMMENT.
            int n;
            if (fHasAutoIds)
                n = 1;
            else {
                n = 2;
            }

            // tag id
            fValStat.setInt(n, tagid);
            n++;

            // loop id if any
            if (fLoopId >= 0)
                fValStat.setInt(n, fLoopId);
            else
                fValStat.setNull(n, Types.INTEGER);
            n++;

            // Data value
            if (node.getValue().equals("."))
                fValStat.setNull(n, Types.VARCHAR);
            else {
                // An over-long value adds a non-fatal entry and a stderr warning, but is still
                // bound unchanged.
                if (node.getValue().length() > fStar.getValueSize()) {
                    if (fErrs != null)
                        fErrs.add(new Error(false, -1, -1, node.getLineNum(), "Value too long"));
                    System.err.print("Warning in line ");
                    System.err.print(node.getLineNum());
                    System.err.print(": ");
                    System.err.print("value longer than ");
                    System.err.print(fStar.getValueSize());
                    System.err.println(" characters");
                }
                fValStat.setString(n, node.getValue());
            }
            n++;
            // Stores the node's delimiter type code, taken as given from the parser.
            fValStat.setInt(n, node.getDelimType());
            n++;

            // Line, col
            fValStat.setInt(n, node.getLineNum());
            n++;
            fValStat.setInt(n, node.getColNum());
            n++;

            // Row
            if (fLoopId >= 0)
                fValStat.setInt(n, fLoopRow);
            else
                fValStat.setNull(n, Types.INTEGER);
            n++;

            // Precomment
            if (node.getPreComment() != null) {
                if (fStar.isHSQLDB())
                    fValStat.setString(n, node.getPreComment());
                else if (node.getPreComment().length() > fStar.getCommentSize()) {
                    fValStat.setString(n, node.getPreComment().substring(0, fStar.getCommentSize()));
                }
                else
                    fValStat.setString(n, node.getPreComment());
            }
            else
                fValStat.setNull(n, Types.VARCHAR);

            // Value IDs are generated only under the nextId scheme and never read back, because no
            // later row refers to a value.
            if (!fHasAutoIds) {
                int id = fStar.nextId(Stardb.TABLES_ENTRY[3]);
                if (id < 0) {
                    System.err.println("value: cannot generate value id");
                    return true;
                }
                fValStat.setInt(1, id);
            }

            // Insert query
            fValStat.executeUpdate();
            if (fOut != null) {
                fCount++;
                fOut.print(fCount);
                fOut.println(" rows inserted");
            }
        } catch (SQLException e) {
            fOK = false;
            if (fErrs != null) {
                fErrs.clear();
                fErrs.add(new Error(true, -1, -1, node.getLineNum(), "DB exception loading value, check error output"));
            }
            fBuf.setLength(0);
            fBuf.append("DB exception while loading value ");
            fBuf.append(node.getValue());
            fBuf.append(" at line ");
            fBuf.append(node.getLineNum());
            fBuf.append(", col ");
            fBuf.append(node.getColNum());
            System.err.println(fBuf.toString());
            System.err.println(e.getMessage());
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public static void usage() {
        System.out.print("Usage: java EDU.syriria.stardb.LoadMetadata [-c FILE] [-i FILE] ");
        System.out.println("[-o FILE] [-s] [-d] [-h]");
        System.out.print(" -c FILE: config FILE, default: ~/");
        System.out.println("stardb.properties");
        System.out.println(" -i FILE: input FILE, default: stdin");
        System.out.println(" -o FILE: output FILE for SQL statements, use dash for stdout");
        System.out.println(" -s: skip schema creation");
        System.out.println(" -d: do not add dictionary information");
        System.out.println(" -h: print this message and exit");
    }

    /**
     * Returns early after printing usage for -h or any unknown option. The finally block still
     * runs with rc true, so the exit status stays 0.
     */
    public static void main(String[] args) {
        long now = System.currentTimeMillis();
        Stardb star = null;
        ErrorList errs = null;
        boolean rc = true;

        try {
            // "LoadEntry" is the program name Getopt uses in its own messages. c, i and o take
            // arguments; d, h and s do not.
            Getopt g = new Getopt("LoadEntry", args, "dhsc:i:o:");
            int opt;
            String conffile = null, infile = null, outfile = null;
            boolean create_schema = true;
            boolean add_dictionary = true;

             while ((opt = g.getopt()) != -1) {
             switch (opt) {
             case 'c':
                 conffile = g.getOptarg();
                 break;
             case 's':
                 create_schema = false;
                 break;
             case 'i':
                 infile = g.getOptarg();
                 break;
             case 'o':
                 outfile = g.getOptarg();
                 break;
             case 'd':
                 add_dictionary = false;
                 break;
             default:
                 usage();
                 return;
             }
             }

            // Create the DB driver
            if (conffile != null)
                star = new Star_DB(conffile);
            else
                star = new Star_DB();
            // Connected before the loader is built, so the statement that init() takes from star
            // comes from an open connection.
            star.connect(false);
            System.err.println("DB open: " + (System.currentTimeMillis() - now));
            now = System.currentTimeMillis();

            Reader in;
            // Input is decoded as ISO-8859-15 for both stdin and files.
            if (infile == null)
                in = new InputStreamReader(System.in, "ISO-8859-15");
            else
                in = new InputStreamReader(new FileInputStream(infile), "ISO-8859-15");

            errs = new ErrorList(true);
            LoadMetadata ldr = new LoadMetadata(star, errs);

            PrintWriter out = null;
            if (outfile != null) {
                // An output name of "-" sends the SQL echo to stdout.
                if (outfile.equals("-"))
                    out = new PrintWriter(System.out);
                else
                    out = new PrintWriter(new FileOutputStream(outfile));
            }
            ldr.setOut(out);

            rc = ldr.load(in, create_schema);
            // The commit runs only after a successful load, and dictionary information is added
            // only then and only without -d.
            if (rc) {
                star.getConnection().commit();

                System.err.println("Entry loaded: " + (System.currentTimeMillis() - now));
                now = System.currentTimeMillis();

                // add dictionary overrides
                if (add_dictionary) {
                    AddDictionaryInfo.addDictionaryInfo(star);
                    AddDictionaryInfo.checkVersion(star, errs);
                }
            }
            // Printed even when load failed or -d was given, and then timing only the skipped
            // step.
            System.err.println("Added dictionary overrides: " + (System.currentTimeMillis() - now));
            now = System.currentTimeMillis();
        } catch (Exception e) {
            // Any exception, SQL or I/O included, makes the process exit with status 1.
            rc = false;
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // Always disconnects, then prints the collected errors to stdout before the exit
            // status is decided.
            if (star != null) {
                star.disconnect();
            }
            System.err.println("DB closed: " + (System.currentTimeMillis() - now));
            if (errs != null && errs.size() > 0)
                errs.printErrors(System.out);

            if (!rc)
                System.exit(1);
        }
    }
}
