package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.Tag;
import EDU.syriria.stardb.sdbException;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>Tags used here: <code>_Entity.*</code>, <code>_Entity_comp_index.*</code>,
 * <code>_Entity_poly_seq.*</code>.</p>
 *
 */
public class InsertResidueLoop extends EditingFunction
{
    private final static boolean DEBUG = false;

    public static final String ENTITY_SFCAT = "entity";
    public static final String TAG_EID = "_Entity.ID";
    public static final String TAG_SEQ = "_Entity.Polymer_seq_one_letter_code";
    public static final String TAG_SEQCAN = "_Entity.Polymer_seq_one_letter_code_can";
    public static final String TAG_SFID = "_Entity_poly_seq.Sf_ID";
    public static final String TAG_ENTRYID = "_Entity_poly_seq.Entry_ID";
    public static final String TAG_ENTITYID = "_Entity_poly_seq.Entity_ID";
    public static final String TAG_IDX = "_Entity_poly_seq.Num";
    public static final String TAG_IDX1 = "_Entity_poly_seq.Comp_index_ID";
    public static final String TAG_LABEL = "_Entity_poly_seq.Mon_ID";
    public static final String TAG_SFID2 = "_Entity_comp_index.Sf_ID";
    public static final String TAG_ENTRYID2 = "_Entity_comp_index.Entry_ID";
    public static final String TAG_ENTITYID2 = "_Entity_comp_index.Entity_ID";
    public static final String TAG_IDX2 = "_Entity_comp_index.ID";
    public static final String TAG_LABEL2 = "_Entity_comp_index.Comp_ID";

    /** Function number */
    public static final int NUMBER = 95;

    /**
     * One buffer is shared by all methods. Each resets it before building a query, and a query
     * string is taken with toString() before any call that reuses the buffer.
     */
    private StringBuilder fBuf = null;

    /**
     * Basic constructor assigns references, sets the function number and name, and calls
     * <code>init</code>.
     *
     * @param errs errors container
     * @param conf configuration parameters
     * @param star reference to the database
     */
    public InsertResidueLoop(ErrorList errs, Config conf, Stardb star)
    {
        super(errs, conf, star);
        fNum = NUMBER;
        fName = className(getClass().getName());
        init(NUMBER);
        fBuf = new StringBuilder();
    }

