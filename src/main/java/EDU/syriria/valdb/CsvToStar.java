/*
 * Copies a reference data set from CSV tables, read through CsvReader queries, into an in-memory
 * MemDB, and then has DbToStar print the chosen MemDB tables to standard output. main fixes the
 * order of the steps, and each step reads IDs that earlier steps wrote: nomenclatures and residue
 * types come first, then the default 'X' residue, then residues, atoms and chemical shifts for the
 * three polymer kinds, then the pseudoatom, isotope, ambiguity, naming and methylene tables. Most
 * loaders work the same way. They prepare one insert on the target, walk one source query row by
 * row, commit through the statement's connection and close what they opened. The only state they
 * share is the target database, plus the DEBUG switch that sends trace lines to standard error.
 */
package EDU.syriria.valdb;

import EDU.syriria.nmrstar.utils.DbToStar;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV database, loads it into an in-memory database, then writes out a Star
 * formatted file from the in-memory database.
 */

public class CsvToStar {
    /**
     * While true, processTable, expandPseudoAtoms, add21AtomTable and addMethyleneTable write
     * per-row traces and statement dumps to standard error, so standard output still carries only
     * the Star text.
     */
    private static final boolean DEBUG=true;

    /**
     * Runs parallel to AA_NAMES: the label at index x goes with the name at the same index. For
     * example, "GLY" sits at index 7 and maps to "GLYCINE".
     */
    public static final String[] AA_LABELS={"ALA","ARG","ASN","ASP","CYS",
        "GLN","GLU","GLY","HIS","ILE",
        "LEU","LYS","MET","PHE","PRO",
        "SER","THR","TRP","TYR","VAL"};
    /**
     * Must keep the same length and order as AA_LABELS, because processTable reads this array with
     * the index it found in AA_LABELS.
     */
    public static final String[] AA_NAMES={"ALANINE","ARGININE","ASPARAGINE","ASPARTIC ACID","CYSTEINE",
        "GLUTAMINE","GLUTAMIC ACID","GLYCINE","HISTIDINE","ISOLEUCINE",
        "LEUCINE","LYSINE","METHIONINE","PHENYLALANINE","PROLINE",
        "SERINE","THREONINE","TRYPTOPHAN","TYROSINE","VALINE"};

    /** Create all nomenclatures from the CSV file.
    *
    *@param src Source of data.
    *@param tgt Target database.
    *@throws SQLException Thrown on database error.
    */

    public static void addNomenclatures(CsvReader src, MemDB tgt) throws SQLException {
        // Each source row becomes one NOMENCLATURES row that carries only the name. addPseudoAtoms
        // later finds these rows again by NAME.
        PreparedStatement stat=tgt.prepareStatement("INSERT INTO NOMENCLATURES(NAME) VALUES(?)");
        Statement query=src.getQuery();
        ResultSet rs=query.executeQuery("SELECT NAME FROM nomenclatures");

        while(rs.next()) {
            stat.setString(1,rs.getString(1));
            stat.executeUpdate();
        }

        // A single commit after the loop covers every insert, and it runs before the statement is
        // closed.
        stat.getConnection().commit();
        stat.close();

        rs.close();
        query.close();
    }

    /** Create all residue types from the CSV file.
    *
    *@param src Source of data.
    *@param tgt Target database.
    *@throws SQLException Thrown on database error.
    */

    public static void addResidueTypes(CsvReader src, MemDB tgt) throws SQLException {
        // processTable looks up RESTYPES by NAME, so this must run first; a polymer type missing
        // here makes processTable throw IllegalArgumentException.
        PreparedStatement stat=tgt.prepareStatement("INSERT INTO RESTYPES(NAME) VALUES(?)");
        Statement query=src.getQuery();
        ResultSet rs=query.executeQuery("SELECT NAME FROM restypes");

        while(rs.next()) {
            stat.setString(1,rs.getString(1));
            stat.executeUpdate();
        }

        stat.getConnection().commit();
        stat.close();

        rs.close();
        query.close();
    }

    /** Create default residue, atoms and pseudoatoms.
    *
    *@param tgt Target database.
    *@throws SQLException Thrown on database error.
    */

