package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.sdbException;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Dictionary;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>Insert ADIT loop tags and free tags marked as 'mandatory' into saveframes where they're
 * missing.</p>
 *
 * <p>Requires all the tags referenced below to be in the dictionary. Columns used:
 * <code>TAGS.SEQ</code>, <code>TAGS.TAGNAME</code>, <code>TAGS.LOOPFLAG</code>,
 * <code>TAGS.ADITDEFAULT</code>, <code>TAGS.MANDATORY</code>, <code>TAGS.SFCAT</code>,
 * <code>TAGS.METADATA</code>, <code>TAGS.ADITAUTO</code></p>
 *
 */
public class InsertMandatoryTags extends EditingFunction
{
    private final static boolean DEBUG = false;

    /** Function number */
    public static final int NUMBER = 105;

    /**
     * Basic constructor assigns references, sets the function number and name, and calls
     * <code>init</code>.
     *
     * @param errs errors container
     * @param conf configuration parameters
     * @param star reference to the database
     */
    public InsertMandatoryTags(ErrorList errs, Config conf, Stardb star)
    {
        super(errs, conf, star);
        fNum = NUMBER;
        fName = className(getClass().getName());
        init(NUMBER);
    }

    /**
     * Insert mandatory tags to every saveframe in the database.
     *
     * @param interactive Parameter not used.
     *
     * @return True on success, false if there was a database error.
     *
     */
    public boolean edit(boolean interactive)
    {
        try
        {
            Statement stmt = fStar.getQueryStatement();
            // Saveframes are handled in ascending ID order, and all of them are handled in this
            // one pass.
            ResultSet rs = stmt.executeQuery("SELECT ID FROM ENTRYSFS ORDER BY ID");
            while(rs.next())
            {
                // An exception from any saveframe ends the whole pass, so later saveframes are
                // left unedited.
                insertTags(rs.getInt(1));
            }

            rs.close();
            stmt.close();
            return true;
        }
        catch(SQLException ex)
        {
            System.err.println(ex);
            ex.printStackTrace();
            if(fErrs != null)
            {
                fErrs.add(new Error(true, NUMBER, -1, -1, "DB exception, check error output"));
            }
        }
        catch(sdbException ex)
        {
            System.err.println(ex);
            ex.printStackTrace();
            if(fErrs != null)
            {
                fErrs.add(new Error(true, NUMBER, -1, -1, "StarDB exception, check error output"));
            }
        }

        // This is reached only after one of the catches above, and the error is already recorded.
        return false;
    }

