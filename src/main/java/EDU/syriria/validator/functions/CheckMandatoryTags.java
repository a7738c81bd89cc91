package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Dictionary;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
Table with instructions on what to do:

mandatory flag in TAGS table:

Code    Meaning
'M' == mandatory
'C' == conditional mandatory
'O' == optional
'I' == ignored
'R' == Always mandatory with a value.
'L' == loop-mandatory tag
'N' == nil
'V' == Value-mandatory (tag can be omitted if all the tags in the category are omitted)

Also need to check loop_is_mandatory table:

-- table to store loop-mandatory metadata tag pairs
-- the parent tag will be enclosed in the same loop as the child tag
-- for instance, if the tags list shows that "tag-a" is mandatory
-- and "tag-b" is loop mandatory, then the two tags *MUST* appear in
-- the same loop. If tag-b appears in a different loop in the entry
-- then error must be signalled that tag-a is missing
-- what happens if tag-b is not present at all ? - no issue then
*/

public class CheckMandatoryTags extends ValidationFunction
{
  /**
   * Error subcodes used below: 0 missing tag, 1 missing value, 4 missing loop-mandatory tag, 6
   * unknown mandatory code, -1 exception.
   */
  private static final boolean DEBUG = false;
  public static final int NUMBER = 2;
  
  public CheckMandatoryTags(ErrorList list, Config config)
  {
    super(list, config);
    fNum = NUMBER;
    fName = className(getClass().getName());
    init(NUMBER);
  }

  /**
   * Checks every metadata tag the dictionary defines for category sfCat against the tags stored
   * for saveframe id. The value of line is the fallback error line when no better position is
   * known.
   */
  private void checkAllTags(Connection db, String sfCat, int id, int line)
    throws SQLException
  {
//  might need only the first value
    PreparedStatement valQuery = null;
    ResultSet valRs = null;
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT t.NAME,v.LINE,v.VAL ");
    sb.append("FROM ENTRYTAGS t ");
    sb.append("JOIN ENTRYVALS v ");
    sb.append("ON v.TAGID=t.ID ");
    sb.append("WHERE t.SFID=");
    sb.append(id);
    sb.append(" AND t.SEQ=?");
    // The saveframe id is built into the text, so one statement serves every tag of this
    // saveframe; only the tag sequence is bound per row.
    valQuery = db.prepareStatement(sb.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                                   ResultSet.CONCUR_READ_ONLY);
    sb.setLength(0);
    sb.append("SELECT SEQ,TAGNAME,MANDATORY,LOOPMANDATORY,SFIDFLAG ");
    sb.append("FROM TAGS ");
    sb.append("WHERE SFCAT=?");
    sb.append(" AND METADATA='Y' ");
    sb.append("ORDER BY SEQ");
    PreparedStatement tagQuery = db.prepareStatement(sb.toString(),
                                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                                            ResultSet.CONCUR_READ_ONLY);
    tagQuery.setString(1, sfCat);
    ResultSet tagRs = tagQuery.executeQuery();
    while (tagRs.next())
    {
      // The column is read before wasNull() because wasNull() reports on the last column read.
      // Tags flagged 'Y' here are skipped entirely.
      tagRs.getString(5);
      if (!tagRs.wasNull() && tagRs.getString(5).charAt(0) == 'Y')
      {
        continue;
      }
      // A per-saveframe override wins over the MANDATORY column; '\0' means there is none.
      char action = Dictionary.checkOverride(db, sfCat, id, tagRs.getInt(1));
      if (action == '\0') /* no override found */
      {
        action = tagRs.getString(3).charAt(0);
      }
/*
  if the tag is mandatory or conditional mendatory and its loop 
  mandatory column is also set and the dictionary does not require for
  the tag to be ignored then check if the partner loop tags 
  is present. If not then flag with L code

  Same check also is necessary when the tag is flagged as optional in the
  base dictionary. have to make sure that if the tag is present then the
  partner tag is present as well
*/
      tagRs.getString(4);
      // The upgrade to 'L' applies to any code except 'I', so an optional tag can still become
      // loop-mandatory. A loopAction of 'I', 'O' or '\0' leaves the code unchanged.
      if (!tagRs.wasNull() &&
          tagRs.getString(4).charAt(0) == 'Y' &&
          action != 'I'
         )
      {
        char loopAction = Dictionary.checkLoopMandatory(db, id, tagRs.getString(2));
        if (loopAction != 'I' && loopAction != 'O' && loopAction != '\0')
        {
          action = 'L';
        }
      }
      valQuery.setInt(1, tagRs.getInt(1));
      valRs = valQuery.executeQuery();
      // The tag counts as present when at least one value row exists for it in this saveframe.
      boolean found = valRs.next();
      // A value-mandatory tag may be left out when no tag of its category is in the saveframe.
      if (action == 'V' && !found)
      {
        PreparedStatement catQuery = db.prepareStatement("SELECT ID FROM ENTRYTAGS WHERE SFID=? AND NAME LIKE ?");
        catQuery.setInt(1, id);
        catQuery.setString(2, tagRs.getString(2).substring(0, tagRs.getString(2).indexOf('.') + 1) + "%");
        if (!catQuery.executeQuery().next()) action = 'O';
        catQuery.close();
      }
      switch (action)
      {
        case 'M':
        case 'C':
          if (!found)
          {
            int errLine = Dictionary.getMissingTagLine(db, sfCat, id,
                                                       tagRs.getInt(1));
            // A negative line from the dictionary falls back to the saveframe's own line.
            if (errLine < 0) errLine = line;
            fErrs.add(new Error(Severity.ERR, NUMBER, 0,
                                errLine,
                                "Missing tag: %s", tagRs.getString(2)));
          }
          break;
        case 'O':
        case 'I':
          break;
        case 'R':
        case 'V':
// if the tag is found but is missing a value, still an error
// can't have a "?" as the value either
          if (!found)
          {
            int errLine = Dictionary.getMissingTagLine(db, sfCat, id,
                                                       tagRs.getInt(1));
            if (errLine < 0) errLine = line;
            fErrs.add(new Error(Severity.ERR, NUMBER, 0,
                                errLine,
                                "Missing tag that requires a value: %s",
                                tagRs.getString(2)));
          }
          else
          {
            // Only the first value row is examined. A null value, or "?" or "." after trimming,
            // counts as missing and is reported at that value's line.
            valRs.getString(3);
            if (valRs.wasNull() ||
                valRs.getString(3).trim().equals("?") ||
                valRs.getString(3).trim().equals("."))
            {
              fErrs.add(new Error(Severity.ERR, NUMBER, 1,
                                  valRs.getInt(2),
                                  "Missing value for tag: %s",
                                  tagRs.getString(2)));
            }
          }
          break;
        case 'L':
          if (!found)
          {
            int errLine = Dictionary.getMissingTagLine(db, sfCat, id,
                                                       tagRs.getInt(1));
            if (errLine < 0) errLine = line;
            fErrs.add(new Error(Severity.ERR, NUMBER, 4,
                                errLine,
                                "Missing loop-mandatory tag: %s",
                                tagRs.getString(2)));
          }
          break;
        // Any code without a case above, including 'N', ends up here and is reported as critical.
        default:
          int errLine = Dictionary.getMissingTagLine(db, sfCat, id,
                                                     tagRs.getInt(1));
          if (errLine < 0) errLine = line;
          fErrs.add(new Error(Severity.CRIT, NUMBER, 6,
                              errLine,
                              "Dictionary error: wrong mandatory code for %s",
                              tagRs.getString(2)));
          break;
      }
    }
    if (valRs != null) valRs.close();
    valQuery.close();
    tagRs.close();
    tagQuery.close();
  }
  