    public static void addDefaults(MemDB tgt) throws SQLException {
        Statement stat;
        ResultSet rs;
        int resid;

        stat=tgt.getStatement();
        // The catch-all residue has TYPEID 0, NOMID 0 and label and code 'X', so it belongs to no
        // real residue type.
        stat.executeUpdate("INSERT INTO RESIDUES(TYPEID,LABEL,CODE,NAME,NOMID)"+
            " VALUES (0,'X','X','for conversions that apply to all residues',0)");
        stat.getConnection().commit();
        stat.close();

        // Get the residue ID of our default
        Statement query=tgt.getQuery();
        // The lookup is by label only. It finds the new row because main calls this before
        // processTable adds any other residues. The result of rs.next() is not checked, so an
        // empty result would fail at getInt.
        rs=query.executeQuery("SELECT ID FROM RESIDUES WHERE LABEL='X'");
        rs.next();

        resid=rs.getInt(1);

        query.close();

        // Record a few useful atoms
        PreparedStatement pstat;

        // The residue ID is an int and is concatenated into the SQL. Parameter 1 is the atom name
        // and parameter 2 the pseudo flag.
        pstat=tgt.prepareStatement("INSERT INTO ATOMS(RESID,NAME,PSEUDO,NOMID)"+
            " VALUES ("+resid+",?,?,0)");

        // A JDBC parameter keeps its value between executions, so "Y" set here stays in force for
        // NH, HN, NN and CO, until it is switched to "N" for H, N and C.
        pstat.setString(2,"Y");
        pstat.setString(1,"NH");
        pstat.executeUpdate();

        pstat.setString(1,"HN");
        pstat.executeUpdate();

        pstat.setString(1,"NN");
        pstat.executeUpdate();

        pstat.setString(1,"CO");
        pstat.executeUpdate();

        pstat.setString(2,"N");
        pstat.setString(1,"H");
        pstat.executeUpdate();

        pstat.setString(1,"N");
        pstat.executeUpdate();

        pstat.setString(1,"C");
        pstat.executeUpdate();

        pstat.getConnection().commit();
        pstat.close();

        // Record pseudoatoms
        PreparedStatement pquery=tgt.prepareQuery("SELECT ID FROM ATOMS WHERE NAME=?");
        // The lookup matches on NAME alone, across the whole ATOMS table. It gets one atom per
        // name only because these seven are the only atoms at this point. processTable later adds
        // more atoms named H, N and C.
        int id=-1;

        // Each pair of lookups gives a pseudo ID and the ID of the atom it stands for. The pairs
        // are NH to H, HN to H, NN to N and CO to C.
        pquery.setString(1,"NH");
        rs=pquery.executeQuery();
        rs.next();
        id=rs.getInt(1);

        pquery.setString(1,"H");
        rs=pquery.executeQuery();
        rs.next();

        // A PSEUDOS row links a pseudoatom's atom ID (column ID) to one of its member atom IDs
        // (ATOMID). The statement is reused for all four pairs.
        pstat=tgt.prepareStatement("INSERT INTO PSEUDOS(ID,ATOMID) VALUES(?,?)");
        pstat.setInt(1,id);
        pstat.setInt(2,rs.getInt(1));
        pstat.executeUpdate();

        pquery.setString(1,"HN");
        rs=pquery.executeQuery();
        rs.next();
        id=rs.getInt(1);

        pquery.setString(1,"H");
        rs=pquery.executeQuery();
        rs.next();
        pstat.setInt(1,id);
        pstat.setInt(2,rs.getInt(1));
        pstat.executeUpdate();

        pquery.setString(1,"NN");
        rs=pquery.executeQuery();
        rs.next();
        id=rs.getInt(1);

        pquery.setString(1,"N");
        rs=pquery.executeQuery();
        rs.next();
        pstat.setInt(1,id);
        pstat.setInt(2,rs.getInt(1));
        pstat.executeUpdate();

        pquery.setString(1,"CO");
        rs=pquery.executeQuery();
        rs.next();
        id=rs.getInt(1);

        pquery.setString(1,"C");
        rs=pquery.executeQuery();
        rs.next();
        pstat.setInt(1,id);
        pstat.setInt(2,rs.getInt(1));
        pstat.executeUpdate();

        pstat.getConnection().commit();
        pstat.close();
        rs.close();

        pquery.close();
    }

    /** Process a table: create residues, atoms, chemical shifts.
    *
    *@param src Source of data.
    *@param tgt Target database.
    *@param name Name of source table.
    *@param type Residue type.
    *@throws SQLException Thrown on database error.
    */

