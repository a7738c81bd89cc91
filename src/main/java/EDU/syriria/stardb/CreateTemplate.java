/*
 * Fills the ENTRY tables of a relational STAR database with a one-entry NMR-STAR template built
 * from the dictionary tables SFCATS and TAGS. createTemplate creates the schema and writes the
 * data block row. Then, for each mandatory saveframe category, it inserts a saveframe and that
 * category's mandatory tags. Free tags get a tag row and a value row; loop tags are grouped by the
 * part of the name before '.' into loops, and each tag gets one value row. All methods build SQL
 * in the shared buffer fBuf, stamp rows with the running counter fLine, and commit after each
 * write when auto-commit is off.
 */
package EDU.syriria.stardb;

import EDU.syriria.validator.ErrorList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * For BMRB 'mystar' database, this class will create NMR-STAR template
 * in RDB.
 * The following tables represent a single entry (file), not a DB.
 * Together with dictionary tables, they are
 * representing NMR-STAR as an object tree.
 * <p/>
 * ENTRYINFO -- contains header comments, precomments and similar
 * ENTRYSFS -- saveframes
 * ENTRYLOOPS -- loops of a saveframe
 * ENTRYTAGS -- supposed to contain ALL tags of a particular entry, both free tags and loop tags
 * ENTRYVALS -- similar to ENTRYTAGS, only fully read values
 */
public class CreateTemplate
{

    private final static boolean DEBUG    = false;

    /**
     * Error sink; null when built with the one-argument constructor, so every error path checks it
     * before adding, and every catch also prints the exception to standard error.
     */
    private ErrorList            fErrs    = null;
    /**
     * Supplies the connection, statements, the DB.schema property and the next free ID for each
     * ENTRY table.
     */
    private Stardb               fStar    = null;
    /**
     * Scratch buffer reused for every SQL string. Each method clears it first and runs its
     * statement before calling another method, so the nested calls from addTags and addLoop can
     * overwrite it once the outer query has been executed.
     */
    private StringBuffer         fBuf     = null;

    private int                  fLine    = 1;                            // effective line in a nmr-star file
    /**
     * ID of the most recently created loop; addLoopTag writes it as the LOOPID of each tag and
     * value, so loop tags must be added right after their loop.
     */
    private int                  fLoopId  = 0;
    /**
     * True once a loop has been opened for the current run of loop tags in addTags; a free tag or
     * a new tag category resets it so the next loop tag opens a new loop.
     */
    private boolean              fInLoop  = false;

    /**
     * @throws Exception    if there's no dictionary in the Stardb.
     */
    public CreateTemplate(Stardb star) throws Exception
    {
        fStar = star;
        // The template is derived from the dictionary tables, so construction fails with a plain
        // Exception before any entry row can be written.
        if (!star.hasDictionary())
        {
            throw new Exception("No dictionary");
        }
        fBuf = new StringBuffer();
    }

    /**
     * @throws Exception    if there's no dictionary in the Stardb.
     */
    public CreateTemplate(Stardb star, ErrorList errs) throws Exception
    {
        fStar = star;
        if (!star.hasDictionary())
        {
            throw new Exception("No dictionary");
        }
        // Errors are recorded here as well as printed; the one-argument constructor leaves this
        // null.
        fErrs = errs;
        fBuf = new StringBuffer();
    }
    
    /**
     * Set the starting line number for ENTRYxxx tables.
     */
    public void setStartLine(int line) {
        // Only affects rows written after this call, so call it before createTemplate; rows then
        // take consecutive lines starting at line.
        fLine = line;
    }

    /**
     * Create ENTRYxxx tables and fill them with a template entry.
     */
    public boolean createTemplate()
    {
        //
        // Create tables necessary for template generation
        //
        if (!CreateSchema.createSchema(fStar.getConnection(), fStar.getProperty("DB.schema"), null, fErrs)) {
            // Stops before this class writes any entry row when the schema named by the DB.schema
            // property cannot be created.
            return false;
        }

        int sfid;

        //
        // Block header is hardcoded
        //
        if (!addDataBlock("template"))
        {
            // Without the data block row the entry has no header, so nothing else is added.
            return false;
        }

        //
        // Loop over top-level saveframe categories
        // and create saveframes, along with their
        // free and loop tags
        //

        List<Tag> sfcats = getSFCategories();
        // Null means either no mandatory categories or a read error; both end the run.
        if (sfcats == null)
        {
            return false;
        }

        StringBuffer name = new StringBuffer();
        // Categories are visited in SFCATS ID order. The first failure returns false, and rows
        // already written stay, since each method commits as it goes.
        for (int i = 0; i < sfcats.size(); i++)
        {
            Tag sfcat = sfcats.get(i);
            //
            // template saveframe name is not important,
            // I'm using xxx_one
            //
            name.setLength(0);
            name.append(sfcat.getName());
            // Example: a category named abc yields the saveframe name abc_one, which addTags
            // passes on to tags flagged as saveframe labels.
            name.append("_one");
            // The category's getSeq value becomes the saveframe's SEQ column.
            sfid = addSaveFrame(name.toString(), sfcat.getName(), sfcat.getSeq());
            if (sfid < 0)
            {
                return false;
            }
            if (!addTags(name.toString(), sfcat.getName(), sfid))
            {
                return false;
            }
        }

        sfcats.clear();
        sfcats = null;
        return true;
    }