  /**
   * Visits every saveframe that has a category, in id order. The first exception ends the run with
   * one critical error at line -1 and a false result; errors already added are kept.
   */
  @Override
  public boolean validate(Connection db)
  {
    boolean result = true;
    try
    {
      Statement stmt = db.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                          ResultSet.CONCUR_READ_ONLY);
      String query = "SELECT CATEGORY,ID,LINE " +
                     " FROM ENTRYSFS " +
                     "WHERE CATEGORY IS NOT NULL ORDER BY ID";
      ResultSet rs = stmt.executeQuery(query);
      while (rs.next())
      {
        checkAllTags(db, rs.getString(1), rs.getInt(2), rs.getInt(3));
      }
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      e.printStackTrace();
      fErrs.add(new Error(Severity.CRIT, NUMBER, -1,
                          -1, "Caught exception, check error output"));

      result = false;
    }
    return result;
  }

  public static void main(String[] args)
  {
    // The timings printed below are cumulative from this point, not per step.
    long start = System.currentTimeMillis();
    Config conf;
    if (args.length > 0)
    {
      if (args[0].equals("-h"))
      {
        System.err.println("Usage: java EDU.syriria.validator.functions.CheckMandatoryTags [config file]");
        return;
      }
      conf = new Config(args[0]);
    }
    else
    {
      conf = new Config();
    }
    ErrorList list = new ErrorList();
    Stardb db = new Star_DB(conf.getProperties());
    CheckMandatoryTags cmt = new CheckMandatoryTags(list, conf);
    db.connect(true);
    System.err.println("DB open: " + (System.currentTimeMillis() - start));
    cmt.validate(db.getConnection());
    System.err.println("Validated: " + (System.currentTimeMillis() - start));
    db.disconnect();
    if (list.size() > 0)
    {
      list.sort();
      list.printErrors(System.out);
    }
    System.err.println("Elapsed: " + (System.currentTimeMillis() - start));
  }
}
