/*
 * Checks each _Atom_chem_shift loop row against reference tables: the residue type of the row's
 * entity, the residue label, the atom name and the first letter of the atom type. validate finds
 * the loops that carry an atom-name tag and passes each loop id to checkLoop. checkLoop joins the
 * row's values and then runs a chain of lookups in which each ID found selects the next: the
 * residue type ID feeds the residue query, the residue ID feeds the atom query, and the atom ID
 * feeds the type query. Each failure adds an error with the row's line and its ERRS index and
 * makes the result false, and both methods build their SQL in the shared fBuf.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <T>This class checks atom names and atom types in _Atom_chem_shift
 * loops.</T>
 */
public class CheckAtoms extends ValidationFunction
{
    /**
     * The function number.
     */
    public static final int NUMBER = 21;

    /**
     * The tag name of <I>_Entity.Polymer_type</i>.
     */
    public static final String TAG_POLYTYPE = "_Entity.Polymer_type";
    /**
     * The tag name of <I>_Atom_chem_shift.Entity_ID</i>.
     */
    public static final String TAG_ENTITYID = "_Atom_chem_shift.Entity_ID";
    /**
     * The tag name of <I>_Atom_chem_shift.Comp_ID</i>.
     */
    public static final String TAG_RESLABEL = "_Atom_chem_shift.Comp_ID";
    /**
     * The tag name of <I>_Atom_chem_shift.Atom_ID</i>.
     */
    public static final String TAG_ATOMNAME = "_Atom_chem_shift.Atom_ID";
    /**
     * The tag name of <I>_Atom_chem_shift.Atom_type</i>.
     */
    public static final String TAG_ATOMTYPE = "_Atom_chem_shift.Atom_type";
    /**
     * The tag name of <I>_Atom_chem_shift.Chem_shift_ambiguity_code</i>.
     */
    public static final String TAG_AMBICODE = "_Atom_chem_shift.Chem_shift_ambiguity_code";
    /**
     * Error messages.
     */
    public static final String[] ERRS={
	"Missing residue type (Entity_ID)",		/* 0 */
	"Unknown residue type: ",			/* 1 */
	"No residue label",				/* 2 */
	"Unknown residue: ",				/* 3 */
	"No atom name",					/* 4 */
	"Unknown atom: ",				/* 5 */
	"No atom type",					/* 6 */
	"Invalid atom type: ",				/* 7 */
	"No shift ambiguity code",			/* 8 */
	"Invalid shift ambiguity code: ",		/* 9 */
    };
    /**
     * A StringBuffer used in SQL assembly.
     */
    private StringBuffer fBuf=null;

    /**
     * Constructs a CheckAtoms object and initalizes it.
     * @param errs A list of validation errors.
     * @param config The configuration to pass to this validation function.
     */
    public CheckAtoms (ErrorList errs, Config config) {
	super(errs,config);

	this.fNum=new Integer(NUMBER);
	this.fName=className(getClass().getName());
	init(NUMBER);
	// One buffer per instance, emptied with setLength(0) before each SQL string is built, so two
	// calls on one instance must not run at the same time.
	this.fBuf=new StringBuffer();
    }