    /**
     * Insert mandatory tags to a single saveframe.
     *
     * @param sf_ID ID number of the saveframe to modify.
     *
     * @throws SQLException Thrown if there's a JDBC error.
     * @throws sdbException Thrown if there's an error extracting data in its internal format.
     *
     */
    public void insertTags(int sf_ID) throws SQLException, sdbException
    {
        /**
         * Get the tag names and positions of every mandatory ADIT tag in the saveframe's category from
         * the TAGS table. If it doesn't exist in the saveframe, insert it.
         */
        ResultSet loop_seq = null;
        ResultSet mand_seq = null;

        // This statement runs the per-loop queries. Re-executing a Statement closes its open
        // ResultSet, so mand_seq has its own statement below and stays open while these queries
        // run.
        Statement stmt = fStar.getQueryStatement();
        // Selects tags of the saveframe's category that have no ENTRYTAGS row in this saveframe.
        // Only METADATA='Y' tags that are not ADITAUTO='Y' qualify. Column order is 1 SEQ, 2
        // TAGNAME, 3 LOOPFLAG, 4 ADITDEFAULT, 5 MANDATORY, 6 SFCAT, and the getters below rely on
        // it.
        StringBuffer buf = new StringBuffer("SELECT m.SEQ,m.TAGNAME,m.LOOPFLAG,m.ADITDEFAULT,m.MANDATORY,m.SFCAT FROM TAGS m,ENTRYSFS s WHERE s.ID=");
        buf.append(sf_ID);
        buf.append(" AND m.SEQ NOT IN (SELECT SEQ FROM ENTRYTAGS WHERE SFID=");
        buf.append(sf_ID);
        buf.append(" AND SEQ IS NOT NULL) AND m.METADATA='Y' AND m.ADITAUTO<>'Y' AND m.SFCAT=s.CATEGORY");

        Statement mstmt = fStar.getQueryStatement();
        mand_seq = mstmt.executeQuery(buf.toString());

        while(mand_seq.next())
        {
            /**
             * Get the saveframe-specific mandatory status for this tag. If there is no override
             * then use the default status from the TAGS table, which is the first character of the
             * MANDATORY column. 'I' (mutually inclusive) and 'O' (mutually optional or dependency)
             * tags are skipped here.
             */
            char manTag = 0;
            // A zero char back from checkOverride means this saveframe has no override for the
            // tag.
            if((manTag = Dictionary.checkOverride(fStar.getConnection(),
                mand_seq.getString(6), sf_ID, mand_seq.getInt(1))) == 0)
            {
                // MANDATORY must be non-null and non-empty here, or charAt throws.
                manTag = mand_seq.getString(5).charAt(0);
            }

            if(manTag == 'I' || manTag == 'O'){continue;}

            String val = mand_seq.getString(4);
            // wasNull reports on the last column read, so it must follow getString(4) directly. A
            // tag with no default gets "?".
            if(mand_seq.wasNull()){val = "?";}

            /**
             * For a loop tag, insert the whole loop if the saveframe has no loop of that category,
             * otherwise add the tag as a column of the existing loop if the saveframe lacks it.
             */
            if(mand_seq.getString(3).charAt(0) == 'Y')
            {
                // The loop category is the tag name up to and including the first dot. For
                // example, "_Entity_poly_seq.Num" gives "_Entity_poly_seq.". Keeping the dot stops
                // "_Entity." from matching "_Entity_comp_index." tags.
                int idx = mand_seq.getString(2).indexOf('.');
                if(idx < 0)
                {
                    System.err.println("Dictionary error: tag without category "+mand_seq.getString(2));
                    continue;
                }
                String loop = mand_seq.getString(2).substring(0, idx+1);
                buf.setLength(0);
                buf.append("SELECT DISTINCT LOOPID FROM ENTRYTAGS WHERE NAME LIKE '");
                buf.append(loop);
                buf.append("%' AND SFID=");
                buf.append(sf_ID);

                // Any loop ID found means the loop already exists in this saveframe.
                loop_seq = stmt.executeQuery(buf.toString());

                // check if this loop exists
                if(!loop_seq.next())
                {
                    // A negative loop ID means no loop was created, and nothing more is done for
                    // this tag.
                    int loop_id = Entry.insertLoop(fStar, sf_ID, mand_seq.getString(2));
                    if(loop_id >= 0)
                    {
                        /** Check every tag in the loop */
                        String[] loopTagNames = Entry.getLoopTagNames(fStar, loop_id);
                        for(int i=0; i<loopTagNames.length; ++i)
                        {
                            buf.setLength(0);
                            buf.append("SELECT ADITDEFAULT FROM TAGS WHERE TAGNAME='");
                            buf.append(loopTagNames[i]);
                            buf.append('\'');

                            loop_seq = stmt.executeQuery(buf.toString());
                            if(loop_seq.next())
                            {
                                // If TAGS has no row for this name, val keeps whatever was set
                                // before it.
                                val = loop_seq.getString(1);
                                if(loop_seq.wasNull()){val = "?";}
                            }

                            Entry.updateLoopColumn(fStar, sf_ID, loopTagNames[i], val);
                        }
                    }
                }
                else if(Entry.getTagID(fStar, sf_ID, mand_seq.getString(2)) < 0)
                {
                    // If several loops share the category prefix, the tag is added to the first
                    // LOOPID returned.
                    Entry.insertLoopColumn(fStar, sf_ID, loop_seq.getInt(1), mand_seq.getString(2), val);
                }

                // Only the last loop_seq is still open. Earlier ones were closed when stmt
                // re-executed.
                loop_seq.close();
            }
            else
            {
                // A free tag gets a single value, either the dictionary default or "?".
                Entry.insertFreeTagValue(fStar, sf_ID, mand_seq.getString(2), val);
            }

        } // end of while(mand_seq.next())

        stmt.close();
        mand_seq.close();
        mstmt.close();
    }

    public static void main(String[] args)
    {
        ErrorList errs = new ErrorList();

        long init = System.currentTimeMillis();

        Config conf = null;
        if(args.length > 0)
        {
            if(args[0].equals("-h"))
            {
                System.err.println("Usage: java EDU.syriria.validator.functions."+
                "InsertMandatoryTags [config file]");
                return;
            }
            else{conf = new Config(args[0]);}
        }
        else{conf = new Config();}

        Stardb star = new Star_DB(conf.getProperties());

        InsertMandatoryTags ins_man = new InsertMandatoryTags(errs, conf, star);

        star.connect(true);
System.err.println("DB open: "+(System.currentTimeMillis()-init));

        ins_man.edit(false);
System.err.println("Edited: "+(System.currentTimeMillis()-init));

        star.disconnect();

        // Errors go sorted to standard output, while timings go to standard error.
        if(errs.size() > 0)
        {
            errs.sort();
            errs.printErrors(System.out);
        }

        System.err.println("Elapsed: "+(System.currentTimeMillis()-init));
    }
}
