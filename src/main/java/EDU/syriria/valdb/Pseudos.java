/*
 * Loads pseudoatom definitions from CSV tables, read through src queries, into the tgt database.
 * flagPseudoAtoms marks or creates each pseudoatom with PSEUDO='Y'. expandPseudoAtoms then links
 * each pseudoatom to its member atoms in PSEUDOS, so it must run after flagging. addPseudoAtomMap
 * records in ATOMNOM the BMRB atom each named atom corresponds to. addMethylShifts copies
 * pseudoatom shifts to the members listed in PSEUDOS, so it needs expandPseudoAtoms to have run.
 * Each method commits once after its loop and reports rows it cannot resolve on stderr.
 */
package EDU.syriria.valdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Pseudos{
    private static final boolean DEBUG = true;

    /**
     * For each pseudoexp row, resolves the nomenclature ID, then the residue type ID, then the
     * residue ID with that type and label, skipping the row at the first lookup that finds
     * nothing. If the residue already has an atom named PSEUDO in that nomenclature, the atom is
     * flagged; otherwise it is inserted already flagged. When a pseudoatom appears on several
     * rows, the first row inserts it and later rows only flag it again, so no duplicate atom is
     * created.
     */
    public static void flagPseudoAtoms( CsvReader src, MemDB tgt) throws SQLException{
	PreparedStatement nomid_query = tgt.prepareQuery( "SELECT ID FROM NOMENCLATURES WHERE NAME=?");
	int nomid = -1;
	PreparedStatement typeid_query = tgt.prepareQuery( "SELECT ID FROM RESTYPES WHERE NAME=?");
	int typeid = -1;
	PreparedStatement resid_query = tgt.prepareQuery( "SELECT ID FROM RESIDUES WHERE TYPEID=? AND LABEL=?");
	int resid = -1;
	PreparedStatement atomid_query = tgt.prepareQuery( "SELECT ID FROM ATOMS WHERE RESID=? AND NAME=? AND NOMID=?");
	ResultSet rs1 = null;
	PreparedStatement pa_istat = tgt.prepareStatement( "INSERT INTO ATOMS (RESID,NAME,PSEUDO,NOMID) VALUES (?,?,'Y',?)");
	PreparedStatement pa_ustat = tgt.prepareStatement( "UPDATE ATOMS SET PSEUDO='Y' WHERE ID=?");


	Statement query = src.getQuery();
	ResultSet rs = query.executeQuery( "SELECT RESTYPE,RESLABEL,PSEUDO,NOMENCLATURE FROM pseudoexp");
	while( rs.next() ){
	    // ids found for an earlier row must not be reused for this one
	    nomid = typeid = resid = -1;
	    nomid_query.setString( 1, rs.getString( 4));
	    rs1 = nomid_query.executeQuery();
	    if( rs1.next() ){
		// getInt returns 0 for a NULL column, so wasNull maps a NULL ID to -1 and the row takes
		// the skip branch below instead of using ID 0.
		nomid = rs1.getInt( 1); if( rs1.wasNull()) nomid = -1;
	    }
	    if( nomid < 0){
		System.err.println( "No record for nomenclature: "+rs.getString( 4));
		continue;
	    }
	    typeid_query.setString( 1, rs.getString( 1));
	    rs1 = typeid_query.executeQuery();
	    if( rs1.next() ){
		typeid = rs1.getInt( 1); if( rs1.wasNull()) typeid = -1;
	    }
	    if( typeid < 0){
		System.err.println( "No record for residue type: "+rs.getString( 1));
		continue;
	    }
	    resid_query.setInt( 1, typeid);
	    resid_query.setString( 2, rs.getString( 2));
	    rs1 = resid_query.executeQuery();
	    if( rs1.next() ){
		resid = rs1.getInt( 1); if( rs1.wasNull()) resid = -1;
	    }
	    if( resid < 0){
		System.err.println( "No record for residue: "+rs.getString( 1));
		continue;
	    }
	    atomid_query.setInt( 1, resid);
	    atomid_query.setString( 2, rs.getString( 3));
	    atomid_query.setInt( 3, nomid);
	    rs1 = atomid_query.executeQuery();
	    // The atom lookup is keyed by residue, name and nomenclature, which decides between
	    // updating the existing row and inserting a new one.
	    if( rs1.next() ){
		pa_ustat.setInt( 1, rs1.getInt( 1));
		System.err.println( pa_ustat);
		pa_ustat.executeUpdate();
	    } else {
		pa_istat.setInt( 1, resid);
		pa_istat.setString( 2, rs.getString( 3));
		pa_istat.setInt( 3, nomid);
		System.err.println( pa_istat);
		pa_istat.executeUpdate();
	    }
	}
	// Nothing is committed until every row has been processed, so an exception part way through
	// leaves all changes uncommitted.
	pa_istat.getConnection().commit();
	pa_ustat.getConnection().commit();
	pa_istat.close();
	pa_ustat.close();
	if( null != rs1) rs1.close();
	rs.close();
	atomid_query.close();
	resid_query.close();
	typeid_query.close();
	nomid_query.close();
	query.close();
    }

    /**
     * Reads the same pseudoexp rows with the extra ATOM column, one row per member atom. After the
     * nomenclature, type and residue lookups, it finds the pseudoatom by its PSEUDO name and then
     * the member atom by its ATOM name, and inserts a PSEUDOS row that pairs the pseudoatom ID
     * with the member atom ID. Rows whose pseudoatom is missing are skipped, so flagPseudoAtoms
     * has to run first.
     */
    public static void expandPseudoAtoms( CsvReader src, MemDB tgt) throws SQLException{
	PreparedStatement nomid_query = tgt.prepareQuery( "SELECT ID FROM NOMENCLATURES WHERE NAME=?");
	int nomid = -1;
	PreparedStatement typeid_query = tgt.prepareQuery( "SELECT ID FROM RESTYPES WHERE NAME=?");
	int typeid = -1;
	PreparedStatement resid_query = tgt.prepareQuery( "SELECT ID FROM RESIDUES WHERE TYPEID=? AND LABEL=?");
	int resid = -1;
	PreparedStatement atomid_query = tgt.prepareQuery( "SELECT ID FROM ATOMS WHERE RESID=? AND NAME=? AND NOMID=?");
	int atomid = -1, pseudoid = -1;
	ResultSet rs1 = null;
	PreparedStatement istat = tgt.prepareStatement( "INSERT INTO ATOMS (RESID,NAME,PSEUDO,NOMID) VALUES (?,?,'N',?)");
	PreparedStatement pstat = tgt.prepareStatement( "INSERT INTO PSEUDOS (ID,ATOMID) VALUES (?,?)");

	Statement query = src.getQuery();
	ResultSet rs = query.executeQuery( "SELECT RESTYPE,RESLABEL,PSEUDO,NOMENCLATURE,ATOM FROM pseudoexp");
	while( rs.next() ){
	    // ids found for an earlier row must not be reused for this one
	    nomid = typeid = resid = pseudoid = -1;
	    nomid_query.setString( 1, rs.getString( 4));
	    rs1 = nomid_query.executeQuery();
	    if( rs1.next() ){
		nomid = rs1.getInt( 1); if( rs1.wasNull()) nomid = -1;
	    }
	    if( nomid < 0){
		System.err.println( "No record for nomenclature: "+rs.getString( 4));
		continue;
	    }
	    typeid_query.setString( 1, rs.getString( 1));
	    rs1 = typeid_query.executeQuery();
	    if( rs1.next() ){
		typeid = rs1.getInt( 1); if( rs1.wasNull()) typeid = -1;
	    }
	    if( typeid < 0){
		System.err.println( "No record for residue type: "+rs.getString( 1));
		continue;
	    }
	    resid_query.setInt( 1, typeid);
	    resid_query.setString( 2, rs.getString( 2));
	    rs1 = resid_query.executeQuery();
	    if( rs1.next() ){
		resid = rs1.getInt( 1); if( rs1.wasNull()) resid = -1;
	    }
	    if( resid < 0){
		System.err.println( "No record for residue: "+rs.getString( 1));
		continue;
	    }
	    atomid_query.setInt( 1, resid);
	    atomid_query.setString( 2, rs.getString( 3));
	    atomid_query.setInt( 3, nomid);
	    rs1 = atomid_query.executeQuery();
	    if( rs1.next() ){
		pseudoid = rs1.getInt( 1); if( rs1.wasNull()) pseudoid = -1;
	    }
	    if( pseudoid < 0){
		System.err.println( "No record for pseudoatom: "+rs.getString( 1));
		continue;
	    }
	    // The same atom query is reused with the member atom name. Residue and nomenclature are
	    // rebound unchanged, and only the name parameter differs from the pseudoatom lookup.
	    atomid_query.setInt( 1, resid);
	    atomid_query.setString( 2, rs.getString( 5));
	    atomid_query.setInt( 3, nomid);
	    rs1 = atomid_query.executeQuery();
	    if( rs1.next() ){
		atomid = rs1.getInt( 1);
	    } else {
		// missing atoms are only created for the BMRB nomenclature
		if( rs.getString( 4).equals( "BMRB")){
		    istat.setInt( 1, resid);
		    istat.setString( 2, rs.getString( 5));
		    istat.setInt( 3, nomid);
		    System.err.println( istat);
		    istat.executeUpdate();
		    // The insert does not return the new ID, so the lookup query, whose parameters are
		    // still bound, is run again to fetch the row just created.
		    rs1 = atomid_query.executeQuery();
		    rs1.next();
		    atomid = rs1.getInt( 1);
		} else {
		    atomid = -1;
		}
	    }
	    // atomid is -1 only when a non-BMRB member atom was missing. In that case no PSEUDOS link
	    // is written.
	    if( atomid >= 0){
		pstat.setInt( 1, pseudoid);
		pstat.setInt( 2, atomid);
		pstat.executeUpdate();
	    }
	}
	istat.getConnection().commit();
	pstat.getConnection().commit();
	istat.close();
	pstat.close();
	if( null != rs1) rs1.close();
	rs.close();
	atomid_query.close();
	resid_query.close();
	typeid_query.close();
	nomid_query.close();
	query.close();
    }

    /**
     * For each atommap row, one join query finds the ID of atom ATOM in the residue with that
     * label and type under the row's nomenclature. The same query then finds the atom named
     * BMRBATOM in that residue under the BMRB nomenclature. The pair is stored as ATOMNOM (BMRB
     * atom ID, atom ID). A row is skipped if either lookup finds nothing.
     */
    public static void addPseudoAtomMap( CsvReader src, MemDB tgt) throws SQLException{
	PreparedStatement pstat = tgt.prepareStatement( "INSERT INTO ATOMNOM (BMRBID,ATOMID) VALUES (?,?)");
	PreparedStatement atomid_query = tgt.prepareQuery( "SELECT a.ID,n.ID FROM ATOMS a,RESIDUES r,RESTYPES t,NOMENCLATURES n WHERE a.NAME=? AND r.LABEL=? AND t.NAME=? AND n.NAME=? AND r.TYPEID=t.ID AND a.RESID=r.ID AND a.NOMID=n.ID");
	int atomid = -1, nomid = -1;
	ResultSet rs1 = null;

	Statement query = src.getQuery();
	ResultSet rs = query.executeQuery( "SELECT RESTYPE,RESLABEL,NOMENCLATURE,ATOM,BMRBATOM FROM atommap");
	while( rs.next() ){
	    atomid_query.setString( 1, rs.getString( 4));
	    atomid_query.setString( 2, rs.getString( 2));
	    atomid_query.setString( 3, rs.getString( 1));
	    atomid_query.setString( 4, rs.getString( 3));
	    rs1 = atomid_query.executeQuery();
	    if( ! rs1.next() ){
		System.err.print( "No record for: ");
		System.err.print( rs.getString( 1)); System.err.print( ", ");
		System.err.print( rs.getString( 2)); System.err.print( ", ");
		System.err.print( rs.getString( 3)); System.err.print( ", ");
		System.err.println( rs.getString( 4));
		continue;
	    }
	    atomid = rs1.getInt( 1); nomid = rs1.getInt( 2);
	    // Only the atom name and nomenclature are rebound, while label and type keep the values
	    // set above. The next row rebinds all four parameters, so "BMRB" never carries over.
	    atomid_query.setString( 1, rs.getString( 5));
	    atomid_query.setString( 4, "BMRB");
	    System.err.println( atomid_query);
	    rs1 = atomid_query.executeQuery();
	    if( ! rs1.next() ){
		System.err.print( "No record for: ");
		System.err.print( rs.getString( 1)); System.err.print( ", ");
		System.err.print( rs.getString( 2)); System.err.print( ", ");
		System.err.print( "BMRB"); System.err.print( ", ");
		System.err.print( rs.getString( 4)); System.err.print( ", ");
		System.err.println( rs.getString( 5));
		continue;
	    }
	    // Column 1 of the second lookup is the BMRB atom's ID.
	    pstat.setInt( 1, rs1.getInt( 1));
	    pstat.setInt( 2, atomid);
	    pstat.executeUpdate();
	}
	pstat.getConnection().commit();
	pstat.close();
	if( null != rs1) rs1.close();
	rs.close();
	atomid_query.close();
	query.close();
    }

    /**
     * Every chemical shift recorded on an atom flagged PSEUDO='Y' is copied, with the same
     * average, deviation, minimum and maximum, to each member atom that PSEUDOS lists for that
     * pseudoatom. For example, a pseudoatom with three member atoms yields three new CHEMSHIFTS
     * rows with identical values. A pseudoatom with no PSEUDOS entries adds nothing.
     */
    public static void addMethylShifts( MemDB tgt) throws SQLException{
	PreparedStatement pstat = tgt.prepareStatement( "INSERT INTO CHEMSHIFTS(ATOMID,SHIFTAVG,SHIFTSTD,SHIFTMIN,SHIFTMAX) VALUES (?,?,?,?,?)");
	PreparedStatement pquery = tgt.prepareQuery( "SELECT ATOMID FROM PSEUDOS WHERE ID=?");
	ResultSet rs1 = null;

	Statement query = tgt.getQuery();
	ResultSet rs = query.executeQuery( "SELECT s.ATOMID,s.SHIFTAVG,s.SHIFTSTD,s.SHIFTMIN,s.SHIFTMAX FROM CHEMSHIFTS s,ATOMS a WHERE a.PSEUDO='Y' AND s.ATOMID=a.ID");
	while( rs.next() ){
	    // copy the pseudoatom's shift to each of its member atoms
	    pquery.setInt( 1, rs.getInt( 1));
	    rs1 = pquery.executeQuery();
	    // A pseudoatom can have several members, so all rows returned for its ID are copied, one
	    // insert per member.
	    while( rs1.next() ){
		pstat.setInt( 1, rs1.getInt( 1));
		pstat.setFloat( 2, rs.getFloat( 2));
		pstat.setFloat( 3, rs.getFloat( 3));
		pstat.setFloat( 4, rs.getFloat( 4));
		pstat.setFloat( 5, rs.getFloat( 5));
		pstat.executeUpdate();
	    }
	}
	pstat.getConnection().commit();
	pstat.close();
	if( null != rs1) rs1.close();
	pquery.close();
	rs.close();
	query.close();
    }

}