    public static void processTable(CsvReader src, MemDB tgt, String name, String type) throws SQLException {
        // x ends up as the index of the residue's label in AA_LABELS, or AA_LABELS.length when the
        // label is not there.
        int typeid,x;
        String lastresidue,atomtype;
        int lastresid,lastatomid,numshifts;

        // lastresidue holds the uppercased label of the residue currently being filled. A new
        // RESIDUES row is written only when this label changes between consecutive source rows, so
        // rows must arrive grouped by residue. A label that comes back after another one would
        // create a second residue.
        lastresidue=null;
        lastresid=-1;
        lastatomid=-1;
        atomtype=null;

        StringBuffer sql=new StringBuffer("SELECT ID FROM RESTYPES WHERE NAME=?");

        PreparedStatement typeq=tgt.prepareQuery(sql.toString());
        typeq.setString(1,type);
        ResultSet rs=typeq.executeQuery();

        // An unknown type stops the conversion with IllegalArgumentException, before any row of
        // this table is written.
        if(!rs.next()) {
            throw new IllegalArgumentException("No residue type "+type);
        }

        typeid=rs.getInt(1);
        typeq.close();

        sql.setLength(0);
        // The type ID is concatenated into the SQL. The parameters are LABEL, CODE and NAME, and
        // every residue gets NOMID 0.
        sql.append("INSERT INTO RESIDUES(TYPEID,LABEL,CODE,NAME,NOMID) VALUES (");
        sql.append(typeid);
        sql.append(",?,?,?,0)");

        PreparedStatement resstat=tgt.prepareStatement(sql.toString());

        sql.setLength(0);
        sql.append("INSERT INTO ATOMS(RESID,NAME,TYPE,PSEUDO,NOMID) VALUES(?,?,?,?,0)");
        PreparedStatement atomstat=tgt.prepareStatement(sql.toString());

        sql.setLength(0);
        sql.append("INSERT INTO CHEMSHIFTS(ATOMID,SHIFTAVG,SHIFTSTD,SHIFTMIN,SHIFTMAX)");
        sql.append(" VALUES (?,?,?,?,?)");
        PreparedStatement shiftstat=tgt.prepareStatement(sql.toString());

        sql.setLength(0);
        // The source table name is appended directly, and the eight columns are read by position
        // (1 to 8) below.
        sql.append("SELECT RCODE,RLABEL,ATOM,SHAVG,SHSTD,SHMIN,SHMAX,NUMSHIFTS FROM ");
        sql.append(name);
        Statement query=src.getQuery();
        rs=query.executeQuery(sql.toString());

        while(rs.next()) {
            // Labels are compared in upper case, so "Ala" and "ALA" in neighbouring rows count as
            // the same residue.
            if((lastresidue==null) ||
                (!lastresidue.equals(rs.getString(2).toUpperCase()))) {
                lastresidue=rs.getString(2).toUpperCase();

                // For polypeptides LABEL is RLABEL, while for DNA and RNA it is RCODE. CODE is
                // RCODE in both cases.
                if(type.equals("polypeptide")) {
                    resstat.setString(1,lastresidue);
                }
                else {
                    // DNA/RNA
                    
                    resstat.setString(1,rs.getString(1).toUpperCase());
                }

                resstat.setString(2,rs.getString(1).toUpperCase());

                // A linear search of the 20 labels. For nucleic acids the label is looked for as
                // well, and it finds no match.
                for(x=0;x<AA_LABELS.length;x++) {
                    if(AA_LABELS[x].equals(lastresidue)) {
                        break;
                    }
                }

                // A label that is not found leaves x at 20, so NAME becomes SQL NULL. For example,
                // a DNA residue gets no name.
                if(x<AA_LABELS.length) {
                    resstat.setString(3,AA_NAMES[x]);
                }
                else {
                    // Not an amino acid
                    
                    resstat.setNull(3,Types.VARCHAR);
                }

                resstat.executeUpdate();
                // tgt.lastId() is taken as the new residue's ID, and every atom row that follows
                // uses it until the label changes.
                lastresid=tgt.lastId();
            }

            atomstat.setInt(1,lastresid);
            atomstat.setString(2,rs.getString(3).toUpperCase());

            // The atom type is the first letter of the uppercased atom name: "HB" gives "H" and
            // "CA" gives "C". An empty atom name would throw StringIndexOutOfBoundsException here.
            atomtype=rs.getString(3).toUpperCase().substring(0,1);
            if(DEBUG) {
                System.err.print("residue type is |"+type+"|");
                System.err.println(", atom is |"+rs.getString(3).toUpperCase()+"|,"+
                    "type is |"+atomtype+"|");
            }

            // In DNA and RNA, any atom name that contains "OP" is typed "P" instead of "O". "OP1"
            // is one example.
            if(!type.equals("polypeptide")) {
                if(rs.getString(3).toUpperCase().indexOf("OP")!=-1) {
                    atomtype="P";
                    if(DEBUG) {
                        System.err.println("found OP, atomtype is |"+atomtype+"|");
                    }
                }
            }

            atomstat.setString(3,atomtype);

            //
            // Mark pseudos
            //

            atomstat.setString(4,"N");

            // The pseudo flag was set to "N" just above. Only these residue and atom pairs in
            // polypeptides switch it to "Y": ALA HB, ILE HG2/HD1, LEU HD1/HD2, LYS HZ, THR HG2 and
            // VAL HG1/HG2.
            if(type.equals("polypeptide")) {
                if(lastresidue.equals("ALA")&&
                    rs.getString(3).toUpperCase().equals("HB")) {
                    atomstat.setString(4,"Y");
                }

                if(lastresidue.equals("ILE")&&
                    (rs.getString(3).toUpperCase().equals("HG2")||
                    rs.getString(3).toUpperCase().equals("HD1"))) {
                    atomstat.setString(4,"Y");
                }

                if(lastresidue.equals("LEU")&&
                    (rs.getString(3).toUpperCase().equals("HD1")||
                    rs.getString(3).toUpperCase().equals("HD2"))) {
                    atomstat.setString(4,"Y");
                }

                if(lastresidue.equals("LYS")&&
                    rs.getString(3).toUpperCase().equals("HZ")) {
                    atomstat.setString(4,"Y");
                }

                if(lastresidue.equals("THR")&&
                    rs.getString(3).toUpperCase().equals("HG2")) {
                    atomstat.setString(4,"Y");
                }

                if(lastresidue.equals("VAL")&&
                    (rs.getString(3).toUpperCase().equals("HG1")||
                    rs.getString(3).toUpperCase().equals("HG2"))) {
                    atomstat.setString(4,"Y");
                }
            }

            if(DEBUG) {
                System.err.println(atomstat);
            }

            // Every source row yields one atom, even when it carries no shift data.
            atomstat.executeUpdate();
            // The new atom's ID comes from tgt.lastId() and is used for the CHEMSHIFTS row below.
            lastatomid=tgt.lastId();

            // When NUMSHIFTS is SQL NULL or less than 1, the atom keeps no CHEMSHIFTS row, and the
            // loop moves on to the next source row.
            numshifts=rs.getInt(8);
            if(rs.wasNull()||
                (numshifts<1))
                continue;

            // Source columns 4 to 7 (SHAVG, SHSTD, SHMIN, SHMAX) map to the average, standard
            // deviation, minimum and maximum of the shift.
            shiftstat.setInt(1,lastatomid);
            shiftstat.setFloat(2,rs.getFloat(4));
            shiftstat.setFloat(3,rs.getFloat(5));
            shiftstat.setFloat(4,rs.getFloat(6));
            shiftstat.setFloat(5,rs.getFloat(7));
            shiftstat.executeUpdate();
        }

        // The commit runs once, after all rows, through the shift statement's connection.
        shiftstat.getConnection().commit();
        shiftstat.close();

        atomstat.close();

        resstat.close();

        rs.close();
        query.close();
    }

