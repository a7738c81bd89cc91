package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * <p>Checks complex tag dependencies.  This function is checking for the following
 * conditions: </p><ol>
 * <li>If tag A is present then tag B can't be present.</li>
 * <li>If tag A is present then tag B must have a value.</li>
 * <li>If tag A is present then tag B is mandatory.</li>
 * </ol>
 */
public class CheckTagDeps extends ValidationFunction {

  /////////////////
  // Static data //
  /////////////////

  /** The check number. */
  public static final int NUMBER = 3;

  /**
   * Indexed by error number: 0 for a conflict, 1 for a required value, 2 for a missing mandatory
   * tag. The order must match the numbers passed to Error.
   */
  public static final String[] ERRS = {
    "Conflicting tags: ",
    "Value required for tag ",
    "Mandatory tag not found: ",
  };

  /////////////////
  // Constructor //
  /////////////////

  /** Constructs the object. */
  public CheckTagDeps (ErrorList errs, Config conf) {
    super(errs, conf);
    
    fNum = new Integer(CheckTagDeps.NUMBER);
    fName = ValidationFunction.className(getClass().getName());
    init(CheckTagDeps.NUMBER);
  }


  ////////////////////
  // Public methods //
  ////////////////////

  /** Executes the validation test.
      @param conn A database connection.
      @return Boolean <code>true</code> if the data passed the test, <code>false</code> otherwise.
   */
  @Override
  public boolean validate(Connection conn) {
    boolean rc = true;
    ResultSet rs1 = null;
    ResultSet rs2 = null;
    ResultSet rs3 = null;
    StringBuffer sql = new StringBuffer(); // For easing SQL statements.

    try {
      // Three statements are needed because rs1 stays open while the others run, and re-executing
      // a Statement closes its previous ResultSet.
      Statement stat1 = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      Statement stat2 = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      Statement stat3 = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      //grab the dependency list
      rs1 = stat1.executeQuery("SELECT d.CTLSEQ, d.CTLVALUE, d.MANDATORY,"
                               +" d.SEQ, t.ID, t.NAME, v.VAL"
			       +" FROM TAGDEPS d, ENTRYTAGS t, ENTRYVALS v"
			       +" WHERE d.CTLSEQ = t.SEQ AND t.ID = v.TAGID"
			       +" ORDER BY v.LINE");
      while(rs1.next()) {
	//look for mandatory and prohibited tags
        String ctlValue = rs1.getString(2);	//ctlvalue from TAGDEPS
        if (!rs1.wasNull()) {
          String value = rs1.getString(7);
          if (rs1.wasNull() || !ctlValue.equals(value))
            continue;
        }

	// 'I' reports any dependent tag present as a conflict. 'V' requires each dependent tag to have
	// a value. 'M' and 'V' report the dependent tag as missing when it is absent.
	char flag = rs1.getString(3).charAt(0); //aka mandatory

	sql.setLength(0); //clear
        sql.append("SELECT t.ID, t.LINE, t.NAME, v.VAL, v.LINE FROM ENTRYTAGS t,"
                   +" ENTRYVALS v WHERE t.SEQ = ");
        sql.append(rs1.getInt(4)); //dependency
        sql.append(" AND t.ID = v.TAGID ORDER BY v.LINE");

	rs2 = stat2.executeQuery(sql.toString());
        if (rs2.next()) {

	  do { //a dependent tag is found
            if (flag == 'I') {
              sql.setLength(0); //clear
              sql.append(CheckTagDeps.ERRS[0]);
              sql.append(rs2.getString(3));
              sql.append(" and ");
              sql.append(rs1.getString(6));

              fErrs.add(new Error(true, CheckTagDeps.NUMBER, 0, rs2.getInt(2), sql.toString()));

              rc = false;
            }
            else if (flag == 'V') {
              // The value itself is unused and is read only so that wasNull can be tested.
              rs2.getString(4); //value
              if (rs2.wasNull()) {
                sql.setLength(0); //clear
                sql.append(CheckTagDeps.ERRS[1]);
                sql.append(rs2.getString(3));

                fErrs.add(new Error(true, CheckTagDeps.NUMBER, 1, rs2.getInt(5), sql.toString()));

                rc = false;
              }
            }
	  } while(rs2.next());
	}
        else if (flag == 'M' || flag == 'V') { //mandatory or variable
	  sql.setLength(0); //clear
          sql.append("SELECT TAGNAME FROM TAGS WHERE SEQ = ");
          sql.append(rs1.getInt(4));
          String tagName = null;
          rs3 = stat3.executeQuery(sql.toString());
          if (rs3.next()) {
            tagName = rs3.getString(1);
            if (rs3.wasNull())
              tagName = null;
          }

          //error line number
          sql.setLength(0); //clear
          // The missing tag gets the line of the first entry tag with a higher SEQ, which is where
          // it would have appeared. The line stays 0 if there is no such tag.
          sql.append("SELECT LINE FROM ENTRYTAGS WHERE SEQ > ");
          sql.append(rs1.getInt(4));
          sql.append(" ORDER BY SEQ");
	  rs3 = stat3.executeQuery(sql.toString());

	  Error err = new Error(true, CheckTagDeps.NUMBER, 2, 0, null);
          if (rs3.next())
	    err.setLineNum(rs3.getInt(1));
          sql.setLength(0); //clear
          sql.append(CheckTagDeps.ERRS[2]);
          // When the dictionary has no name for this SEQ, the SEQ number itself is printed.
          if (tagName == null) //use the sequentially equivalent tag
            sql.append(rs1.getString(4));
          else
            sql.append(tagName);
          err.setMessage(sql.toString());

	  fErrs.add(err);
          rc = false;
	}
      }

      stat1.close();
      stat2.close();
      stat3.close();
    }
    catch(Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      fErrs.add(new Error(true, CheckTagDeps.NUMBER, -1, -1,
                          "DB exception, check error output"));
      rc = false;
    }

    return rc;
  }


  //////////
  // Main //
  //////////

  /** Use for testing. */
  public static void main(String[] args) {
    long start = System.currentTimeMillis();

    ErrorList errs = new ErrorList();


    Config conf = null;
    if (args.length > 0) { //usually there is some sort of argument
      if (args[0].equals("-h")) {
        System.err.println("Usage: java EDU.syriria.validator.functions.CheckTagDeps [config file]");
        System.err.println("Error messages:");

        for (int i = 0; i < CheckTagDeps.ERRS.length; i++) {
          System.err.println(CheckTagDeps.ERRS[i]);
        }

        return;
      }

      conf = new Config(args[0]);
    }
    else //no arg
      conf = new Config();

    Stardb star = new Star_DB(conf.getProperties());
    CheckTagDeps chk = new CheckTagDeps(errs, conf);
    star.connect(true);
    System.err.println("DB open: "+(System.currentTimeMillis()-start));
    chk.validate(star.getConnection());
    System.err.println("Validated: "+(System.currentTimeMillis()-start));
    star.disconnect();

    if (errs.size() > 0) {
      //will sort by line number, function number, error number
      errs.sort();

      //get these errors now
      errs.printErrors(System.out);
    }
    System.err.println("Elapsed: "+(System.currentTimeMillis()-start));
  }

}