    /**
     * This method will initialize a new Entry so that a template
     * can be created.
     */
    public boolean addDataBlock(String name)
    {

        //
        // Add data block name
        //
        try
        {
            // The single ENTRYINFO row holds the block name, its line and a fixed header comment
            // describing the placeholder values the rest of this class writes.
            fBuf.setLength(0);
            fBuf.append("INSERT INTO ENTRYINFO (NAME, LINE, PRECOMMENT) VALUES ('");
            fBuf.append(name);
            fBuf.append("', ");
            fBuf.append(fLine);
            fBuf.append(", '# Blank NMR-STAR file.\n");
            fBuf.append("# Contains all mandatory tags  and saveframe categories.\n");
            fBuf.append("# Most values are set to ? (question mark), exceptions are\n");
            fBuf.append("# .Sf_category tags: value is saveframe category name\n");
            fBuf.append("# .Sf_framecode tags: value is saveframe name\n");
            fBuf.append("# .Sf_ID tags: saveframe IDs are unique within BMRB relational database\n");
            fBuf.append("#   Until the entry is loaded into RDB, these tags contain \"fake\" IDs:\n");
            fBuf.append("#   negative numbers\n");
            fBuf.append("# loop row index tags: value is loop row number (1 as all loops\n");
            fBuf.append("#   in the template have only one row)\n#\n')");
            Statement stat = fStar.getStatement();
            stat.executeUpdate(fBuf.toString());
            // Commits only when auto-commit is off, so each row persists regardless of later
            // failures.
            if (!stat.getConnection().getAutoCommit())
            {
                stat.getConnection().commit();
            }
            stat.close();
            // Advanced only after a successful insert; on failure the line counter is left
            // unchanged.
            fLine++;
        }
        catch (SQLException e)
        {
            if (fErrs != null)
            {
                fErrs.add(new EDU.syriria.validator.Error(true, -1, -1, -1, "Cannot create data block, check error output"));
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private List<Tag> getSFCategories()
    {

        try
        {
            Statement query = fStar.getQueryStatement();
            // Only mandatory categories, in ID order, which fixes the saveframe order of the
            // template.
            ResultSet rs = query.executeQuery("SELECT ID, SFCAT FROM SFCATS WHERE MANDATORY = 'M' ORDER BY ID");
            List<Tag> rc = new ArrayList<>();
            while (rs.next())
            {
                // Each category becomes a Tag built from its ID and name; createTemplate reads
                // them back through getSeq and getName.
                Tag t = new Tag(-1, rs.getInt(1), rs.getString(2));
                rc.add(t);
            }
            rs.close();
            query.close();
            // An empty list is turned into null, so the caller treats having no mandatory
            // categories like a read error.
            if (rc.size() < 1)
            {
                rc = null;
            }
            return rc;
        }
        catch (SQLException e)
        {
            if (fErrs != null)
            {
                fErrs.add(new EDU.syriria.validator.Error(true, -1, -1, -1, "Cannot read list of saveframe categories, check error output"));
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Add a saveframe to the template.
     * @return saveframe ID, or -1 on error
     */
    public int addSaveFrame(String name, String category, int seq)
    {

        int id;
        try
        {
            // nextId supplies the key. A negative result is clamped to 0, so the returned ID is
            // never negative and -1 only signals an SQL failure.
            id = fStar.nextId("ENTRYSFS");
            if (id < 0)
            {
                id = 0;
            }
            fBuf.setLength(0);
            // The row is stamped with the current fLine, which is advanced only after the insert
            // succeeds.
            fBuf.append("INSERT INTO ENTRYSFS (ID, SEQ, CATEGORY, NAME, LINE) VALUES (");
            fBuf.append(id);
            fBuf.append(',');
            fBuf.append(seq);
            fBuf.append(",'");
            fBuf.append(category);
            fBuf.append("','");
            fBuf.append(name);
            fBuf.append("',");
            fBuf.append(fLine);
            fBuf.append(')');
            Statement stat = fStar.getStatement();
            stat.executeUpdate(fBuf.toString());
            if (!stat.getConnection().getAutoCommit())
            {
                stat.getConnection().commit();
            }
            stat.close();
            fLine++;
        }
        catch (SQLException e)
        {
            if (fErrs != null)
            {
                fErrs.add(new EDU.syriria.validator.Error(true, -1, -1, -1, "Cannot add saveframe, check error output"));
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return -1;
        }

        return id;
    }

    /**
     * Add the mandatory free tags and loops of a saveframe category
     * to the given saveframe.
     */
    public boolean addTags(String name, String category, int id)
    {

        ResultSet rs;
        Statement query;
        boolean rc = true;
        String newcat = null;
        String oldcat = null;
        try
        {
            //
            // Add tags for this saveframe
            //
            fBuf.setLength(0);
            // Mandatory codes M, V, C and R are all selected, in SEQ order, so free tags and loop
            // tag categories appear in dictionary order.
            fBuf.append("SELECT SEQ,LOOPFLAG,TAGNAME FROM TAGS WHERE SFCAT='");
            fBuf.append(category);
            fBuf.append("' AND (MANDATORY='M' OR MANDATORY='V' OR MANDATORY='C' ");
            fBuf.append("OR MANDATORY='R') ORDER BY SEQ");
            query = fStar.getQueryStatement();
            rs = query.executeQuery(fBuf.toString());
            while (rs.next())
            {
                // LOOPFLAG N marks a free tag; any other value is treated as a loop tag.
                if (rs.getString(2).equals("N"))
                {
                    fInLoop = false;
                    oldcat = null;
                    // A free tag ends any open loop run, so loop tags of the same category that
                    // appear after it open a second loop.
                    rc = addFreeTag(rs.getInt(1), name, category, id);
                }
                else
                {
                    {
                        // The tag category is the text before the first '.' of the tag name, so
                        // loop tag names are expected to contain a dot. Example: A.x, A.y, B.z in
                        // SEQ order open a loop for A at A.x, skip A.y, then open a loop for B.
                        int pos = rs.getString(3).indexOf('.');
                        newcat = rs.getString(3).substring(0, pos);
                        if (!newcat.equals(oldcat))
                        {
                            fInLoop = false;
                            oldcat = newcat;
                        }
                    }
                    if (!fInLoop)
                    {
                        // addLoop adds every loop tag of the category itself, which is why later
                        // rows of the same category are skipped while fInLoop stays true.
                        addLoop(id, name, category, newcat);
                        fInLoop = true;
                    }
                }
            }
        }
        catch (SQLException e)
        {
            if (fErrs != null)
            {
                fErrs.add(new EDU.syriria.validator.Error(true, -1, -1, -1, "Cannot add saveframe, check error output"));
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;
        }

        return rc;
    }

    /**
     * Add a free tag and its value to the given saveframe.
     */
    public boolean addFreeTag(int seq, String sfname, String sfcat, int sfid)
    {

        int tagid;
        ResultSet rs;
        Statement query, stat;

        try
        {
            fBuf.setLength(0);
            // The tag is looked up again by SEQ alone, to read its name and the three flags that
            // choose its value.
            fBuf.append("SELECT TAGNAME, SFIDFLAG, SFLABELFLAG, SFCATFLAG FROM TAGS WHERE SEQ = ");
            fBuf.append(seq);
            query = fStar.getQueryStatement();
            rs = query.executeQuery(fBuf.toString());
            if (!rs.next())
            {
                // No dictionary row for this SEQ: nothing is inserted and fLine is unchanged.
                return false;
            }
            // The tag row leaves LOOPID out, unlike the one written by addLoopTag.
            tagid = fStar.nextId("ENTRYTAGS");
            fBuf.setLength(0);
            fBuf.append("INSERT INTO ENTRYTAGS (ID, SFID, SEQ, NAME, LINE) VALUES (");
            fBuf.append(tagid);
            fBuf.append(',');
            fBuf.append(sfid);
            fBuf.append(',');
            fBuf.append(seq);
            fBuf.append(",'");
            fBuf.append(rs.getString(1));
            fBuf.append("',");
            fBuf.append(fLine);
            fBuf.append(')');
            stat = fStar.getStatement();
            stat.executeUpdate(fBuf.toString());

            //
            // Add tag value
            //
            int valid = fStar.nextId("ENTRYVALS");
            fBuf.setLength(0);
            fBuf.append("INSERT INTO ENTRYVALS (ID, TAGID, SEQ, VAL, DELIMITER, LINE) VALUES (");
            fBuf.append(valid);
            fBuf.append(',');
            fBuf.append(tagid);
            fBuf.append(',');
            fBuf.append(seq);
            fBuf.append(",'");
            // Flags are checked in order, so the saveframe ID wins over label and category. With
            // sfid 5 the value is -5, a fake negative ID; with no flag set it is ?. An sfid
            // clamped to 0 gives -0.
            if (rs.getString(2).equals("Y"))
            {
                fBuf.append('-');
                fBuf.append(sfid);
            }
            else if (rs.getString(3).equals("Y"))
            {
                fBuf.append(sfname);
            }
            else if (rs.getString(4).equals("Y"))
            {
                fBuf.append(sfcat);
            }
            else
            {
                fBuf.append('?');
            }
            // Every column of rs has been read by now, so the dictionary result can be closed
            // before the value insert runs.
            rs.close();
            query.close();
            fBuf.append("',");
            // The delimiter code 13 is written unchanged for every template value.
            fBuf.append(13);
            fBuf.append(',');
            fBuf.append(fLine);
            fBuf.append(')');
            // Tag and value share one line number and one commit; fLine advances once for the
            // pair.
            stat.executeUpdate(fBuf.toString());
            if (!stat.getConnection().getAutoCommit())
            {
                stat.getConnection().commit();
            }
            stat.close();
            fLine++;
        }
        catch (SQLException e)
        {
            if (fErrs != null)
            {
                fErrs.add(new EDU.syriria.validator.Error(true, -1, -1, -1, "Cannot add free tag, check error output"));
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Create an empty loop in the given saveframe.
     */
    public boolean addLoop(int sfid)
    {

        try
        {
            // Sets the current loop, so addLoopTag calls made after this attach their tags to it.
            fLoopId = fStar.nextId("ENTRYLOOPS");
            fBuf.setLength(0);
            fBuf.append("INSERT INTO ENTRYLOOPS (ID, SFID, LINE) VALUES (");
            fBuf.append(fLoopId);
            fBuf.append(',');
            fBuf.append(sfid);
            fBuf.append(',');
            fBuf.append(fLine);
            fBuf.append(')');

            Statement stat = fStar.getStatement();
            stat.executeUpdate(fBuf.toString());
            if (!stat.getConnection().getAutoCommit())
            {
                stat.getConnection().commit();
            }
            stat.close();
            fLine++;
        }
        catch (SQLException e)
        {
            if (fErrs != null)
            {
                fErrs.add(new EDU.syriria.validator.Error(true, -1, -1, -1, "Cannot add loop, check error output"));
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Create a loop and add to it the loop tags of the given
     * tag category.
     */
    public boolean addLoop(int sfid, String sfname, String sfcat, String tagcat)
    {

        try
        {
            ResultSet rs;
            Statement query, stat;
            //
            // Create loop object
            //
            fLoopId = fStar.nextId("ENTRYLOOPS");
            fBuf.setLength(0);
            fBuf.append("INSERT INTO ENTRYLOOPS (ID, SFID, LINE) VALUES (");
            fBuf.append(fLoopId);
            fBuf.append(',');
            fBuf.append(sfid);
            fBuf.append(',');
            fBuf.append(fLine);
            fBuf.append(')');
            // The loop row is committed and takes its line before any of its tags, so a loop's
            // line precedes its tags' lines.
            stat = fStar.getStatement();
            stat.executeUpdate(fBuf.toString());
            if (!stat.getConnection().getAutoCommit())
            {
                stat.getConnection().commit();
            }
            stat.close();
            fLine++;

            //
            // Add loop tags
            //
            fBuf.setLength(0);
            // Unlike the query in addTags, this one has no MANDATORY filter, so the loop receives
            // every loop tag of tagcat in SEQ order.
            fBuf.append("SELECT SEQ FROM TAGS WHERE SFCAT='");
            fBuf.append(sfcat);
            fBuf.append("' AND TAGNAME LIKE '");
            fBuf.append(tagcat);
            // LIKE matches every loop tag of this saveframe category whose name starts with
            // tagcat and a '.', so a category whose name merely starts with tagcat is left out.
            fBuf.append(".%' AND LOOPFLAG='Y' ORDER BY SEQ");
            query = fStar.getQueryStatement();
            rs = query.executeQuery(fBuf.toString());
            while (rs.next())
            {
                // Each loop tag goes into the loop just created through fLoopId; the remaining
                // tags are still added when one of them fails.
                addLoopTag(rs.getInt(1), sfname, sfcat, sfid, fLoopId);
            }
            rs.close();
            query.close();
        }
        catch (SQLException e)
        {
            if (fErrs != null)
            {
                fErrs.add(new EDU.syriria.validator.Error(true, -1, -1, -1, "Cannot add loop, check error output"));
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Add a loop tag and its single-row value to the current loop.
     */
    public boolean addLoopTag(int seq, String sfname, String sfcat, int sfid, int loopid)
    {

        int tagid;
        ResultSet rs;
        Statement query, stat;

        try
        {
            fBuf.setLength(0);
            // Only the tag name and ROWIDXFLAG are needed for a loop tag.
            fBuf.append("SELECT TAGNAME, ROWIDXFLAG FROM TAGS WHERE SEQ = ");
            fBuf.append(seq);
            query = fStar.getQueryStatement();
            rs = query.executeQuery(fBuf.toString());
            if (!rs.next())
            {
                return false;
            }
            tagid = fStar.nextId("ENTRYTAGS");
            fBuf.setLength(0);
            fBuf.append("INSERT INTO ENTRYTAGS (ID, SFID, LOOPID, SEQ, NAME, LINE) VALUES (");
            fBuf.append(tagid);
            fBuf.append(',');
            fBuf.append(sfid);
            fBuf.append(',');
            // LOOPID comes from fLoopId, the loop created most recently by addLoop.
            fBuf.append(fLoopId);
            fBuf.append(',');
            fBuf.append(seq);
            fBuf.append(",'");
            fBuf.append(rs.getString(1));
            fBuf.append("',");
            fBuf.append(fLine);
            fBuf.append(')');
            stat = fStar.getStatement();
            stat.executeUpdate(fBuf.toString());

            //
            // Add tag value, only 1 row
            //
            int valid = fStar.nextId("ENTRYVALS");
            fBuf.setLength(0);
            fBuf.append("INSERT INTO ENTRYVALS (ID, TAGID, LOOPID, SEQ, VAL, DELIMITER, LINE, LOOPROW) VALUES (");
            fBuf.append(valid);
            fBuf.append(',');
            fBuf.append(tagid);
            fBuf.append(',');
            fBuf.append(fLoopId);
            fBuf.append(',');
            fBuf.append(seq);
            fBuf.append(",'");
            // A row index tag gets 1 because the template loop has a single row; every other loop
            // tag gets ?.
            if (rs.getString(2).equals("Y"))
            {
                fBuf.append("1");
            }
            else
            {
                fBuf.append('?');
            }
            rs.close();
            query.close();
            fBuf.append("',");
            fBuf.append(13);
            fBuf.append(',');
            fBuf.append(fLine);
            // The trailing 0 fills LOOPROW, so the single template row is numbered 0 there while
            // row index tags hold 1.
            fBuf.append(",0");
            fBuf.append(")");
            stat.executeUpdate(fBuf.toString());
            if (!stat.getConnection().getAutoCommit())
            {
                stat.getConnection().commit();
            }
            stat.close();
            // As with free tags, the tag and its value share one line.
            fLine++;
        }
        catch (SQLException e)
        {
            if (fErrs != null)
            {
                fErrs.add(new EDU.syriria.validator.Error(true, -1, -1, -1, "Cannot add loop tag, check error output"));
            }
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void main(String args[])
    {

        // Times the whole run in milliseconds; the result is printed after disconnecting.
        long now = System.currentTimeMillis();
        Stardb star;
        if (args.length > 0)
        {
            // An optional first argument is passed to the Star_DB constructor; with none, the
            // no-argument constructor is used.
            star = new Star_DB(args[0]);
        }
        else
        {
            star = new Star_DB();
        }
        star.connect(false);

        try
        {
            // The constructor throws when the database has no dictionary; that is caught below and
            // printed like any other failure.
            CreateTemplate ct = new CreateTemplate(star);
            if (!ct.createTemplate())
            {
                System.err.println("Error creating template");
            }
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // Disconnects whether template creation succeeded, failed or threw.
            star.disconnect();
        }
        System.out.println("Elapsed: " + (System.currentTimeMillis() - now));
    }
}
