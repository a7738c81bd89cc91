package EDU.syriria.validator.functions;

import EDU.syriria.sansj.ContentHandler;
import EDU.syriria.sansj.DataItemNode;
import EDU.syriria.sansj.ErrorHandler;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SansParser;
import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.sdbException;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import java.util.ArrayList;

/**
	<p>Counts chemical shifts and other data items in a STAR file and stores
	the counts in the _Datum loop of the entry information saveframe.<p>
	@see		EDU.syriria.validator.EditingFunction
***************************************************************************************/
public class InsertDatumCount extends EditingFunction
implements ErrorHandler,ContentHandler
{
	private static final boolean DEBUG=false;
	public static final int NUMBER=89;
	/**
	 * Order of ERRS matters: each message's index is the code passed to Error in this class and
	 * printed by usage. 0 is a bad isotope, 1 is nothing counted, 2 is a missing entry information
	 * saveframe.
	 */
	public static final String ERRS[]={"Atom isotope is not a number",
		"No data to count","No entry information saveframe"};
	public static final String DATUM_SFCAT="entry_information";
	public static final String DATUM_TAGCAT="_Datum.";
	public static final String TAG_ENTRYID="_Entry.ID";
	public static final String TAG_SFID="_Entry.Sf_ID";
	public static final String TAG_DATUMTYPE="_Datum.Type";
	public static final String TAG_DATUMCOUNT="_Datum.Count";
	public static final String TAG_DATUMSFID="_Datum.Sf_ID";
	public static final String TAG_DATUMENTRYID="_Datum.Entry_ID";
	public static final String TAG_ATOMTYPE="_Atom_chem_shift.Atom_type";
	public static final String TAG_ATOMISOTOPE="_Atom_chem_shift.Atom_isotope_number";

	/**
	 * Taken from the last _Entry.ID item parsed and written to _Datum.Entry_ID on every row; stays
	 * null if the file has none.
	 */
	private String fEntryId=null;
	/**
	 * The row still being read; it is counted only when the next row starts or the loop ends, once
	 * its atom type and isotope are known.
	 */
	private Row fLastRow=null;
	/**
	 * Datum counts in the order each type was first seen; this order becomes the row order of the
	 * rewritten loop.
	 */
	private ArrayList<Datum> fList=null;
	private boolean fInShifts=false,fFirstRow=true;
	/**
	 * Parallel arrays filled by getDatumTags: fDatumTags[i] is counted under fDatumTypes[i]. Index
	 * 0 marks each new row of a loop and is counted per row; the others are counted once per
	 * matching item.
	 */
	private String fDatumTypes[]=null;
	private String fDatumTags[]=null;

	/*********************************************************************************
		Initialize errors, function number, etc.
		@param	errs	Error list in which to store errors
		@param	config	Configuration information
		@param	star	Database to update
	*********************************************************************************/
	public InsertDatumCount(ErrorList errs,Config config,Stardb star){
		super(errs,config,star);
		fNum=new Integer(NUMBER);
		fName=className(getClass().getName());
		init(NUMBER);
		fList=new ArrayList<Datum>();
	}

	/*********************************************************************************
		Print usage information
	*********************************************************************************/
	public static void usage(){
		System.err.print("Usage: java EDU.syriria.validator.functions.InsertDatumCount ");
		System.err.println("[-c FILE] [-i FILE] [-h]");
		System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
		System.err.println("  -i FILE: input file name (default: stdin)");
		System.err.println("  -h: print this message");
		System.err.println("Error messages:");
		for(int i=0;i<ERRS.length;++i){
			System.err.print(i);
			System.err.print(": ");
			System.err.println(ERRS[i]);
		}
	}

	/*********************************************************************************
		Run the function from the command line
		@param	args	Command line options, see usage
	*********************************************************************************/
	public static void main(String args[]){
		try{
			Getopt opt=new Getopt("InsertDatumCount",args,"c:i:o:h");
			Reader dat=null;
			Config config=null;
			long st=0;
			Stardb star=null;
			ErrorList errs=null;
			String in=null;
			String cfg=null;
			int o=0;
			while((o=opt.getopt())!=-1){
				switch(o){
					case 'c':cfg=opt.getOptarg();break;
					case 'i':in=opt.getOptarg();break;
					default:usage();return;
				}
			}
			if(cfg==null){
				config=new Config();
			}else{
				config=new Config(cfg);
			}
			errs=new ErrorList();
			if(in==null){
				dat=new BufferedReader(new InputStreamReader(System.in));
			}else{
				dat=new BufferedReader(new FileReader(in));
			}
			// Every time printed below is measured from this point, so each one is cumulative.
			st=System.currentTimeMillis();
			star=new Star_DB(config.getProperties());
			star.connect(true);
			System.err.println("DB open: "+(System.currentTimeMillis()-st));
			InsertDatumCount func=new InsertDatumCount(errs,config,star);
			func.edit(dat);
			System.err.println("Validated: "+(System.currentTimeMillis()-st));
			star.disconnect();
			dat.close();
			if(errs.size()>0){
				errs.sort();
				errs.printErrors(System.out);
			}
			System.err.println("Elapsed: "+(System.currentTimeMillis()-st));
		}catch(Exception e){
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/*********************************************************************************
		Count the data in the STAR file and insert the counts into the database.
		Errors are accumulated in the parent's error list.
		@param	in	Reader for the STAR file
		@return true if everything checks out, false on errors
	*********************************************************************************/
	public boolean edit(Reader in){
		// Must run before parsing, since data() and endLoop() index fDatumTags and fDatumTypes.
		if(!getDatumTags()){
			return false;
		}
		STARLexer lex=new STARLexer(in);
		SansParser parser=new SansParser(lex,this,this);
		parser.parse();
		// A file with nothing counted is reported with ERRS[1], and the database is left
		// unchanged.
		if(fList.size()<1){
			fErrs.add(new Error(false,NUMBER,1,0,ERRS[1]));
			return false;
		}
		try{
			return insertLoop();
		}catch(java.sql.SQLException e){
			fErrs.add(new Error(true,NUMBER,-1,-1,"DB exception, check error output"));
			System.err.println(e);
			e.printStackTrace();
			return false;
		}catch(EDU.syriria.stardb.sdbException e){
			fErrs.add(new Error(true,NUMBER,-1,-1,"stardb exception, check error output"));
			System.err.println(e);
			e.printStackTrace();
			return false;
		}
	}

	/*********************************************************************************
		Not supported, use edit(Reader) instead.
		@param	interactive	not used
		@return false
	*********************************************************************************/
	@Override
	public boolean edit(boolean interactive){
		System.err.println("Do not use this method!");
		return false;
	}

	/*********************************************************************************
		Get datum types from dictionary tables
		@return	true if datum types and tags were found
	*********************************************************************************/
	private boolean getDatumTags(){
		try{
			ArrayList<String> tps=new ArrayList<String>();
			ArrayList<String> tgs=new ArrayList<String>();
			ResultSet rs1=null;
			Statement stat=fStar.getQueryStatement();
			Statement stat1=fStar.getQueryStatement();
			// Each datum type names a tag category; the first tag name returned for that category
			// stands for it when matching parsed items.
			ResultSet rs=stat.executeQuery("SELECT TAGCAT,DATUMTYPE FROM DATUMTYPES");
			while(rs.next()){
				// The values are read and dropped only so wasNull() can be checked; rows with a
				// null type or category are skipped.
				rs.getString(2);
				if(rs.wasNull()){continue;}
				rs.getString(1);
				if(rs.wasNull()){continue;}
				rs1=stat1.executeQuery("SELECT TAGNAME FROM TAGS WHERE TAGCAT='"+rs.getString(1)+"'");
				// A category with no tags stops the whole function, unlike a null tag name, which
				// only skips the row.
				if(!rs1.next()){
					fErrs.add(new Error(true,NUMBER,-1,-1,
						"dictionary error, invalid tag category "+rs.getString(1)));
					stat1.close();
					stat.close();
					return false;
				}
				rs1.getString(1);
				if(rs1.wasNull()){continue;}
				// Both lists grow together so that index i always pairs a type with its tag.
				tps.add(rs.getString(2));
				tgs.add(rs1.getString(1));
			}
			if(rs1!=null){
				rs1.close();
			}
			stat1.close();
			rs.close();
			stat.close();
			if((tps.size()<1)||(tgs.size()<1)){
				fErrs.add(new Error(true,NUMBER,-1,-1,"dictionary error, no datum info"));
				return false;
			}
			fDatumTypes=new String[tps.size()];
			fDatumTypes=tps.toArray(fDatumTypes);
			fDatumTags=new String[tgs.size()];
			fDatumTags=tgs.toArray(fDatumTags);
			tps.clear();
			tgs.clear();
		}catch(java.sql.SQLException se){
			fErrs.add(new Error(true,NUMBER,-1,-1,"DB exception, check error output"));
			System.err.println(se);
			se.printStackTrace();
			return false;
		}
		return true;
	}

	/*********************************************************************************
		Re-create the datum loop in the entry information saveframe with the counts.
	*********************************************************************************/
	public boolean insertLoop()throws java.sql.SQLException,
	EDU.syriria.stardb.sdbException{
		int sfid=-1;
		String sf_id=null;
		StringBuffer buf=new StringBuffer("SELECT ID FROM ENTRYSFS WHERE CATEGORY='");
		buf.append(DATUM_SFCAT);
		buf.append('\'');
		Statement stat=fStar.getQueryStatement();
		ResultSet rs=stat.executeQuery(buf.toString());
		// Only the first entry_information saveframe returned is used. Without one, nothing is
		// written and ERRS[2] is reported.
		if(!rs.next()){
			fErrs.add(new Error(false,NUMBER,2,0,ERRS[2]));
			stat.close();
			return false;
		}
		sfid=rs.getInt(1);
		Statement ustat=fStar.getStatement();
		buf.setLength(0);
		// Any existing loop whose tags start with _Datum. is removed, loop record and tags both,
		// so the new counts replace earlier ones instead of forming a second loop.
		buf.append("SELECT DISTINCT LOOPID FROM ENTRYTAGS WHERE SFID=");
		buf.append(sfid);
		buf.append(" AND NAME LIKE '");
		buf.append(DATUM_TAGCAT);
		buf.append("%'");
		rs=stat.executeQuery(buf.toString());
		while(rs.next()){
			buf.setLength(0);
			buf.append("DELETE FROM ENTRYLOOPS WHERE ID=");
			buf.append(rs.getInt(1));
			ustat.executeUpdate(buf.toString());
			buf.setLength(0);
			buf.append("DELETE FROM ENTRYTAGS WHERE LOOPID=");
			buf.append(rs.getInt(1));
			ustat.executeUpdate(buf.toString());
		}
		buf.setLength(0);
		buf.append("SELECT v.VAL FROM ENTRYVALS v,ENTRYTAGS t WHERE t.SFID=");
		buf.append(sfid);
		buf.append(" AND t.NAME='");
		buf.append(TAG_SFID);
		buf.append("' AND v.TAGID=t.ID");
		rs=stat.executeQuery(buf.toString());
		// "." and "?" in _Entry.Sf_ID count as no value; then _Datum.Sf_ID is left unwritten on
		// every row.
		if(rs.next()){
			sf_id=rs.getString(1);
			if(rs.wasNull()){
				sf_id=null;
			}else if(sf_id.equals(".")||sf_id.equals("?")){
				sf_id=null;
			}
		}
		rs.close();
		stat.close();
		int id=Entry.insertLoop(fStar,sfid,TAG_DATUMCOUNT);
		buf.setLength(0);
		// Clears any values already under the new loop before rows are added; this and the
		// deletions above are committed before the inserts.
		buf.append("DELETE FROM ENTRYVALS WHERE LOOPID=");
		buf.append(id);
		ustat.executeUpdate(buf.toString());
		ustat.getConnection().commit();
		ustat.close();
		// Row i of the loop holds fList entry i, so rows are numbered from 0 in first-seen order.
		for(int i=0;i<fList.size();++i){
			Entry.insertLoopRow(fStar,id,i);
			Entry.insertLoopValue(fStar,id,
				Entry.getTagID(fStar,sfid,TAG_DATUMTYPE),i,
				fList.get(i).type);
			Entry.insertLoopValue(fStar,id,
				Entry.getTagID(fStar,sfid,TAG_DATUMCOUNT),i,
				Integer.toString(fList.get(i).count));
			Entry.insertLoopValue(fStar,id,
				Entry.getTagID(fStar,sfid,TAG_DATUMENTRYID),i,fEntryId);
			if(sf_id!=null){
				Entry.insertLoopValue(fStar,id,
					Entry.getTagID(fStar,sfid,TAG_DATUMSFID),i,sf_id);
			}
		}
		return true;
	}

	/*********************************************************************************
		Standard error handling
		@param	l	Line number where the error occurred
		@param	c	Column number where the error occurred
		@param	m	Error message
	*********************************************************************************/
	public void error(int l,int c,String m){
		fErrs.add(new Error(true,NUMBER,-1,l,m));
		System.err.print("Parse error in line ");
		System.err.print(l);
		System.err.print(", col ");
		System.err.print(c);
		System.err.print(": ");
		System.err.println(m);
	}

	/*********************************************************************************
		Standard warning handling, should always return false
		@param	l	Line number where the warning occurred
		@param	c	Column number where the warning occurred
		@param	m	Warning message
		@return false
	*********************************************************************************/
	public boolean warning(int l,int c,String m){
		fErrs.add(new Error(false,NUMBER,-1,l,m));
		System.err.print("Parse warning in line ");
		System.err.print(l);
		System.err.print(", col ");
		System.err.print(c);
		System.err.print(": ");
		System.err.println(m);
		return false;
	}

	/*********************************************************************************
		Initialize for start of loop
		@param	line	Line number where the loop started
		@return false
	*********************************************************************************/
	public boolean startLoop(int line){
		// Each loop starts over: the first marker tag in it opens a row without counting, and a
		// loop that never shows the marker counts nothing at its end.
		fInShifts=false;
		fFirstRow=true;
		return false;
	}

	/*********************************************************************************
		Count the last row of a chemical shift loop
		@param	line	Line number where the loop ended
		@return false
	*********************************************************************************/
	public boolean endLoop(int line){
		// Rows are otherwise counted only when the next one starts, so without this the final row
		// of each loop would be lost. Example: a loop of three rows is counted twice in data() and
		// once here.
		if(fInShifts){
			StringBuffer buf=new StringBuffer();
			buf.append(fLastRow.isotope<0?"UNKNOWN ISOTOPE ":Integer.toString(fLastRow.isotope));
			buf.append(fLastRow.atype==null?"NO ATOM TYPE":fLastRow.atype);
			buf.append(' ');
			buf.append(fDatumTypes[0]);
			boolean found=false;
			for(int j=0;j<fList.size();++j){
				if(fList.get(j).type.equals(buf.toString())){
					fList.get(j).count+=1;
					found=true;
					break;
				}
			}
			if(!found){
				fList.add(new Datum(buf,1));
			}
			return false;
		}
		return false;
	}

	/*********************************************************************************
		Count shift rows and other datum items
		@param	d	Data item node
		@return false
	*********************************************************************************/
	public boolean data(DataItemNode d){
		int i=0;
		// The entry ID is stored and the item is not counted as a datum.
		if(d.getName().equals(TAG_ENTRYID)){
			fEntryId=d.getValue();
			return false;
		}
		// A new marker tag means the previous row is complete, so it is counted now. Example:
		// isotope 13 and atom type C give the key "13C " followed by fDatumTypes[0]; a missing
		// isotope or type is spelled out in the key instead.
		if(d.getName().equals(fDatumTags[0])){
			if(!fFirstRow){
				StringBuffer buf=new StringBuffer();
				if(fLastRow.isotope<0){
					buf.append("UNKNOWN ISOTOPE ");
				}else{
					buf.append(fLastRow.isotope);
				}
				if(fLastRow.atype==null){
					buf.append("NO ATOM TYPE");
				}else{
					buf.append(fLastRow.atype);
				}
				buf.append(' ');
				buf.append(fDatumTypes[0]);
				boolean found=false;
				for(int j=0;j<fList.size();++j){
					if(fList.get(j).type.equals(buf.toString())){
						fList.get(j).count+=1;
						found=true;
						break;
					}
				}
				if(!found){
					fList.add(new Datum(buf,1));
				}
			}else{
				fFirstRow=false;
				fInShifts=true;
			}
			// A fresh row starts with isotope -1 and no atom type, which the key falls back on
			// when the file omits either.
			fLastRow=new Row();
		}
		// Atom type and isotope are taken only after a marker has been seen in this loop, and
		// after the previous row was counted above, so they land in the new row.
		if(fInShifts){
			if(d.getName().equals(TAG_ATOMTYPE)){
				fLastRow.atype=d.getValue();
			}
			if(d.getName().equals(TAG_ATOMISOTOPE)){
				try{
					// A value that is not an integer is logged with ERRS[0] and leaves the isotope
					// at -1, so the row is counted under UNKNOWN ISOTOPE.
					fLastRow.isotope=Integer.parseInt(d.getValue());
				}catch(NumberFormatException nfe){
					fErrs.add(new Error(true,NUMBER,0,d.getValueLine(),ERRS[0]));
				}
			}
		}
		// Starts at 1 because index 0 is counted per row above. Each data item whose name matches
		// another datum tag adds one to that tag's type.
		for(i=1;i<fDatumTags.length;++i){
			if(fDatumTags[i].equals(d.getName())){
				boolean found=false;
				for(int j=0;j<fList.size();++j){
					if(fList.get(j).type.equals(fDatumTypes[i])){
						found=true;
						fList.get(j).count+=1;
						break;
					}
				}
				if(!found){
					fList.add(new Datum(fDatumTypes[i],1));
				}
			}
		}
		return false;
	}

	/*********************************************************************************
		Handle comment, should always return false
		@param	l	Line number where the comment occurred
		@param	c	Comment string
		@return false
	*********************************************************************************/
	public boolean comment(int l,String c){
		return false;
	}

	/*********************************************************************************
		Handle start of data, should always return false
		@param	l	Line number where the data started
		@param	id	Data name
		@return false
	*********************************************************************************/
	public boolean startData(int l,String id){
		return false;
	}

	/*********************************************************************************
		Handle end of data
		@param	l	Line number where the data ended
		@param	id	Data name
	*********************************************************************************/
	public void endData(int l,String id){
	}

	/*********************************************************************************
		Handle start of saveframe, should always return false
		@param	l	Line number where the saveframe started
		@param	id	Saveframe name
		@return false
	*********************************************************************************/
	public boolean startSaveFrame(int l,String id){
		return false;
	}

	/*********************************************************************************
		Handle end of saveframe, should always return false
		@param	l	Line number where the saveframe ended
		@param	id	Saveframe name
		@return false
	*********************************************************************************/
	public boolean endSaveFrame(int l,String id){
		return false;
	}

	/**
	 * Atom type and isotope of one row; null and -1 mean not yet seen.
	 */
	class Row{
		String atype=null;
		int isotope=-1;
	}

	/**
	 * One output row: the string written to _Datum.Type and its running count.
	 */
	class Datum{
		String type=null;
		int count=0;

		Datum(StringBuffer typ,int ct){
			type=typ.toString();
			count=ct;
		}

		Datum(String typ,int ct){
			type=typ;
			count=ct;
		}
	}
}
