/*
 * Builds a staging table for one loop, with one column per tag named by the tag's id, and then
 * writes the loop out as text. A caller sets the loop id (and optionally the table name, verbosity
 * and SFID flag), calls load(), then print(). load() resolves the tag list from ENTRYTAGS and the
 * TAGS dictionary, drops and recreates the staging table, and fills it from ENTRYVALS. print() may
 * first write row indexes into the table, then emits the loop header, tag names, padded value rows
 * and stored comments. Most SQL is built in one shared StringBuffer, so each builder clears it
 * first and its content is stale after any other method runs.
 */
package EDU.syriria.stardb;

import EDU.syriria.nmrstar.utils.QuoteString;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the values of one loop into a temporary table, one column per tag,
 * and prints the loop in NMR-STAR format from that table.
 */
public class
LoopTable
{
    /**
     * Name of the staging table; it is dropped and recreated on every load(), so two instances
     * using the same name on one connection overwrite each other's table.
     */
    private String fName = "TMPLOOP";
    /**
     * Loop id spliced into every loop query against ENTRYTAGS, ENTRYVALS and ENTRYLOOPS; stays -1
     * until setLoopId is called.
     */
    private int fId = -1;
    private Stardb fStar = null;
    /**
     * Optional sink for validator errors; every report to it is guarded by a null check, so
     * without it problems go only to standard error.
     */
    private ErrorList fErrs = null;
    /**
     * Tags in column order; each Tag's id doubles as the quoted column name in the staging table,
     * so every tag needs an id before any table is built.
     */
    private List<Tag> fTags = null;
    /**
     * Cached SEQ of the loop's row-index tag; -1 means it has not been looked up yet, and load()
     * resets it.
     */
    private int fRowIdx = -1;
    /**
     * Scratch buffer shared by every SQL builder below; each method clears it first, so a query
     * string must be used before calling another method that reuses it.
     */
    private StringBuffer fBuf = null;
    /**
     * Trace level: above 1 prints row-index progress, and above 2 also prints each generated SQL
     * statement and per-tag details.
     */
    private int fVerbose = 0;
    /**
     * When true, dictionary tags flagged SFIDFLAG='Y' stay in the loop's tag list; otherwise the
     * dictionary query filters them out.
     */
    private boolean fAddSfIds = false;
    
    /**
     * Builds an instance without an error list, so problems are reported only on standard error.
     */
    public
    LoopTable( Stardb star )
    {
        fStar = star;
        init();
    }

    public
    LoopTable( Stardb star, ErrorList errs )
    {
        fStar = star;
        fErrs = errs;
        init();
    }

    /**
     * Replaces the tag list and SQL buffer with empty ones; both constructors call it, so fTags
     * and fBuf are never null afterwards.
     */
    public void
    init()
    {
        fTags = new ArrayList<>();
        fBuf = new StringBuffer();
    }

    public void
    setLoopId( int id )
    {
        fId = id;
    }

    /**
     * A null or empty name is ignored and the previous name, initially TMPLOOP, is kept.
     */
    public void
    setTableName( String name )
    {
        if( name == null || name.length() == 0 )
            return;

        fName = name;
    }

    public Stardb
    getStar()
    {
        return fStar;
    }

    public ErrorList
    getErrs()
    {
        return fErrs;
    }

    public boolean
    getSfIDFlag()
    {
        return fAddSfIds;
    }
    
    public void
    setSfIDFlag( boolean flag )
    {
        fAddSfIds = flag;
    }
    
    public int
    getVerbose()
    {
        return fVerbose;
    }

    public void
    setVerbose( int verbose )
    {
        fVerbose = verbose;
    }

    /**
     * Runs three stages in order: resolve tags, create the table, fill it. Each stage depends on
     * the one before it, so the first exception stops the rest and returns false. The create stage
     * adds nothing to the error list; it only prints.
     */
    public boolean
    load()
    {
        // Clears the cached row-index position so a reused instance looks it up again for the
        // current loop.
        fRowIdx = -1;
        try {
            getLoopTags();
        } catch( Exception e ) {
            if( fErrs != null )
                fErrs.add( new EDU.syriria.validator.Error(true, -1, -1, -1, 
                                     "DB exception, check error output"));
            System.err.println( "Cannot fetch loop tags" );
            System.err.println( e.getMessage() );
            e.printStackTrace();
            return false;
        }

        try {
            // On Oracle the create step already copies joined values into the table; loadTable
            // still runs afterwards on either branch.
            if( fStar.isOracle() )
                createTable_oracle();
            else
                createTable();
        } catch( Exception e ) {
            System.err.println( "Cannot create temporary table" );
            System.err.println( e.getMessage() );
            e.printStackTrace();
            return false;
        }

        try {
            loadTable();
        } catch( Exception e ) {
            System.err.println( "Cannot populate temporary table" );
            System.err.println( e.getMessage() );
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Resolves the loop's column list. Tags stored without a SEQ are kept as they are. The first
     * sequenced tag with a dot in its name supplies the category prefix, and the full column set
     * for that prefix and saveframe category then comes from TAGS. Stored ENTRYTAGS ids are
     * matched onto the dictionary tags by SEQ, and any tag still without an id gets a fresh one.
     */
    private void
    getLoopTags()
        throws SQLException,sdbException
    {
        ResultSet rs;
        int pos,seq;

        // The dictionary lookup below needs TAGS, so without a dictionary the method throws before
        // running any query.
        if( ! fStar.hasDictionary() )
            throw new sdbException( "Dictionary is not loaded" );

        fBuf.setLength( 0 );
        fBuf.append( "SELECT t.ID,t.NAME,t.SEQ,s.CATEGORY FROM " +
                     "ENTRYTAGS t,ENTRYSFS s " );
        fBuf.append( "WHERE t.LOOPID=" );
        fBuf.append( fId );
        fBuf.append( " AND t.SFID=s.ID ORDER BY t.SEQ" );

        Statement query = fStar.getQueryStatement();

        rs = query.executeQuery(fBuf.toString());
        // A loop with no stored tags cannot name any columns, so it is treated as an error rather
        // than as an empty loop.
        if( ! rs.next() )
            throw new sdbException( "Loop with no tags" );

        fTags.clear();
        String tagcat = null, sfcat = null;
        pos = -1;
        boolean have_sfcat = false;
        // Once have_sfcat is set, later sequenced tags fall through both branches and are skipped,
        // because the dictionary query supplies them.
        do {
            if( fVerbose > 2 )
                System.err.println( "Loop " + fId +
                                    ", tag " + rs.getString( 2 ) +
                                    ", id " + rs.getInt( 1 ) );

            seq = rs.getInt( 3 );
            // wasNull refers to the SEQ just read; a tag with no SEQ cannot be matched by
            // sequence, so it is kept with its stored id and name.
            if( rs.wasNull() ) {
                if( fVerbose > 2 )
                    System.err.println( "*** invalid tag" );
                Tag t = new Tag();
                t.setId( rs.getInt( 1 ) );
                t.setName( rs.getString( 2 ) );
                fTags.add( t );
            } else if( ! have_sfcat ) {
                sfcat = rs.getString( 4 );
                // The prefix keeps the dot: a tag named _Atom_chem_shift.Val gives
                // _Atom_chem_shift., which the dictionary query matches as _Atom_chem_shift.%.
                pos = rs.getString( 2 ).indexOf( '.' );
                if( pos >= 0 ) {
                    tagcat = rs.getString( 2 ).substring( 0, pos + 1 );
                    have_sfcat = true;
                } else {
                    // An undotted name yields no prefix, so this tag is kept as stored and the
                    // next sequenced tag is tried.
                    Tag t = new Tag();
                    t.setId( rs.getInt( 1 ) );
                    t.setName( rs.getString( 2 ) );
                    fTags.add( t );
                }
            }
        } while( rs.next() );

        if( fVerbose > 2 )
            System.err.println( "Loop " + fId +
                                ", tagcat " + tagcat + ", sfcat " + sfcat );

        // Skipped when no sequenced tag had a dot; the list then holds only the stored tags
        // collected above.
        if( tagcat != null && sfcat != null ) {
            fBuf.setLength( 0 );
            fBuf.append( "SELECT TAGNAME,SEQ FROM TAGS WHERE " +
                         "TAGNAME LIKE ? AND LOOPFLAG='Y' AND SFCAT=?" );
            if( ! fAddSfIds ) 
                fBuf.append( " AND SFIDFLAG<>'Y'" );
            fBuf.append( " ORDER BY SEQ" );

            PreparedStatement pstat =
                fStar.getPreparedQuery( fBuf.toString() );
            pstat.setString( 1, tagcat + "%" );
            pstat.setString( 2, sfcat );
            rs = pstat.executeQuery();
            // If the prefix and category match nothing in TAGS, the loop cannot be laid out and
            // loading stops.
            if( ! rs.next() )
                throw new sdbException( "Loop not in dictionary" );

            // Dictionary tags get only a name and SEQ here; their ids come from ENTRYTAGS below or
            // are assigned afterwards.
            do {
                Tag t = new Tag();
                t.setName( rs.getString( 1 ) );
                t.setSeq( rs.getInt( 2 ) );
                fTags.add( t );
            } while( rs.next() );
            rs.close();
            pstat.close();
        }

        // Maps stored ids onto tags by SEQ. Every tag whose SEQ equals a stored row's SEQ takes
        // that row's id, and a tag with no matching stored row keeps whatever id it had.
        fBuf.setLength( 0 );
        fBuf.append( "SELECT ID,SEQ,NAME FROM ENTRYTAGS WHERE LOOPID=" );
        fBuf.append( fId );
        fBuf.append( " AND SEQ IS NOT NULL ORDER BY SEQ" );

        rs = query.executeQuery( fBuf.toString() );
        pos = 0;
        while( rs.next() ) {
            seq = rs.getInt( 2 );
            // Scans the whole list for each stored tag; a stored SEQ that matches no tag is
            // ignored.
            for( int i = 0; i < fTags.size(); i++ )
                if( fTags.get( i ).getSeq() == seq )
                    fTags.get( i ).setId( rs.getInt( 1 ) );
        }

        rs.close();
        query.close();

        /* Assign fake ids to the tags which are not yet in ENTRYTAGS
         * so we have a someplace to put the values.
         */
        pos = 0;
        // Each tag still holding a negative id gets the next id in a consecutive run, and nextId
        // is fetched only once for the start. For example, if nextId returns 500, three such tags
        // become 500, 501 and 502.
        for( int i = 0; i < fTags.size(); i++ )
            if( fTags.get( i ).getId() < 0 ) {
                if( pos == 0 )
                    pos = fStar.nextId( "ENTRYTAGS" );
                else
                    pos++;

                fTags.get( i ).setId( pos );
            }

        if( fVerbose > 2 )
            for( int i = 0; i < fTags.size(); i++ )
                System.err.println( fTags.get( i ) );
    }

    /**
     * Tells whether the loop already has row-index values, so print() can skip writing them.
     * Returns true when the loop has no row-index tag, when some non-null value other than '?' is
     * stored at that SEQ, or when the check throws. Returns false only when no such value exists.
     */
    private boolean
    hasRowIndexes()
    {
        try {
            // Looked up once per load; insertRowIndexes reuses the cached SEQ.
            if( fRowIdx < 0 ) {
                fRowIdx = Entry.getRowIndexTagNumber( fStar, fId );
                if( fRowIdx < 0 ) {
                    if( fVerbose > 1 )
                        System.err.println( "No row index tag on loop " +
                                            fId );
                    return true;
                }
            }

            boolean rc = true;

            fBuf.setLength( 0 );
            fBuf.append( "SELECT VAL FROM ENTRYVALS WHERE VAL IS NOT NULL " +
                         "AND SEQ=" );
            fBuf.append( fRowIdx );
            fBuf.append( " AND VAL<>'?' AND LOOPID=" );
            fBuf.append( fId );

            Statement query = fStar.getQueryStatement();
            ResultSet rs = query.executeQuery(fBuf.toString());
            // One qualifying row is enough, so only the first fetch is tested.
            if( ! rs.next() )
                rc = false;
            rs.close();
            query.close();
            if( fVerbose > 1 )
                System.err.println( "hasRowIndexes returning " + rc );
            return rc;
        } catch( Exception e ) {
            if( fErrs != null )
                fErrs.add( new EDU.syriria.validator.Error(true, -1, -1, -1, 
                                     "DB exception, check error output"));
            System.err.println( "Cannot check row indexes" );
            System.err.println( e.getLocalizedMessage() );
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Drops any previous staging table, then creates and fills it in one statement from a
     * self-join of ENTRYVALS, with one alias per tag tied to the base alias's LOOPROW. The joins
     * are inner, so a loop row appears only if every tag has a stored value in that row.
     */
    private void
    createTable_oracle()
        throws SQLException
    {
        Statement stat = fStar.getStatement();

        fBuf.setLength( 0 );
        fBuf.append( "DROP TABLE " );
        fBuf.append( fName );
        if( fStar.getEngineVersion() >= 10 )
            fBuf.append( " PURGE" );
        // The drop throws when no table exists yet; that exception is swallowed so creation can go
        // ahead.
        try {
            stat.executeUpdate(fBuf.toString());
            stat.getConnection().commit();
        } catch( SQLException sqle ) {
        }

        fBuf.setLength( 0 );
        fBuf.append( "CREATE TABLE " );
        fBuf.append( fName );
        if( fStar.getEngineVersion() >= 10 )
            fBuf.append( " PURGE" );
        // Columns are aliased to the quoted tag id, for example "501", so later selects and
        // updates can address a tag's column by its id.
        fBuf.append( " AS SELECT DISTINCT v.LOOPROW," );
        int i;
        for( i = 0; i < fTags.size(); i++ ) {
            fBuf.append( 'v' );
            fBuf.append( i );
            fBuf.append( ".VAL AS \"" );
            fBuf.append( fTags.get( i ).getId() );
            fBuf.append( '"' );
            if( i < fTags.size()-1 )
                fBuf.append( ',' );
        }
        fBuf.append( " FROM ENTRYVALS v," );
        for( i = 0; i < fTags.size(); i++ ) {
            fBuf.append( "ENTRYVALS v" );
            fBuf.append( i );
            if( i < fTags.size()-1 )
                fBuf.append( ',' );
        }
        fBuf.append( " WHERE v.LOOPID=" );
        fBuf.append( fId );
        for( i = 0; i < fTags.size(); i++ ) {
            fBuf.append( " AND v" );
            fBuf.append( i );
            fBuf.append( ".TAGID=" );
            fBuf.append( fTags.get( i ).getId() );
        }
        for( i = 0; i < fTags.size(); i++ ) {
            fBuf.append( " AND v" );
            fBuf.append( i );
            fBuf.append( ".LOOPROW=v.LOOPROW" );
        }

        if( fVerbose > 2 )
            System.err.println( fBuf );

        stat.executeUpdate(fBuf.toString());
        stat.getConnection().commit();
        stat.close();
    }

    /**
     * Fills every tag column in a single UPDATE, using one correlated subquery per column that
     * picks the tag's value at the same LOOPROW; the subquery filters on TAGID and LOOPROW only.
     */
    private void
    loadTable_oracle()
        throws SQLException,sdbException
    {
        Statement stat = fStar.getStatement();

        fBuf.setLength( 0 );
        fBuf.append( "UPDATE " );
        fBuf.append( fName );
        fBuf.append( " t SET " );
        for( int i = 0; i < fTags.size(); i++ ) {
            fBuf.append( '"' );
            fBuf.append( fTags.get( i ).getId()  );
            fBuf.append( "\"=(SELECT VAL FROM ENTRYVALS v WHERE TAGID=" );
            fBuf.append( fTags.get( i ).getId()  );
            fBuf.append( " AND v.LOOPROW=t.LOOPROW)" );
            if( i < fTags.size()-1 )
                fBuf.append( ',' );
        }

        if( fVerbose > 2 )
            System.err.println( fBuf );

        stat.executeUpdate(fBuf.toString());
        stat.getConnection().commit();
        stat.close();
    }

    /**
     * Drops any previous staging table and creates an empty one with an integer LOOPROW column
     * plus one column per tag, each of the engine's value type; loadTable adds the rows.
     */
    private void
    createTable()
        throws SQLException
    {
        Statement stat = fStar.getStatement();

        fBuf.setLength( 0 );
        fBuf.append( "DROP TABLE " );
        fBuf.append( fName );
        try {
            stat.executeUpdate(fBuf.toString());
            stat.getConnection().commit();
        } catch( SQLException sqle ) {
        }

        fBuf.setLength( 0 );
        fBuf.append( "CREATE " );
        // For HSQLDB the configuration picks the table kind: cached if that is set, else text if
        // that is set, else the engine default.
        if( fStar.isHSQLDB() ) {
            if( fStar.isCachedTables() )
                fBuf.append( "CACHED " );
            else if( fStar.isTextTables() )
                fBuf.append( "TEXT " );
        }
        fBuf.append( "TABLE " );
        fBuf.append( fName );
        fBuf.append( " (LOOPROW INTEGER," );

        for( int i = 0; i < fTags.size(); i++ ) {
            fBuf.append( '"' );
            fBuf.append( fTags.get( i ).getId() );
            fBuf.append( "\" " );
            fBuf.append( fStar.getValueType() );
            if( i < fTags.size()-1 )
                fBuf.append( ',' );
        }
        fBuf.append( ')' );

        if( fVerbose > 2 )
            System.err.println( fBuf );

        stat.executeUpdate(fBuf.toString());
        stat.getConnection().commit();
        stat.close();
    }

    /**
     * First inserts one row per distinct LOOPROW of the loop, then fills each tag column through
     * insertColumn. Each column must report as many rows as were inserted. For example, a 10-row
     * loop whose tag has values in only 9 rows gives 9, which aborts the load with an error.
     */
    private void
    loadTable()
        throws SQLException,sdbException
    {
        int rowcount;
        Statement query = fStar.getQueryStatement();

        fBuf.setLength( 0 );
        fBuf.append( "SELECT DISTINCT LOOPROW FROM ENTRYVALS WHERE " +
                     "LOOPID=" );
        fBuf.append( fId );
        fBuf.append( " ORDER BY LOOPROW" );

        ResultSet rs = query.executeQuery(fBuf.toString());
        int numrows = 0;

        fBuf.setLength( 0 );
        fBuf.append( "INSERT INTO " );
        fBuf.append( fName );
        fBuf.append( " (LOOPROW) VALUES (?)" );
        if( fVerbose > 2 )
            System.err.println( fBuf );

        PreparedStatement pstat = fStar.getPreparedStatement( fBuf.toString() );
        while( rs.next() ) {
            pstat.setInt( 1, rs.getInt( 1 ) );
            pstat.executeUpdate();
            numrows++;
        }
        // All row inserts are committed together after the loop.
        pstat.getConnection().commit();
        rs.close();
        pstat.close();
        query.close();

        for( int i = 0; i < fTags.size(); i++ ) {
            rowcount = insertColumn( fTags.get( i ) );
            if( numrows != rowcount ) {
                if( fVerbose > 2 )
                    System.err.println( "Inserting column failed: loop " + fId +
                                        ", tag " + fTags.get( i ) + ": " +
                                        "numrows = " + numrows +
                                        ", rowcout = " + rowcount );
                if( fErrs != null )
                    fErrs.add( new EDU.syriria.validator.Error(true, -1, -1, -1, 
                                         "DB exception, check error output"));
                throw new sdbException( "Error inserting column" );
            }
        }
    }

    /**
     * Copies one tag's values into its column with a prepared UPDATE per value, keyed by LOOPROW.
     * The count returned is the number of values read, not the number of rows changed.
     */
    private int
    insertColumn( Tag tag )
        throws SQLException
    {
        Statement query = fStar.getQueryStatement();
        Statement stat = fStar.getStatement();
        int rowcount = 0;

        fBuf.setLength( 0 );
        fBuf.append( "UPDATE " );
        fBuf.append( fName );
        fBuf.append( " SET \"" );
        fBuf.append( tag.getId() );
        fBuf.append( "\"=? WHERE LOOPROW=?" );
        if( fVerbose > 2 )
            System.err.println( fBuf );
        PreparedStatement pstat = fStar.getPreparedStatement( fBuf.toString() );

        fBuf.setLength( 0 );
        fBuf.append( "SELECT VAL,LOOPROW FROM ENTRYVALS WHERE TAGID=" );
        fBuf.append( tag.getId() );
        fBuf.append( " ORDER BY LOOPROW" );
        if( fVerbose > 2 )
            System.err.println( fBuf );

        ResultSet rs = query.executeQuery(fBuf.toString());

        if( rs.next() ) {
            do {
                pstat.setString( 1, rs.getString( 1 ) );
                pstat.setInt( 2, rs.getInt( 2 ) );
                if( fVerbose > 2 )
                    System.err.println( pstat );
                pstat.executeUpdate();

                rowcount++;
            } while( rs.next() );
        } else {
            /* No values for a tag, insert nulls */
            fBuf.setLength( 0 );
            // With no values, every row is set to NULL in one statement whose update count is
            // returned, so the column still matches the row count that loadTable checks.
            fBuf.append( "UPDATE " );
            fBuf.append( fName );
            fBuf.append( " SET \"" );
            fBuf.append( tag.getId() );
            fBuf.append( "\"=NULL" );
            if( fVerbose > 2 )
                System.err.println( fBuf );

            rowcount = stat.executeUpdate(fBuf.toString());
            stat.getConnection().commit();
        }

        rs.close();
        pstat.getConnection().commit();
        pstat.close();
        stat.close();
        fBuf.setLength( 0 );
        return rowcount;
    }

    /**
     * Writes row numbers into the row-index column. The tag whose SEQ equals the cached row-index
     * SEQ gets LOOPROW + 1, so stored rows 0, 1, 2 print as 1, 2, 3. Returns the number of rows
     * updated, 0 when no tag has that SEQ, and -1 after reporting an error. print() calls it only
     * after hasRowIndexes returned false, which guarantees the SEQ is cached.
     */
    private int
    insertRowIndexes()
    {
        try {
            int id = -1, rowcount = 0;

            for( int i = 0; i < fTags.size(); i++ ) {
                if( fVerbose > 1 )
                    System.err.println( "Inserting row indexes: loop " + fId +
                                        ", tag " + fTags.get( i ) +
                                        " row idx " + fRowIdx );
                // If several tags share that SEQ, the last one in the list wins.
                if( fTags.get( i ).getSeq() == fRowIdx )
                    id = fTags.get( i ).getId();
            }

            Statement stat = fStar.getStatement();
            if( id >= 0 ) {
                fBuf.setLength( 0 );
                fBuf.append( "UPDATE " );
                fBuf.append( fName );
                fBuf.append( " SET \"" );
                fBuf.append( id );
                fBuf.append( "\"=(LOOPROW + 1)" );
                if( fVerbose > 2 )
                    System.err.println( fBuf );

                rowcount = stat.executeUpdate(fBuf.toString());
                stat.getConnection().commit();
                stat.close();
            }

            return rowcount;
        } catch( Exception e ) {
            if( fErrs != null )
                fErrs.add( new EDU.syriria.validator.Error(true, -1, -1, -1, 
                                     "Cannot insert row indexes, check error output"));
            System.err.println( "Cannot insert row indexes" );
            System.err.println( e.getLocalizedMessage() );
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Scans every staged value, quotes it as it will be printed, and keeps the longest quoted
     * length per column plus 4 spaces of gap. For example, a longest quoted value of 9 characters
     * gives a width of 13. Returns null when the table has no rows.
     */
    private int []
    getColumnWidths()
        throws SQLException
    {
        int i, rc[] = null;
        Statement query = fStar.getQueryStatement();
        ResultSet rs = null;

        fBuf.setLength( 0 );
        fBuf.append( "SELECT " );

        for( i = 0; i < fTags.size(); i++ ) {
            fBuf.append( '"' );
            fBuf.append( fTags.get( i ).getId() );
            fBuf.append( '"' );
            if( i < fTags.size()-1 )
                fBuf.append( ", " );
        }

        fBuf.append( " FROM " );
        fBuf.append( fName );
        if( fVerbose > 2 )
            System.err.println( fBuf );

        rs = query.executeQuery(fBuf.toString());
        if( rs.next() ) {
            rc = new int[fTags.size()];
            do {
                for( i = 0; i < fTags.size(); i++ ) {
                    String val =
                        QuoteString.quoteForSTAR( rs.getString( i+1 ) );
                    // wasNull refers to the getString just read, so NULL cells do not widen the
                    // column.
                    if( ! rs.wasNull() )
                        if( val.length() > rc[i] )
                            rc[i] = val.length();
                }
            } while( rs.next() );

            for( i = 0; i < rc.length; i++ )
                rc[i] += 4;
        }

        rs.close();
        query.close();

        return rc;
    }

    /**
     * Computes the widths in the database with MAX(LENGTH(...)) per column, plus 4. The lengths
     * are of raw values, so quotes added at print time are not counted. A column with no values,
     * or an empty table, gets width 4, so unlike getColumnWidths this never returns null.
     */
    private int []
    getColumnWidths_oracle()
        throws SQLException
    {
        int i;
        Statement query = fStar.getQueryStatement();
        ResultSet rs = null;
        int rc[] = new int[fTags.size()];

        fBuf.setLength( 0 );
        fBuf.append( "SELECT " );

        for( i = 0; i < fTags.size(); i++ ) {
            fBuf.append( "MAX(LENGTH(" );
            fBuf.append( '"' );
            fBuf.append( fTags.get( i ).getId() );
            fBuf.append( '"' );
            fBuf.append( "))" );
            if( i < fTags.size()-1 )
                fBuf.append( ',' );
        }

        fBuf.append( " FROM " );
        fBuf.append( fName );
        if( fVerbose > 2 )
            System.err.println( fBuf );

        rs = query.executeQuery(fBuf.toString());

        if( rs.next() ) {
            for( i = 0; i < fTags.size(); i++ ) {
                if( fVerbose > 2 ) {
                    System.err.println( "rc[" + i + "] = " +
                                        " col( " + (i+1) + ") " );
                    System.err.println( rs.getInt( i+1 ) );
                }
                rc[i] = rs.getInt( i+1 );
                if( rs.wasNull() )
                    rc[i] = 0;
            }
        }

        rs.close();
        query.close();

        for( i = 0; i < rc.length; i++ )
            rc[i] += 4;

        return rc;
    }

    /**
     * Computes the same maxima straight from ENTRYVALS, without the staging table, using one alias
     * per tag with a non-negative id. Aliases are numbered only over those tags, so result column
     * j+1 belongs to the j-th counted tag, and the mapping loop skips negative ids in the same
     * order; skipped tags get width 4.
     */
    private int []
    getColumnWidths_oracle_10()
        throws SQLException
    {
        int rc[] = new int[fTags.size()], numtags = 0;
        int i;

        for( i = 0; i < fTags.size(); i++ )
            if( fTags.get( i ).getId() >= 0 )
                numtags++;

        fBuf.setLength( 0 );
        fBuf.append( "SELECT " );

        for( i = 0; i < numtags; i++ ) {
            fBuf.append( "MAX(LENGTH(v" );
            fBuf.append( i );
            fBuf.append( ".VAL))" );
            if( i < numtags-1 )
                fBuf.append( ',' );
        }

        fBuf.append( " FROM " );
        for( i = 0; i < numtags; i++ ) {
            fBuf.append( "ENTRYVALS v" );
            fBuf.append( i );
            if( i < numtags-1 )
                fBuf.append( ',' );
        }
        fBuf.append( " WHERE " );

        int j = 0;
        for( i = 0; i < fTags.size(); i++ ) {
            if( fTags.get( i ).getId() < 0 )
                continue;

            fBuf.append( 'v' );
            fBuf.append( j );
            fBuf.append( ".TAGID=" );
            fBuf.append( fTags.get( i ).getId() );
            fBuf.append( " AND v" );
            fBuf.append( j );
            // Each alias is tied to v0's loop id rather than to a fixed loop id, so the join
            // ranges over the loop that the first counted tag's values belong to.
            fBuf.append( ".LOOPID = v0.LOOPID" );

            if( j < numtags-1 )
                fBuf.append( " AND " );
            j++;
        }
        if( fVerbose > 2 )
            System.err.println( fBuf );

        Statement query = fStar.getQueryStatement();
        ResultSet rs = query.executeQuery(fBuf.toString());
        j = 1;

        if( rs.next() ) {
            for( i = 0; i < fTags.size(); i++ ) {
                if( fTags.get( i ).getId() < 0 )
                    rc[i] = 0;
                else { 
                    rc[i] = rs.getInt( j );
                    j++;
                    if( rs.wasNull() )
                        rc[i] = 0;
                }
            }
        }

        rs.close();
        query.close();

        for( i = 0; i < rc.length; i++ )
            rc[i] += 4;

        return rc;
    }

    /**
     * Prints the loaded loop, so load() must have succeeded first. With loop reindexing enabled on
     * the database object, missing row indexes are written into the staging table before printing;
     * the return value of insertRowIndexes is not checked.
     */
    public void
    print( PrintWriter out )
        throws SQLException
    {
        if( fStar.getReindexLoops() && ! hasRowIndexes() )
            insertRowIndexes();
        printLoop( out );
    }

    /**
     * Writes a blank line, then the loop's stored pre-comment if any, an indented loop_ header,
     * the tag names, the value rows, and finally an indented stop_.
     */
    private void
    printLoop( PrintWriter out )
        throws SQLException
    {
        Statement query = fStar.getQueryStatement();
        ResultSet rs = null;

        fBuf.setLength( 0 );
        fBuf.append( "SELECT PRECOMMENT FROM ENTRYLOOPS WHERE ID=" );
        fBuf.append( fId );

        out.println();
        if( fVerbose>2 )
            System.err.println( fBuf );

        rs = query.executeQuery(fBuf.toString());
        if( rs.next() ) {
            String comment = rs.getString( 1 );
            if( ! rs.wasNull() )
                out.println( comment );
        }

        int i;
        for( i = 0; i < 4; i++ )
            out.print( " " );
        out.print( "loop_" );

        printLoopTags( out );
        out.println();

        printLoopBody( out );
        for( i = 0; i < 4; i++ )
            out.print( " " );
        // println after the embedded newline leaves an empty line after stop_.
        out.println( "stop_\n" );
            
        rs.close();
        query.close();
    }

    /**
     * Prints each tag name on its own line, indented by 8 spaces. A tag's stored pre-comment is
     * written after 4 spaces on the line before its name, so the first tag's comment trails the
     * loop_ header.
     */
    private void
    printLoopTags( PrintWriter out )
        throws SQLException
    {
        PreparedStatement pstat =
            fStar.getPreparedQuery( "SELECT PRECOMMENT FROM ENTRYTAGS " +
                                    "WHERE ID=?" );
        ResultSet rs = null;

        for( int i = 0; i < fTags.size(); i++ ) {
            pstat.setInt( 1, fTags.get( i ).getId() );
            rs = pstat.executeQuery();

            if( rs.next() ) {
                String comment = rs.getString( 1 );
                if( ! rs.wasNull() ) {
                    for( int j = 0; j < 4; j++ )
                        out.print( " " );
                    out.print( comment );
                }
            }
            out.println();
            for( int j = 0; j < 8; j++ )
                out.print( " " );
            out.print( fTags.get( i ).getName() );
        }
        // Ends the last name line; printLoop's following println then adds the blank line before
        // the rows.
        out.println();

        if( rs != null )
            rs.close();
        pstat.close();
    }
    
    /**
     * Emits one text row per distinct LOOPROW, in LOOPROW order. Each row starts with 8 spaces,
     * followed by every value formatted for STAR and padded to its column width, then any stored
     * per-value pre-comments for that row, each after a space.
     */
    private void
    printLoopBody( PrintWriter out )
        throws SQLException
    {
        ResultSet rs;
        StringBuffer row, val;
        int i, j, length; 
        int widths[];

        // Oracle and HSQLDB use the database-side maxima; other engines scan and quote each value
        // here.
        if( ! fStar.isOracle() && ! fStar.isHSQLDB() )
            widths = getColumnWidths();
        else
            widths = getColumnWidths_oracle();

        // Only the scanning variant returns null, and only for an empty table. No rows are printed
        // then, though printLoop still writes the header and stop_.
        if( widths == null )
            return;

        boolean has_dict = false;
        boolean framecodes[] = null;
        if( fStar.hasDictionary() )
            has_dict = true;

        // With a dictionary, framecode status is decided once per tag, and a lookup that throws
        // counts as not a framecode.
        if( has_dict ) {
            framecodes = new boolean[fTags.size()];
            for( i = 0; i < fTags.size(); i++ ) {
                try {
                    framecodes[i] = Entry.isFramecode( fStar,
                                                       fTags.get( i ).getId() );
                } catch( sdbException e ) {
                    framecodes[i] = false;
                }
            }
        }

        row = new StringBuffer();
        val = new StringBuffer();
        ResultSet comment_rs = null;
        PreparedStatement comment_stat =
            fStar.getPreparedQuery( "SELECT DISTINCT PRECOMMENT FROM " +
                                    "ENTRYVALS WHERE " +
                                    "PRECOMMENT IS NOT NULL AND " +
                                    "TAGID=? AND LOOPROW=?" );

        
        fBuf.setLength( 0 );
        // LOOPROW is result column 1, so tag i is read from column i+2.
        fBuf.append( "SELECT DISTINCT LOOPROW, " );

        for( i = 0; i < fTags.size(); i++ ) {
            fBuf.append( '"' );
            fBuf.append( fTags.get( i ).getId() );
            fBuf.append( '"' );
            if( i < fTags.size()-1 )
                fBuf.append( ',' );
        }

        fBuf.append( " FROM " );
        fBuf.append( fName );
        fBuf.append( " ORDER BY LOOPROW" );

        Statement query = fStar.getQueryStatement();
        if( fVerbose > 2 )
            System.err.println( fBuf );

        rs = query.executeQuery(fBuf.toString());

        while( rs.next() ) {
            row.setLength( 0 );

            for( i = 0; i < 8; i++ )
                row.append( ' ' );

            length = 0;
            for( i = 0; i < fTags.size(); i++ ) {
                val.setLength( 0 );
                String value = rs.getString( i+2 );
                // A NULL cell prints as '.'.
                if( rs.wasNull() )
                    value = ".";

                int qstyle; 
                // '.' and '?' are written bare and given a style other than 11, so they are padded
                // like ordinary values.
                if( value.equals( "." ) || value.equals( "?" ) ) {
                    qstyle = 13;
                    val.append( value );
                } else {
                    qstyle = QuoteString.findSTARQuoteStyle( value );

                    boolean fc;
                    // Without a dictionary, each cell is checked through its stored delimiter,
                    // which costs one query per cell.
                    if( has_dict )
                        fc = framecodes[i];
                    else
                        fc =
                            isFramecode( fTags.get(i).getId(),
                                         rs.getInt( 1 ) );
                    // Framecode values get a leading $ and every run of whitespace becomes one
                    // underscore, so 'my frame' becomes $my_frame.
                    if( fc ) {
                        val.append( '$' );
                        val.append( value.replaceAll( "\\s+", "_" ) );
                    } else
                        val.append( QuoteString.quoteForSTAR( value ) );
                }

                /* Multi-line values end the line instead of being padded */
                if( qstyle == 11 ) {
                    val.append( "\n" );
                    length = 0;
                } else
                    length = val.length();

                if( fVerbose > 2 )
                    System.err.println( value + ", " + val );

                row.append( val );

                // Padding fills up to the column width, so a 5-character value in a 13-wide column
                // gets 8 spaces. A value at or past the width gets no padding, and after a
                // line-ending value the next one starts after 4 spaces.
                if( length > 0 )
                    for( j = length; j < widths[i]; j++ )
                        row.append( ' ' );
                else
                    for( j = 0; j < 4; j++ )
                        row.append( ' ' );
            }

            val.setLength( 0 );
            // Collects pre-comments stored on this row's values, querying once per tag and keeping
            // only the first distinct comment returned for each.
            for( i = 0; i < fTags.size(); i++ ) {
                comment_stat.setInt( 1, fTags.get( i ).getId() );
                comment_stat.setInt( 2, rs.getInt( 1 ) );
                comment_rs = comment_stat.executeQuery();
                if( comment_rs.next() ) {
                    val.append( ' ' );
                    val.append( comment_rs.getString( 1 ) );
                }
            }
            if( val.length() > 0 )
                row.append( val );

            out.println( row );
        }

        rs.close();
        if( comment_rs != null )
            comment_rs.close();
        query.close();
        comment_stat.close();
        out.println();
    }

    /**
     * Tells whether the value stored for a tag at a loop row carries delimiter code 12. Only the
     * first returned ENTRYVALS row is looked at, and no row means false.
     */
    private boolean
    isFramecode( int tagid,
                 int row )
        throws SQLException
    {
        boolean rc = false;
        
        fBuf.setLength( 0 );
        fBuf.append( "SELECT DELIMITER FROM ENTRYVALS " +
                     "WHERE TAGID=" );
        fBuf.append( tagid );
        fBuf.append( " AND LOOPROW=" );
        fBuf.append( row );

        Statement query = fStar.getQueryStatement();
        ResultSet rs = query.executeQuery(fBuf.toString());

        if( rs.next() && rs.getInt( 1 ) == 12 )
            rc = true;
        rs.close();
        query.close();
        return rc;
    }
    
    /**
     * Prints the command-line options to standard output.
     */
    public static void
    usage()
    {
        System.out.print( "Usage: java EDU.syriria.stardb.LoopTable <-l NUM> [-c FILE]" );
        System.out.println(" [-o FILE] [-a] [-s] [-i] [-h] [-v]");
        System.out.println("   -h: print this usage summary");
        System.out.println("   -l NUM: loop number in the file, counting from 0 (required)");
        System.out.print("   -c FILE: use config file FILE instead of ~/");
        System.out.println("stardb.properties");
        System.out.println("   -o FILE: output file (default: stdout)");
        System.out.println("   -s: sort tags by sequence number");
        System.out.println("   -i: add row index if not already there");
        System.out.println("   -v: verbose (use multiple -v's to see more debugging messages)");
    }
    
    /**
     * Command-line entry point: parses options, opens the database from the default or a given
     * config, sets the sorting and reindex flags, then loads and prints the loop whose id is given
     * with -l. The finally block flushes the output, disconnects and prints the elapsed
     * milliseconds on every exit path, including the early returns for bad options.
     */
    public static void
    main( String args[] )
    {
        long now = System.currentTimeMillis();
        PrintWriter out = null;
        Stardb star = null;
        
        try {
	    String conffile = null, outfile = null;
	    int opt, num = -1, verbose = 0;
            boolean sort = false, index = false, atom_sort = false;

            // Options c, o and l take a value; any letter without a case, including h, reaches the
            // default branch and prints usage.
            Getopt g = new Getopt("LoopTable", args, "c:o:l:ahisv");
	    
	    while ((opt = g.getopt()) != -1) {
		switch (opt) {
		case 'a':
		    atom_sort = true;
		    break;

		case 'c':
		    conffile = g.getOptarg();
		    break;
                    
		case 'o':
		    outfile = g.getOptarg();
		    break;

		case 'i':
		    index = true;
		    break;

		case 'l':
		    // A non-numeric -l argument throws here and is reported by the outer catch.
		    num = Integer.parseInt(g.getOptarg());
		    break;

		case 's':
		    sort = true;
		    break;
                    
		case 'v':
		    verbose++;
		    break;

		default:
		    usage();
		    return;
                } // switch
	    } // while

            // -l is required; without it num stays -1.
            if( num < 0 ) {
                usage();
                return;
            }
            
            System.err.println( "Init. StarDB" );
            if( conffile == null )
		star = new Star_DB();
	    else
		star = new Star_DB(conffile);
            star.setSortTags( sort );
            star.setReindexLoops( index );
            star.setSortAtoms( atom_sort );
            
            System.err.println( "open outfile" );
            // Output wraps standard output unless -o names a file; either way it is flushed in
            // finally, not closed.
            if( outfile == null )
		out = new PrintWriter(System.out);
            else
                out = new PrintWriter(new FileOutputStream(outfile));

            System.err.println( "Connecting to DB" );
            star.connect(false);

            System.err.println( "Init. LoopTable" );
            LoopTable lt = new LoopTable( star );
            lt.setLoopId( num );
            lt.setVerbose( verbose );

            if( ! lt.load() ) {
                star.disconnect();
                return;
            }

            lt.print( out );
        } catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            return;
        } finally {
	    if( out != null )
                out.flush();
            if( star != null )
                star.disconnect();
            System.err.println( "Elapsed: " +
                                (System.currentTimeMillis() - now) );
        }
    }
}