    /**
     * Insert a <i>comp_index</i> loop and a related <i>poly_seq</i> loop to every entity saveframe.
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
            fBuf.setLength(0);
            fBuf.append("SELECT ID,LINE FROM ENTRYSFS WHERE CATEGORY='");
            fBuf.append(ENTITY_SFCAT);
            fBuf.append("' ORDER BY ID");

            Statement stmt = fStar.getQueryStatement();
            ResultSet rs = stmt.executeQuery(fBuf.toString());
            while(rs.next())
            {
                // A false return only skips that saveframe, and the loop goes on to the next one.
                updateSaveframe(rs.getInt(1), rs.getInt(2));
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
                fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "DB exception, check error output"));
            }
        }
        catch(sdbException ex)
        {
            System.err.println(ex);
            ex.printStackTrace();
            if(fErrs != null)
            {
                fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "STARdb exception, check error output"));
            }
        }

        return false;
    }

    /**
     * Modify a single saveframe: insert a <i>comp_index</i> loop built from the residue sequence and
     * replace the <i>poly_seq</i> loops with one copied from it.
     *
     * @param sf_id STAR tree ID number of the saveframe to modify.
     * @param sf_line Line number of the saveframe.
     *
     * @return True if a residue sequence was found and the loops were processed.
     *
     * @throws SQLException thrown if there's a JDBC error.
     * @throws sdbException thrown if there's an error extracting data in its internal format.
     *
     */
    public boolean updateSaveframe(int sf_id, int sf_line) throws SQLException, sdbException
    {
        // getTagID returns a negative value when the tag is absent. Either sequence tag is enough
        // to proceed.
        int seq_id = Entry.getTagID(fStar, sf_id, TAG_SEQCAN), entity_id, idx;
        int orig_id = Entry.getTagID(fStar, sf_id, TAG_SEQ);

        if(seq_id < 0 && orig_id < 0)
        {
            fErrs.add(new Error(Severity.WARN, NUMBER, 1, sf_line, "No residue sequence"));
            return false;
        }

        // Get entity's ID number
        fBuf.setLength(0);
        fBuf.append("SELECT v.VAL,v.LINE FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME='");
        fBuf.append(TAG_EID);
        fBuf.append("' AND t.SFID=");
        fBuf.append(sf_id);

        entity_id = -1;
        Statement stmt = fStar.getQueryStatement();
        ResultSet rs = stmt.executeQuery(fBuf.toString());
        if(rs.next())
        {
            try
            {
                // A non-numeric entity ID is reported at the value's own line. The saveframe is
                // then skipped.
                entity_id = Integer.parseInt(rs.getString(1));
            }
            catch(NumberFormatException ex)
            {
                if(fErrs != null)
                {
                    fErrs.add(new Error(Severity.ERR, NUMBER, 3, rs.getInt(2), "No residue type"));
                }
                rs.close();stmt.close();
                return false;
            }

            if(rs.wasNull()){entity_id = -1;}
        }
        // No row, or a negative ID, means no usable entity ID.
        if(entity_id < 0)
        {
            rs.close();stmt.close();
            fErrs.add(new Error(Severity.WARN, NUMBER, 2, sf_line, "No entity ID"));
            return false;
        }

        /**
         * Try to get the original sequence, then the canonical sequence if that wasn't present.
         */
        String seq = null;
        // The original sequence is preferred. The canonical one is read only when the original is
        // absent or holds a STAR null ("?" or ".").
        if(orig_id >= 0)
        {
            fBuf.setLength(0);
            fBuf.append("SELECT VAL FROM ENTRYVALS WHERE TAGID=");
            fBuf.append(orig_id);

            rs = stmt.executeQuery(fBuf.toString());
            if(rs.next())
            {
                seq = rs.getString(1);
                if(rs.wasNull()){seq = null;}
            }
        }
        if(seq != null && (seq.equals("?") || seq.equals("."))){seq = null;}
        if(seq == null)
        {
            fBuf.setLength(0);
            fBuf.append("SELECT VAL FROM ENTRYVALS WHERE TAGID=");
            fBuf.append(seq_id);

            rs = stmt.executeQuery(fBuf.toString());
            if(rs.next())
            {
                seq = rs.getString(1);
                if(rs.wasNull()){seq = null;}
            }
        }
        // Closing the statement also covers the first result set, which was replaced without being
        // closed.
        rs.close(); stmt.close();

        // An empty or blank string counts as no sequence, as the STAR nulls do.
        if(seq == null || seq.equals("?") || seq.equals(".") || seq.trim().equals("")){seq = null;}
        if(seq == null)
        {
            fErrs.add(new Error(Severity.WARN, NUMBER, 1, sf_line, "No residue sequence"));
            return false;
        }

        /**
         * It could be that this is a FASTA sequence: drop its header line. Then remove
         * whitespace and replace every residue in parentheses with an X.
         */
        seq = seq.trim();
        // Only the text after the first newline is kept. A value starting with '>' that has no
        // newline is rejected with code 4.
        if(seq.charAt(0) == '>')
        {
            idx = seq.indexOf("\n");
            if(idx >= 0){seq = seq.substring(idx + 1);}
            else
            {
                fErrs.add(new Error(Severity.WARN, NUMBER, 4, sf_line,
                    "Invalid residue sequence"));
                return false;
            }
        }

        // Whitespace is removed before the scan, so residues split across lines join up. For
        // example, "ac (MSE) g" becomes "AC(MSE)G" and then "ACXG".
        seq = seq.replaceAll("\\s+", "");
        seq = seq.toUpperCase();
        StringBuffer buf = new StringBuffer();
        boolean comp_id = false;
        for(int i=0; i<seq.length(); ++i)
        {
            // The '(' test comes before the flag check, so '(' itself is never appended. An
            // unclosed '(' drops the rest of the sequence.
            if(seq.substring(i, i+1).equals("(")){comp_id = true;}
            if(comp_id)
            {
                if(seq.substring(i, i+1).equals(")"))
                {
                    comp_id = false;
                    buf.append("X");
                }
            }
            else
            {
                buf.append(seq.substring(i, i+1));
            }
        }

        // The comp_index loop must come first because the poly_seq loop is copied from it. If
        // comp_index already exists, poly_seq is still rebuilt from the existing loop.
        insertCompIndexLoop(sf_id, sf_line, buf.toString());
        insertPolySeqLoop(sf_id, sf_line);

        return true;
    }