    /** Add pseudoatoms to the tables.
    *
    *@param src CSV data source.
    *@param tgt Destination.
    *@throws SQLException Thrown on database error.
    */

    public static void addPseudoAtoms(CsvReader src, MemDB tgt) throws SQLException {
        // The join finds the residue that has the given type name and label, and returns both the
        // type ID and the residue ID.
        PreparedStatement res_query=tgt.prepareQuery("SELECT t.ID,r.ID FROM RESTYPES t,RESIDUES r"+
            " WHERE t.NAME=? AND r.LABEL=? AND r.TYPEID=t.ID");
        ResultSet rs1=null;

        PreparedStatement nom_query=tgt.prepareQuery("SELECT ID FROM NOMENCLATURES"+
            " WHERE NAME=?");

        PreparedStatement pa_query=tgt.prepareQuery("SELECT ID,PSEUDO "+
            " FROM ATOMS WHERE NAME=? AND RESID=? AND NOMID=?");

        PreparedStatement pa_ustat=tgt.prepareStatement("UPDATE ATOMS SET PSEUDO='Y' WHERE ID=?");
        PreparedStatement pa_istat=tgt.prepareStatement("INSERT INTO ATOMS (RESID,NAME,PSEUDO,NOMID)"+
            " VALUES (?,?,'Y',?)");
        int nomid=-1;
        int typeid=-1;
        int resid=-1;

        Statement query=src.getQuery();
        // Each pseudoexp row names a residue type, a residue label, a pseudoatom name and a
        // nomenclature.
        ResultSet rs=query.executeQuery("SELECT RESTYPE,RESLABEL,PSEUDO,NOMENCLATURE FROM pseudoexp");

        while(rs.next()) {
            // Find the residue ID for the residue
            
            res_query.setString(1,rs.getString(1));
            res_query.setString(2,rs.getString(2));

            rs1=res_query.executeQuery();

            // Rows whose residue cannot be resolved are reported on standard error and skipped. No
            // atom is written for them.
            if(!rs1.next()) {
                System.err.println("No residue: "+rs.getString(1)+":"+rs.getString(2));
                continue;
            }

            typeid=rs1.getInt(1);
            // wasNull is checked after each getInt, because getInt returns 0 for SQL NULL.
            if(rs1.wasNull()) {
                System.err.println("No residue type: "+rs.getString(1)+":"+rs.getString(2));
                continue;
            }

            resid=rs1.getInt(2);
            if(rs1.wasNull()) {
                System.err.println("No residue label: "+rs.getString(1)+":"+rs.getString(2));
                continue;
            }

            // Get the atom namespace
            nom_query.setString(1,rs.getString(4));
            // The nomenclature name is turned into its ID, so the atom lookup and insert below are
            // limited to that namespace.
            rs1=nom_query.executeQuery();

            if(!rs1.next()) {
                System.err.println("No atom nomenclature: "+rs.getString(4));
                continue;
            }

            nomid=rs1.getInt(1);
            if(rs1.wasNull()) {
                System.err.println("Null atom nomenclature ID: "+rs.getString(4));
                continue;
            }

            // Mark the atom as a pseudo atom with the given name
            
            pa_query.setString(1,rs.getString(3));
            pa_query.setInt(2,resid);
            pa_query.setInt(3,nomid);
            // The pseudoatom is looked for by name within this residue and nomenclature.
            rs1=pa_query.executeQuery();

            // An atom that already exists only has its flag set to 'Y', and it is not expanded
            // into member atoms.
            if(rs1.next()) {
                System.err.println("Updating pseudo flag for "+rs.getString(3)+
                    ","+resid);

                // Update it

                pa_ustat.setInt(1,rs1.getInt(1));

                pa_ustat.executeUpdate();
            }
            else {
                System.err.println("Inserting pseudo atom "+rs.getString(3)+","+
                    resid);

                // Insert a new one

                pa_istat.setInt(1,resid);
                pa_istat.setString(2,rs.getString(3));
                pa_istat.setInt(3,nomid);
                // The new pseudoatom row is written before expandPseudoAtoms runs, because that
                // method finds the pseudoatom's ID by name and returns early when it is missing.
                pa_istat.executeUpdate();

                // Add the atoms the pseudo atom stands for

                expandPseudoAtoms(src,tgt,
                    rs.getString(1),typeid,
                    rs.getString(2),resid,
                    rs.getString(3),rs.getString(4),nomid);
            }
        }

        rs.close();
        query.close();

        if(rs1!=null) {
            rs1.close();
        }

        res_query.close();
        nom_query.close();
        pa_query.close();

        // Both the update and the insert statements are committed through their connections, once,
        // after the loop.
        pa_ustat.getConnection().commit();
        pa_istat.getConnection().commit();

        pa_ustat.close();
        pa_istat.close();
    }