    /**
     * Validates atom names and types.
     * @param conn The database connection to use for validation.
     * @return false if validation failed, true if it succeeded.
     */
    public boolean validate (Connection conn) {
	// Stays true only when every loop passes checkLoop and no exception occurs.
	boolean rc=true;
	Statement query=null;

	try {
	    query=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
						 ResultSet.CONCUR_READ_ONLY);
	    ResultSet rs;

	    this.fBuf.setLength(0);
	    // DISTINCT yields each loop id once, even if several ENTRYTAGS rows in that loop name the
	    // atom-name tag.
	    this.fBuf.append("SELECT DISTINCT LOOPID FROM ENTRYTAGS WHERE NAME='");
	    this.fBuf.append(TAG_ATOMNAME);
	    this.fBuf.append("' ORDER BY LOOPID");
	    rs=query.executeQuery(this.fBuf.toString());
	    while (rs.next()) {
		// A failing loop does not stop the scan, and later loops are still checked, but a
		// SQLException from checkLoop jumps to the catch below and ends it; the outer query string
		// has already been sent, so checkLoop may reset fBuf.
		if (!checkLoop(conn,rs.getInt(1)))
		    rc=false;
	    }
	}
	catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    // An exception cannot be tied to one row, so it is reported once with index and line -1.
	    this.fErrs.add(new Error(true,NUMBER,-1,-1,
				     "DB exception, check error output"));
	    rc=false;
	}
	finally {
	    try { if (query!=null) query.close(); } catch (SQLException e) {/*empty*/}
	}

	return rc;
    }


    /**
     * Checks one loop.
     * @param conn The database connection to use.
     * @param loopid The loop to check.
     * @return false if check failed, true if succeeded.
     */
    @SuppressWarnings("null")
        public boolean checkLoop (Connection conn, int loopid)
	throws SQLException
    {
	boolean rc=true;
	// The four lookups are prepared once per loop and reused for every row, and each reads only
	// the first row it returns.
	PreparedStatement resTypeStat=conn.prepareStatement("SELECT ID FROM RESTYPES WHERE NAME=?",
							    ResultSet.TYPE_SCROLL_INSENSITIVE,
							    ResultSet.CONCUR_READ_ONLY);
	PreparedStatement resLabelStat=conn.prepareStatement("SELECT ID FROM RESIDUES WHERE TYPEID=? AND LABEL=?",
							     ResultSet.TYPE_SCROLL_INSENSITIVE,
							     ResultSet.CONCUR_READ_ONLY);
	PreparedStatement atmNameStat=conn.prepareStatement("SELECT ID FROM ATOMS WHERE RESID=? AND NAME=?",
							    ResultSet.TYPE_SCROLL_INSENSITIVE,
							    ResultSet.CONCUR_READ_ONLY);
	PreparedStatement atmTypeStat=conn.prepareStatement("SELECT TYPE FROM ATOMS WHERE ID=?",
							    ResultSet.TYPE_SCROLL_INSENSITIVE,
							    ResultSet.CONCUR_READ_ONLY);
	// refrs starts null so that the close at the end is skipped when no lookup ran.
	ResultSet rs,refrs=null;
	Statement query=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					     ResultSet.CONCUR_READ_ONLY);
	int id;
	String val;

      this.fBuf.setLength(0);
      // Joins five tag/value pairs of the same loop on LOOPROW (entity ID v, residue label res,
      // atom name atm, atom type typ, ambiguity code amb) and maps the entity ID to its type
      // through ENTRYRESTYPES. A row lacking any of the five, or whose entity ID has no
      // ENTRYRESTYPES entry, is not returned and so goes unchecked. Columns are 1 line, 2 type, 3
      // label, 4 atom name, 5 atom type.
      this.fBuf.append("SELECT DISTINCT v.LINE,r.ENTITY,res.VAL,atm.VAL,typ.VAL ");
      this.fBuf.append("FROM ENTRYVALS v,ENTRYTAGS t,ENTRYVALS res,ENTRYTAGS tr,");
      this.fBuf.append("ENTRYVALS atm,ENTRYTAGS ta,ENTRYVALS typ,ENTRYTAGS ts,");
      this.fBuf.append("ENTRYVALS amb,ENTRYTAGS tb,ENTRYRESTYPES r WHERE v.LOOPID=");
      this.fBuf.append(loopid);
      this.fBuf.append(" AND t.NAME='");
      this.fBuf.append(TAG_ENTITYID);
      this.fBuf.append("' AND res.LOOPID=");
      this.fBuf.append(loopid);
      this.fBuf.append(" AND tr.NAME='");
      this.fBuf.append(TAG_RESLABEL);
      this.fBuf.append("' AND atm.LOOPID=");
      this.fBuf.append(loopid);
      this.fBuf.append(" AND ta.NAME='");
      this.fBuf.append(TAG_ATOMNAME);
      this.fBuf.append("' AND typ.LOOPID=");
      this.fBuf.append(loopid);
      this.fBuf.append(" AND ts.NAME='");
      this.fBuf.append(TAG_ATOMTYPE);
      this.fBuf.append("' AND amb.LOOPID=");
      this.fBuf.append(loopid);
      this.fBuf.append(" AND tb.NAME='");
      this.fBuf.append(TAG_AMBICODE);
      this.fBuf.append("' AND v.TAGID=t.ID AND res.TAGID=tr.ID AND atm.TAGID=ta.ID");
      this.fBuf.append(" AND typ.TAGID=ts.ID AND amb.TAGID=tb.ID AND v.LOOPROW=res.LOOPROW");
      this.fBuf.append(" AND v.LOOPROW=atm.LOOPROW AND v.LOOPROW=typ.LOOPROW AND");
      this.fBuf.append(" v.LOOPROW=amb.LOOPROW AND r.EID=v.VAL ORDER BY v.LINE");
      rs=query.executeQuery(this.fBuf.toString());

      while (rs.next()) {
	  // id carries each lookup's result into the next one, and -1 means not found.
	  id=-1;
	  val=rs.getString(2);
	  if (rs.wasNull()) {
	      this.fErrs.add(new Error(true,NUMBER,0,rs.getInt(1),ERRS[0]));
	      rc=false;
	  }
	  else {
	      // Any type that contains polypeptide in any case is folded, so a value such as
	      // Polypeptide(L) is looked up as polypeptide.
	      if (val.toLowerCase().indexOf("polypeptide")>=0)
		  val="polypeptide";
	      resTypeStat.setString(1,val);
	      refrs=resTypeStat.executeQuery();
	      // A null ID in the reference row counts as not found.
	      if (refrs.next()) {
		  id=refrs.getInt(1);
		  if (refrs.wasNull())
		      id=-1;
	      }
	      if (id<0) {
		  this.fErrs.add(new Error(true,NUMBER,1,rs.getInt(1),
					   ERRS[1]+val));
		  rc=false;
	      }
	  }

	  val=rs.getString(3);
	  if (rs.wasNull()) {
	      this.fErrs.add(new Error(true,NUMBER,2,rs.getInt(1),ERRS[2]));
	      rc=false;
	  }
	  else {
	      // This is the type ID found above, and it is -1 when the type was null or unknown.
	      resLabelStat.setInt(1,id);
	      resLabelStat.setString(2,val);
	      refrs=resLabelStat.executeQuery();
	      id=-1;
	      if (refrs.next()) {
		  id=refrs.getInt(1);
		  if (refrs.wasNull())
		      id=-1;
	      }
	      if (id<0) {
		  this.fErrs.add(new Error(true,NUMBER,3,rs.getInt(1),
					   ERRS[3]+val));
		  rc=false;
	      }
	  }

	  val=rs.getString(4);
	  if (rs.wasNull()) {
	      this.fErrs.add(new Error(true,NUMBER,4,rs.getInt(1),ERRS[4]));
	      rc=false;
	  }
	  else {
	      // The atom is looked up inside the residue found above, so the same name can resolve to
	      // different atom IDs in different residues.
	      atmNameStat.setInt(1,id);
	      atmNameStat.setString(2,val);
	      refrs=atmNameStat.executeQuery();
	      id=-1;
	      if (refrs.next()) {
		  id=refrs.getInt(1);
		  if (refrs.wasNull())
		      id=-1;
	      }
	      if (id<0) {
		  this.fErrs.add(new Error(true,NUMBER,5,rs.getInt(1),
					   ERRS[5]+val));
		  rc=false;
	      }
	  }

	  // Without a known atom ID there is nothing to compare the type with, so the type check is
	  // skipped for this row.
	  if (id<0)
	      continue;

	  val=rs.getString(5);
	  if (rs.wasNull()) {
	      this.fErrs.add(new Error(true,NUMBER,6,rs.getInt(1),ERRS[6]));
	      rc=false;
	  }
	  else {
	      atmTypeStat.setInt(1,id);
	      refrs=atmTypeStat.executeQuery();
	      // id now flags the comparison, 0 for pass and -1 for fail; if the atom has no ATOMS row,
	      // no error is raised.
	      id=0;
	      // Only first letters are compared, ignoring case: a reference C with a reported c
	      // passes, while N with H fails, and a null reference type fails.
	      if (refrs.next()) {
		  refrs.getString(1);
		  if (refrs.wasNull())
		  {
		     id=-1;
		  }
		  else
		     if (refrs.getString(1).toUpperCase().charAt(0)!=val.toUpperCase().charAt(0))
			 id=-1;
	      }
	      if (id<0) {
		  this.fErrs.add(new Error(true,NUMBER,7,rs.getInt(1),
					   ERRS[7]+val));
		  rc=false;
	      }
	  }
      }

      if (refrs!=null)
	  refrs.close();
      resTypeStat.close();
      resLabelStat.close();
      atmNameStat.close();
      atmTypeStat.close();
      rs.close();
      query.close();
      return rc;
  }


  /**
   * Main for standalone testing.
   * @param args Standard argument list (<tt>[-h] [config file]</tt>)
   */
  public static void main (String[] args) {
      // Runs this check on its own: -h prints usage and every ERRS message; otherwise the optional
      // argument names the configuration file. Timings in milliseconds since start go to standard
      // error.
      long start=System.currentTimeMillis();
      ErrorList errs=new ErrorList();
      Config conf;
      Stardb star;
      CheckAtoms chk;
      int i;

      if (args.length>0) {
	  if (args[0].equals("-h")) {
	      System.err.println("Usage: java EDU.syriria.validator.functions.CheckAtoms [config file]");
	      System.err.println("Error messages:");
	      for (i=0;i<ERRS.length;i++)
		  System.err.println(ERRS[i]);
	      return;
	  }
	  conf=new Config(args[0]);
      }
      else
	  conf=new Config();

      star=new Star_DB(conf.getProperties());
      chk=new CheckAtoms(errs,conf);
      star.connect(true);
      System.err.println("DB open: "+(System.currentTimeMillis()-start));
      chk.validate(star.getConnection());
      System.err.println("Validated: "+(System.currentTimeMillis()-start));
      star.disconnect();
      // Sorted errors go to standard output, and nothing is printed there when the list is empty.
      if (errs.size()>0) {
	  errs.sort();

	  errs.printErrors(System.out);
	  System.out.flush();
      }
      System.err.println("Elapsed: "+(System.currentTimeMillis()-start));
  }
}