    /**
     * Insert a <i>comp_index</i> loop with one row per residue of the sequence.
     *
     * @param sf_id ID number of the saveframe.
     * @param sf_line Line number of the saveframe.
     * @param seq Residue sequence.
     *
     * @return True when it's able to finish the insert, false if the loop already exists.
     *
     * @throws SQLException thrown if there's a JDBC error.
     * @throws sdbException thrown if there's an error extracting data in its internal format.
     *
     */
    public boolean insertCompIndexLoop(int sf_id, int sf_line, String seq) throws SQLException, sdbException
    {
        // The assumption here is that if the tag exists, everything's set.
        // This is a quick check for that.
        int tag_id = Entry.getTagID(fStar, sf_id, TAG_LABEL2);
        // Presence of the Comp_ID tag alone is taken to mean the loop is complete. Nothing is
        // inserted then.
        if(tag_id >= 0)
        {
            fErrs.add(new Error(Severity.WARN, NUMBER, 5, sf_line, "Residue loop (comp_index) already exists"));
            return false;
        }

        int loop_id = Entry.insertLoopTags(fStar, sf_id, TAG_LABEL2);

        int offset = 0;
        Tag[] loop_tags = Entry.getLoopTags(fStar, loop_id);
        // Parameter order is VAL, LOOPROW, TAGID. The poly_seq statement below uses a different
        // order.
        PreparedStatement update = fStar.getPreparedStatement("UPDATE ENTRYVALS SET VAL=? WHERE LOOPROW=? AND TAGID=?");

        boolean comp_id = false; // flag to specify that we're in the middle of parsing a comp id
        int i = 0;
        for(offset=0; offset<seq.length(); ++offset)
        {
            // Loop rows are numbered from 1, so offset 0 is row 1.
            Entry.insertLoopRow(fStar, loop_id, offset+1);

            for(i=0; i<loop_tags.length; ++i)
            {
                if(loop_tags[i].getName().equals(TAG_IDX2))
                {
                    // The ID column holds the 1-based position. For example, the third residue
                    // gets "3".
                    update.setString(1, Integer.toString(offset+1));
                    update.setInt(2, offset+1);
                    update.setInt(3, loop_tags[i].getId());
                    update.executeUpdate();
                }
                else if(loop_tags[i].getName().equals(TAG_LABEL2))
                {
                    String comp_val = null;
                    if(offset == seq.length()){comp_val = seq.substring(offset);}
                    else{comp_val = seq.substring(offset, offset+1);}

                    // characters inside parentheses are not written
                    if(comp_val.equals("(") && comp_id == false){comp_id = true;}
                    if(comp_val.equals(")") && comp_id == true){comp_id = false;}

                    if(comp_id == false)
                    {
                        update.setString(1, comp_val);
                        update.setInt(2, offset+1);
                        update.setInt(3, loop_tags[i].getId());
                        update.executeUpdate();
                    }
                }
            }
        }

        // commit changes to the database unless auto commit is on
        if(!update.getConnection().getAutoCommit())
        {
            update.getConnection().commit();
        }
        update.close();

        return true;
    }