    /** Expand a pseudoatom into the atoms it stands for.
    *
    *@param src CSV data source.
    *@param tgt Destination.
    *@throws SQLException Thrown on database error.
    */

    public static void expandPseudoAtoms(CsvReader src, MemDB tgt,String restype,int typeid,
        String reslabel,int resid,
        String atom,String nomname,int nomid) throws SQLException {
        // Adds the member atoms of one pseudoatom to the same residue and nomenclature. New
        // members copy the pseudoatom's shift values, and each member, new or existing, gets a
        // PSEUDOS row.
        if(DEBUG) {
            System.err.println("Expand pseudoatoms");
        }

        // First get the pseudo atom ID
        
        StringBuffer sql=new StringBuffer("SELECT ID FROM ATOMS WHERE RESID=");
        // resid and nomid are ints and are concatenated. Only the atom name is bound as a
        // parameter.
        sql.append(resid);
        sql.append(" AND NAME=? AND NOMID=");
        sql.append(nomid);

        int pid=-1;

        PreparedStatement query=tgt.prepareQuery(sql.toString());
        query.setString(1,atom);
        ResultSet rs=query.executeQuery();

        // pid stays -1 if no row matches or the ID is SQL NULL. Both cases lead to the early
        // return below.
        if(rs.next()) {
            pid=rs.getInt(1);

            if(rs.wasNull()) {
                pid=-1;
            }
        }

        // If we don't have a pseudo-atom, there is nothing to expand

        if(pid<0) {
            System.err.println("No record for pseudoatom "+atom+", "+reslabel+", "+nomname);

            rs.close();
            query.close();

            return;
        }

        // Get the chemical shifts for the pseudo atom
        
        sql.setLength(0);
        sql.append("SELECT SHIFTAVG,SHIFTSTD,SHIFTMIN,SHIFTMAX FROM CHEMSHIFTS WHERE ATOMID=");
        sql.append(pid);

        PreparedStatement shift_q=tgt.prepareQuery(sql.toString());

        // NaN marks a missing shift value. If the pseudoatom has no CHEMSHIFTS row, all four
        // values stay NaN and are later written as SQL NULL.
        float avg=Float.NaN;
        float std=Float.NaN;
        float min=Float.NaN;
        float max=Float.NaN;

        rs=shift_q.executeQuery();

        if(rs.next()) {
            avg=rs.getFloat(1);

            if(rs.wasNull()) {
                avg=Float.NaN;
            }

            std=rs.getFloat(2);

            if(rs.wasNull()) {
                std=Float.NaN;
            }

            min=rs.getFloat(3);

            if(rs.wasNull()) {
                min=Float.NaN;
            }

            max=rs.getFloat(4);

            if(rs.wasNull()) {
                max=Float.NaN;
            }
        }

        // Get the distinct set of atoms in the name space
        // and add each to the database

        sql.setLength(0);
        // Member atoms are created with PSEUDO 'N' in the pseudoatom's residue and nomenclature.
        // Only the name is bound per row.
        sql.append("INSERT INTO ATOMS (NAME,RESID,NOMID,PSEUDO) VALUES (?,");
        sql.append(resid);
        sql.append(',');
        sql.append(nomid);
        sql.append(",'N')");
        PreparedStatement a_stat=tgt.prepareStatement(sql.toString());

        // Insert chemical shifts
        
        sql.setLength(0);
        sql.append("INSERT INTO CHEMSHIFTS (ATOMID,SHIFTAVG,SHIFTSTD,SHIFTMIN,SHIFTMAX)"+
            " VALUES (?,?,?,?,?)");
        PreparedStatement s_stat=tgt.prepareStatement(sql.toString());

        // Add the pseudoatom indices for the pseudo atom
        
        PreparedStatement p_stat=tgt.prepareStatement("INSERT INTO PSEUDOS"+
            " (ID,ATOMID) VALUES (?,?)");

        sql.setLength(0);
        sql.append("SELECT ID FROM ATOMS WHERE RESID=");
        sql.append(resid);
        sql.append(" AND NAME=? AND NOMID=");
        sql.append(nomid);
        // This lookup finds a member atom by name in the same residue and nomenclature. It decides
        // whether the member must be created.
        PreparedStatement atom_q=tgt.prepareStatement(sql.toString());

        ResultSet rs1=null;

        sql.setLength(0);
        // The member names are the ATOM values of every pseudoexp row that matches all four keys
        // of this pseudoatom.
        sql.append("SELECT ATOM FROM pseudoexp WHERE");
        sql.append(" RESTYPE=? AND RESLABEL=? AND PSEUDO=? AND NOMENCLATURE=?");

        Statement a_query=src.getQuery();
        // This statement is prepared on the source CSV connection, not on the in-memory database.
        PreparedStatement pa_q=a_query.getConnection().prepareStatement(sql.toString());
        pa_q.setString(1,restype);
        pa_q.setString(2,reslabel);
        pa_q.setString(3,atom);
        pa_q.setString(4,nomname);
        rs=pa_q.executeQuery();

        while(rs.next()) {
            // Check if the atom already exists or not
            
            atom_q.setString(1,rs.getString(1));

            // If the member already exists, rs1 stays on its row. The atom is reused as it is, and
            // no new shift row is added.
            rs1=atom_q.executeQuery();

            // Doesn't exist, so create the record for it

            if(!rs1.next()) {
                a_stat.setString(1,rs.getString(1));
                a_stat.executeUpdate();

                // The lookup is run again after the insert to read the generated ID of the new
                // atom.
                rs1=atom_q.executeQuery();
                rs1.next();

                s_stat.setInt(1,rs1.getInt(1));

                // Each shift column gets the pseudoatom's value, or SQL NULL when that value is
                // NaN.
                if(!Float.isNaN(avg)) {
                    s_stat.setFloat(2,avg);
                }
                else {
                    s_stat.setNull(2,Types.FLOAT);
                }

                if(!Float.isNaN(std)) {
                    s_stat.setFloat(3,std);
                }
                else {
                    s_stat.setNull(3,Types.FLOAT);
                }

                if(!Float.isNaN(min)) {
                    s_stat.setFloat(4,min);
                }
                else {
                    s_stat.setNull(4,Types.FLOAT);
                }

                if(!Float.isNaN(max)) {
                    s_stat.setFloat(5,max);
                }
                else {
                    s_stat.setNull(5,Types.FLOAT);
                }

                s_stat.executeUpdate();
            }

            // Add the pseudo atom index
            
            p_stat.setInt(1,pid);
            // rs1 is positioned on the member's row in both branches: the existing atom, or the
            // one just inserted.
            p_stat.setInt(2,rs1.getInt(1));
            p_stat.executeUpdate();
        }

        // The commit runs once, after every member has been handled, through each statement's
        // connection.
        a_stat.getConnection().commit();
        a_stat.close();

        s_stat.getConnection().commit();
        s_stat.close();

        p_stat.getConnection().commit();
        p_stat.close();

        if(rs1!=null)
            rs1.close();
        rs.close();
        query.close();
        pa_q.close();
        a_query.close();

        shift_q.close();
        atom_q.close();
    }

    /**
     * pseudoq takes a residue and a pseudo name and returns four floats. protoq takes a residue
     * and a proton name and returns an ID. pstat gets the four floats as parameters 1 to 4 and the
     * proton ID as parameter 5. Every proton that is found gets the same four values. Missing
     * protons are skipped without a message, and nothing is written when the pseudo row is
     * missing.
     */
    private static void expandMethyl(PreparedStatement pseudoq,PreparedStatement protoq,
        PreparedStatement pstat,
        String residue,String pseudo,String[] protons) throws SQLException {
        int x;
        pseudoq.setString(1,residue);
        pseudoq.setString(2,pseudo);
        ResultSet idrs=null;

        ResultSet rs=pseudoq.executeQuery();

        if(rs.next()) {
            pstat.setFloat(1,rs.getFloat(1));
            pstat.setFloat(2,rs.getFloat(2));
            pstat.setFloat(3,rs.getFloat(3));
            pstat.setFloat(4,rs.getFloat(4));

            // The residue parameter is set once, and only the proton name changes inside the loop.
            protoq.setString(1,residue);

            for(x=0;x<protons.length;x++) {
                protoq.setString(2,protons[x]);
                idrs=protoq.executeQuery();
                if(idrs.next()) {
                    pstat.setInt(5,idrs.getInt(1));
                    pstat.executeUpdate();
                }
            }
        }

        if(idrs!=null)
            idrs.close();
        rs.close();
    }

    /** Add isotope table.
    *
    *@param src Source data
    *@param tgt Destination
    *@throws SQLException Thrown on database error.
    */

    public static void addIsotopeTable(CsvReader src, MemDB tgt) throws SQLException {
        // Copies ATYPE as text and ISOTOPE as an int. A NULL ISOTOPE would be read by getInt as 0.
        PreparedStatement pstat=tgt.prepareStatement("INSERT INTO ISOTOPES (TYPE,ISOTOPE)"+
            " VALUES (?,?)");

        Statement query=src.getQuery();
        ResultSet rs=query.executeQuery("SELECT ATYPE,ISOTOPE FROM isotopes");

        while(rs.next()) {
            pstat.setString(1,rs.getString(1));
            pstat.setInt(2,rs.getInt(2));
            pstat.executeUpdate();
        }

        pstat.getConnection().commit();
        pstat.close();
        rs.close();
        query.close();
    }