    /**
     * Replace the <i>poly_seq</i> loops with one copied from the <i>comp_index</i> loop: the
     * comp_index ID goes to the <code>Num</code> and <code>Comp_index_ID</code> columns and the
     * component ID to the <code>Mon_ID</code> column.
     *
     * @param sf_id ID number of the saveframe.
     * @param sf_line Line number of the saveframe.
     *
     * @return True when it's able to finish the insert, false if there is no comp_index loop.
     *
     * @throws SQLException thrown if there's a JDBC error.
     * @throws sdbException thrown if there's an error extracting data in its internal format.
     *
     */
    public boolean insertPolySeqLoop(int sf_id, int sf_line) throws SQLException, sdbException
    {
        /** Delete all poly_seq loops */
        int[] loop_ids = Entry.getLoopIDs(fStar, sf_id, TAG_LABEL);
        // A null result means the saveframe has no poly_seq loop to delete.
        if(loop_ids != null)
        {
            Statement stmt = fStar.getStatement();
            for(int i=0; i<loop_ids.length; ++i)
            {
                fBuf.setLength(0);
                // The loop's tags are deleted before the loop record itself.
                fBuf.append("DELETE FROM ENTRYTAGS WHERE LOOPID=");
                fBuf.append(loop_ids[i]);
                stmt.executeUpdate(fBuf.toString());
                fBuf.setLength(0);
                fBuf.append("DELETE FROM ENTRYLOOPS WHERE ID=");
                fBuf.append(loop_ids[i]);
                stmt.executeUpdate(fBuf.toString());
            }

            // commit changes to the database unless auto commit is on
            if(!stmt.getConnection().getAutoCommit())
            {
                stmt.getConnection().commit();
            }

            stmt.close();
        }

        /** Check if comp_index is present, if not then there is nothing to copy */
        int comp_idx = Entry.getTagID(fStar, sf_id, TAG_IDX2),
        comp_id = Entry.getTagID(fStar, sf_id, TAG_LABEL2);
        // Existing poly_seq loops have already been deleted by this point, even when false is
        // returned here.
        if(comp_idx < 0 || comp_id < 0)
        {
            fErrs.add(new Error(Severity.WARN, NUMBER, 5, sf_line, "No valid Comp_index loop"));
            return false;
        }

        int loop_id, num_id, cmp_idx_id, comp_label_id;
        loop_id = Entry.insertLoopTags(fStar, sf_id, TAG_LABEL);
        num_id = Entry.getTagID(fStar, sf_id, TAG_IDX);
        cmp_idx_id = Entry.getTagID(fStar, sf_id, TAG_IDX1);
        comp_label_id = Entry.getTagID(fStar, sf_id, TAG_LABEL);

        /** Copy the comp_index loop data row by row to the poly_seq loop */
        PreparedStatement update = fStar.getPreparedStatement("UPDATE ENTRYVALS SET VAL=? WHERE TAGID=? AND LOOPROW=?");
        fBuf.setLength(0);
        // A self-join pairs each ID value with the Comp_ID value in the same loop row, ordered by
        // row.
        fBuf.append("SELECT v1.VAL,v2.VAL FROM ENTRYVALS v1 JOIN ENTRYTAGS t1 ON t1.ID=v1.TAGID JOIN ENTRYVALS v2 ON v2.LOOPROW=v1.LOOPROW AND v2.LOOPID=v1.LOOPID JOIN ENTRYTAGS t2 ON t2.ID=v2.TAGID WHERE t1.SFID=");
        fBuf.append(sf_id);
        fBuf.append(" AND t2.SFID=");
        fBuf.append(sf_id);
        fBuf.append(" AND t1.NAME='");
        fBuf.append(TAG_IDX2);
        fBuf.append("' AND t2.NAME='");
        fBuf.append(TAG_LABEL2);
        fBuf.append("' ORDER BY v1.LOOPROW");

        Statement stmt = fStar.getQueryStatement();
        ResultSet rs = stmt.executeQuery(fBuf.toString());

        // Target rows are renumbered 1..n in the order read. For example, a comp_index row with ID
        // "3" and Comp_ID "G" becomes a poly_seq row whose Num and Comp_index_ID are "3" and whose
        // Mon_ID is "G".
        int row = 0;
        while(rs.next())
        {
            Entry.insertLoopRow(fStar, loop_id, row+1);

            update.setString(1, rs.getString(1));
            update.setInt(2, num_id);
            update.setInt(3, row+1);
            update.executeUpdate();

            update.setString(1, rs.getString(1));
            update.setInt(2, cmp_idx_id);
            update.setInt(3, row+1);
            update.executeUpdate();

            update.setString(1, rs.getString(2));
            update.setInt(2, comp_label_id);
            update.setInt(3, row+1);
            update.executeUpdate();

            ++row;
        }

        rs.close();
        stmt.close();

        // commit changes to the database unless auto commit is on
        if(!update.getConnection().getAutoCommit())
        {
            update.getConnection().commit();
        }
        update.close();

        return true;
    }