    /** Add ambiguity table.
    *
    *@param src Source data
    *@param tgt Destination
    *@throws SQLException Thrown on database error.
    */

    public static void addAmbiguityTable(CsvReader src, MemDB tgt) throws SQLException {
        PreparedStatement pstat=tgt.prepareStatement("INSERT INTO AMBICODES (ATOMID,AMBICODE)"+
            " VALUES (?,?)");

        // The atom is found by type name, residue label and atom name, whatever its nomenclature.
        // If several atoms match, the first row returned is used.
        PreparedStatement pquery=tgt.prepareQuery("SELECT a.ID FROM ATOMS a,RESIDUES r,RESTYPES t"+
            " WHERE t.NAME=? AND r.LABEL=? AND a.NAME=?"+
            " AND r.TYPEID=t.ID AND a.RESID=r.ID");
        ResultSet rs1=null;

        Statement query=src.getQuery();
        ResultSet rs=query.executeQuery("SELECT RESTYPE,RESLABEL,ATOM,AMBICODE FROM ambicodes");

        while(rs.next()) {
            pquery.setString(1,rs.getString(1));
            pquery.setString(2,rs.getString(2));
            pquery.setString(3,rs.getString(3));
            rs1=pquery.executeQuery();

            // Rows with no matching atom are reported on standard error and produce no AMBICODES
            // row.
            if(rs1.next()) {
                pstat.setInt(1,rs1.getInt(1));
                pstat.setInt(2,rs.getInt(4));
                pstat.executeUpdate();
            }
            else {
                System.err.println("No parent atom for "+rs.getString(1)+
                    ":"+rs.getString(2)+":"+rs.getString(3));
            }
        }

        pstat.getConnection().commit();
        pstat.close();

        if(rs1!=null)
            rs1.close();
        pquery.close();
        rs.close();
        query.close();
    }

    /** Add ambiguity replacement table.
    *
    *@param src Source data
    *@param tgt Destination
    *@throws SQLException Thrown on database error.
    */

    public static void addAmbiReplaceTable(CsvReader src, MemDB tgt) throws SQLException {
        int atomid1=-1;
        int atomid2=-1;

        PreparedStatement pstat=tgt.prepareStatement("INSERT INTO AMBIREPLACE (RESID,ATOMID1,ATOMID2,"+
            "ORGCODE,NEWCODE) VALUES (?,?,?,?,?)");

        // Unlike the ambiguity lookup, this one takes the residue type as a numeric type ID,
        // because RESTYPE is read with getInt.
        PreparedStatement pquery=tgt.prepareQuery("SELECT a.ID,r.ID FROM ATOMS a,RESIDUES r"+
            " WHERE r.TYPEID=? AND r.LABEL=? AND a.NAME=?"+
            " AND a.RESID=r.ID");
        ResultSet rs1=null;

        Statement query=src.getQuery();
        ResultSet rs=query.executeQuery("SELECT RESTYPE,LABEL,ATOM1,ATOM2,ORGCODE,NEWCODE FROM ambireplace");

        while(rs.next()) {
            // Both IDs are reset for each row, so a failed lookup cannot reuse an ID from the
            // previous row.
            atomid1=-1;
            atomid2=-1;

            pquery.setInt(1,rs.getInt(1));
            pquery.setString(2,rs.getString(2));
            pquery.setString(3,rs.getString(3));

            rs1=pquery.executeQuery();
            if(rs1.next()) {
                atomid1=rs1.getInt(1);
                if(rs1.wasNull())
                    atomid1=-1;
            }

            // If the first atom cannot be resolved, the row is reported and skipped before the
            // second lookup.
            if(atomid1<0) {
                System.err.println("No ID for atom "+rs.getString(2)+","+rs.getString(3));
                continue;
            }

            // Only the atom name changes. The type ID and label bound for the first lookup are
            // still in place.
            pquery.setString(3,rs.getString(4));
            rs1=pquery.executeQuery();

            if(rs1.next()) {
                atomid2=rs1.getInt(1);
                if(rs1.wasNull())
                    atomid2=-1;
            }

            if(atomid2<0) {
                System.err.println("No ID for atom "+rs.getString(2)+","+rs.getString(4));
                continue;
            }

            // The residue ID comes from the second lookup's row, which rs1 is still positioned on.
            pstat.setInt(1,rs1.getInt(2));
            pstat.setInt(2,atomid1);
            pstat.setInt(3,atomid2);
            pstat.setInt(4,rs.getInt(5));
            pstat.setInt(5,rs.getInt(6));
            pstat.executeUpdate();
        }

        pstat.getConnection().commit();
        pstat.close();

        if(rs1!=null)
            rs1.close();
        pquery.close();
        rs.close();
        query.close();
    }

    /** Add 3.0/2.1 atom table.
    *
    *@param src Source data
    *@param tgt Destination
    *@throws SQLException Thrown on database error.
    */

    public static void add21AtomTable(CsvReader src, MemDB tgt) throws SQLException {
        // RESTYPE is copied as an int type ID. The label and both atom names are copied unchanged.
        PreparedStatement pstat=tgt.prepareStatement("INSERT INTO STAR3TO2 (TYPEID,RESLABEL,ATOM30,ATOM21)"+
            " VALUES (?,?,?,?)");

        Statement query=src.getQuery();
        ResultSet rs=query.executeQuery("SELECT RESTYPE,LABEL,ATOM30,ATOM21 FROM star21atoms");

        while(rs.next()) {
            pstat.setInt(1,rs.getInt(1));
            pstat.setString(2,rs.getString(2));
            pstat.setString(3,rs.getString(3));
            pstat.setString(4,rs.getString(4));

            // This prints the statement's toString, which is whatever the driver produces for it.
            if(DEBUG) {
                System.err.println(pstat);
            }

            pstat.executeUpdate();
        }

        pstat.getConnection().commit();
        pstat.close();

        rs.close();
        query.close();
    }

    /** Add methylene table.
    *
    *@param src Source data
    *@param tgt Destination
    *@throws SQLException Thrown on database error.
    */

    public static void addMethyleneTable(CsvReader src, MemDB tgt) throws SQLException {
        // RESTYPE is stored as an int type ID. The label and the four atom names are copied as
        // text.
        PreparedStatement pstat=tgt.prepareStatement("INSERT INTO METHYLENES"+
            "(TYPEID,RESLABEL,ATOM1,ATOM2,NEW1,NEW2)"+
            " VALUES (?,?,?,?,?,?)");

        Statement query=src.getQuery();
        ResultSet rs=query.executeQuery("SELECT RESTYPE,LABEL,ATOM1,ATOM2,NEW1,NEW2 FROM methylenes");

        while(rs.next()) {
            pstat.setInt(1,rs.getInt(1));
            pstat.setString(2,rs.getString(2));
            pstat.setString(3,rs.getString(3));
            pstat.setString(4,rs.getString(4));
            pstat.setString(5,rs.getString(5));
            pstat.setString(6,rs.getString(6));

            if(DEBUG) {
                System.err.println(pstat);
            }

            pstat.executeUpdate();
        }

        pstat.getConnection().commit();
        pstat.close();

        rs.close();
        query.close();
    }

    /**
    * @param args Command-line arguments. args[0] is the CSV directory.
    */

    public static void main(String[] args) {
        // The order of the calls below matters, because each step looks up rows written by earlier
        // steps.
        try {
            long now=System.currentTimeMillis();
            CsvReader csv=new CsvReader();

            // Without a directory argument the program prints the usage to standard error and
            // exits with status 1.
            if(args.length>0) {
                csv.connect(args[0]);
            }
            else {
                System.err.println("Usage: java EDU.syriria.valdb.CsvToStar <csv dir>");
                System.exit(1);
            }

            // Create the in-memory database
            
            MemDB db=new MemDB();
            db.connect();

            // Create the database tables
            
            db.createTables();

            // Create the nomenclatures, residue types,
            // residues and atoms

            addNomenclatures(csv,db);

            addResidueTypes(csv,db);

            // addDefaults runs before processTable because its lookups, LABEL='X' and atoms by
            // NAME alone, assume that no other residues or atoms exist yet.
            addDefaults(db);

            // Each polymer type name must already be in RESTYPES, because processTable throws when
            // a type is missing.
            processTable(csv,db,"aastatsl","polypeptide");
            processTable(csv,db,"dnastatsl","polydeoxyribonucleotide");
            processTable(csv,db,"rnastatsl","polyribonucleotide");

            // These Pseudos steps run only once all residues, atoms and shifts from the three
            // statistics tables are in place.
            Pseudos.flagPseudoAtoms(csv,db);
            Pseudos.expandPseudoAtoms(csv,db);

            Pseudos.addPseudoAtomMap(csv,db);

            addIsotopeTable(csv,db);
            addAmbiguityTable(csv,db);
            addAmbiReplaceTable(csv,db);
            add21AtomTable(csv,db);
            addMethyleneTable(csv,db);

            // Runs after the other tables are loaded. It is the only Pseudos step here that
            // receives the target database and not the CSV source.
            Pseudos.addMethylShifts(db);

            // The CSV source is closed before output, so everything printed comes from the
            // in-memory database.
            csv.disconnect();

            // The Star text goes to standard output through a PrintWriter, and the third
            // constructor argument is null.
            DbToStar writer=new DbToStar(db.getConnection(),new PrintWriter(System.out),null);
            // Builds the list of table names, in this order, that the writer is given to print.
            List list=new ArrayList();

            list.add("NOMENCLATURES");
            list.add("RESTYPES");
            list.add("RESIDUES");
            list.add("ATOMS");
            list.add("ISOTOPES");
            list.add("PSEUDOS");
            list.add("AMBICODES");
            list.add("AMBIREPLACE");
            list.add("CHEMSHIFTS");
            list.add("ATOMNOM");
            list.add("STAR3TO2");
            list.add("METHYLENES");
            writer.print(list);

            db.disconnect();

            // Elapsed time in milliseconds goes to standard error, keeping it apart from the Star
            // output.
            System.err.println("Elapsed: "+(System.currentTimeMillis()-now));
        }
        catch(Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }
}