    /**
     * Insert a <i>poly_seq</i> or <i>comp_index</i> loop with one row per character of the sequence.
     */
    public void insertLoop(int sf_id, String seq, boolean poly_seq) throws SQLException, sdbException
    {
        // Every character becomes a row, parentheses included. Labels are upper-cased one at a
        // time.
        int loop_id = Entry.insertLoopTags(fStar, sf_id, (poly_seq?TAG_LABEL:TAG_LABEL2));
        Tag[] loop_tags = Entry.getLoopTags(fStar, loop_id);

        fBuf.setLength(0);
        fBuf.append("UPDATE ENTRYVALS SET VAL=? WHERE LOOPROW=? AND TAGID=?");
        PreparedStatement update = fStar.getPreparedStatement(fBuf.toString());

        int i = 0;
        for(int offset=0; offset<seq.length(); ++offset)
        {
            Entry.insertLoopRow(fStar, loop_id, offset+1);

            for(i=0; i<loop_tags.length; ++i)
            {
                // The Num or ID column holds the 1-based position.
                if(loop_tags[i].getName().equals(poly_seq?TAG_IDX:TAG_IDX2))
                {
                    update.setString(1, Integer.toString(offset+1));
                    update.setInt(2, offset+1);
                    update.setInt(3, loop_tags[i].getId());
                    update.executeUpdate();
                }
                else if(loop_tags[i].getName().equals(TAG_IDX1))
                {
                    // Comp_index_ID holds the same position as Num.
                    update.setString(1, Integer.toString(offset+1));
                    update.setInt(2, offset+1);
                    update.setInt(3, loop_tags[i].getId());
                    update.executeUpdate();
                }
                else if(loop_tags[i].getName().equals(poly_seq?TAG_LABEL:TAG_LABEL2))
                {
                    if(offset == seq.length())
                    {
                        update.setString(1, seq.substring(offset).toUpperCase());
                    }
                    else
                    {
                        update.setString(1, seq.substring(offset, offset+1).toUpperCase());
                    }
                    update.setInt(2, offset+1);
                    update.setInt(3, loop_tags[i].getId());
                    update.executeUpdate();
                }
            }
        }

        update.getConnection().commit();
        update.close();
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
                System.err.print("Usage: java ");
                System.err.print(InsertResidueLoop.class.getName());
                System.err.println(" [config file]");
                return;
            }
            else{conf = new Config(args[0]);}
        }
        else{conf = new Config();}

        Stardb star = new Star_DB(conf.getProperties());

        InsertResidueLoop rs_loops = new InsertResidueLoop(errs, conf, star);

        star.connect(true);
System.err.printf("DB open: %d ms\n", System.currentTimeMillis()-init);

        boolean success = rs_loops.edit(false);
System.err.printf("Edited: %d ms\n", System.currentTimeMillis()-init);

        star.disconnect();

        if(errs.size() > 0)
        {
            errs.sort();
            errs.printErrors(System.out);
        }

        System.err.printf("Elapsed: %d ms\n", System.currentTimeMillis()-init);

        // A failed edit gives exit status 1 once errors and timings are printed.
        if(!success){System.exit(1);}
    }
}
