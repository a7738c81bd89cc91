/*
 * Fills missing row-index values in entry loops. edit lists every loop id from ENTRYLOOPS in
 * ascending order and calls reindexLoop for each. reindexLoop looks in that loop for a tag whose
 * dictionary entry has ROWIDXFLAG='Y' and whose value is empty, '.' or '?'. If it finds one, it
 * rewrites that tag's value in every row with a running number in LOOPROW order and commits once
 * per loop. setSelected ties the selection to the Stardb reindex flag, and main runs the function
 * once against a configured database.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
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
 * Reindexing rows in a loop whenever necessary (loop has RowIndx-flagged tags and the tag values are missing).
 */
public class AddRowIndexes extends EditingFunction {

  private static final boolean DEBUG = false;
  public static final int NUMBER = 85;

  public AddRowIndexes(ErrorList errs, Config conf, Stardb star) {
    super(errs, conf, star);

    fNum = NUMBER;
    fName = className(this.getClass().getName());
    init(NUMBER);
  }

  /**
   * Add row indexes to relevant loops.
   *
   * @return <code>true</code> if everything goes fine
   */

  public boolean edit(boolean interactive) {
    try {
      Statement stmt = fStar.getQueryStatement();

      ResultSet rs = stmt.executeQuery("SELECT ID FROM ENTRYLOOPS ORDER BY ID");

      // An SQLException from any loop ends the whole pass and is reported as one CRIT error; loops
      // committed before it keep their new values.
      while (rs.next())
        reindexLoop(rs.getInt(1));

      rs.close();
      stmt.close();
      return true;
    } catch (SQLException e) {
      fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "DB exception, check error output"));
      System.err.println(e);
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Only the first tag row the query returns is used, so at most one tag per loop is renumbered
   * per call.
   */
  public void reindexLoop(int id) throws SQLException {
    // get tag id for the first RowIndx-enabled tag
    StringBuffer sql = new StringBuffer("SELECT v.TAGID FROM ENTRYVALS v "+
      "JOIN ENTRYTAGS t ON t.ID=v.TAGID JOIN TAGS d ON d.SEQ=t.SEQ WHERE "+
      "v.LOOPID=");
    
    sql.append(id);
    sql.append(" AND (v.VAL IS NULL OR v.VAL='.' OR v.VAL='?') AND d.ROWIDXFLAG='Y'");

    Statement stmt = fStar.getQueryStatement();
    ResultSet rs = stmt.executeQuery(sql.toString());
    // The buffer is emptied so it can be reused to build the update statement.
    sql.setLength(0);

    if (!rs.next()) {
      rs.close();
      stmt.close();
      return; // does not have RowIndx-enabled tags
    }

    // The update is bound to this tag, so only its values change in each row.
    int tid = rs.getInt(1);
    sql.append("UPDATE ENTRYVALS SET VAL=? WHERE TAGID=");
    sql.append(tid);
    sql.append(" AND LOOPROW=?");

    PreparedStatement ps = fStar.getPreparedStatement(sql.toString());
    sql.setLength(0);
    sql.append("SELECT DISTINCT LOOPROW FROM ENTRYVALS WHERE LOOPID=");
    sql.append(id);
    sql.append(" ORDER BY LOOPROW");

    ResultSet lrows = stmt.executeQuery(sql.toString());
    // Indexes run densely from 1 whatever the stored LOOPROW numbers are: rows 3, 7 and 9 get
    // values 1, 2 and 3. Every row's value for the tag is overwritten, not only the missing ones.
    int i = 1;

    while (lrows.next()) {
      int r = lrows.getInt(1);

      ps.setInt(1, i++);
      ps.setInt(2, r);

      ps.executeUpdate();
    }

    // The commit runs on the prepared statement's connection after all rows of the loop are
    // updated, so a loop's numbering is committed as a unit.
    ps.getConnection().commit();
    ps.close();
    lrows.close();
    stmt.close();
  }

  /**
   * Sets whether an editing operation is selected - the fStar's respective
   * flag set.
   *
   * @param sel editing operation is taken if <code>sel</code> is <code>true</code>
   */
  public void setSelected(boolean sel) {
    fSelected = sel;
    // Besides the local flag, the Stardb's reindex-loops flag is set to the same value.
    fStar.setReindexLoops(sel);
  }

  /*
   * self-test
   */
  public static void main(String[] args) {
    long start = System.currentTimeMillis();
    ErrorList errs = new ErrorList();
    Config conf;

    if (args.length > 0) {
      if (args[0].equals("-h")) {
        System.err.println("Usage: java EDU.syriria.validator.functions.AddRowIndexes [config file]");
        return;
      } else
        conf = new Config(args[0]);
    } else
      conf = new Config();

    Stardb star = new Star_DB(conf.getProperties());
    AddRowIndexes ri = new AddRowIndexes(errs, conf, star);

    star.connect(true);
    System.err.printf("DB open: %d ms\n", (System.currentTimeMillis() - start));

    boolean rc = ri.edit(false);
    System.err.printf("Edited: %d ms\n", (System.currentTimeMillis() - start));
    star.disconnect();

    if (errs.size() > 0) {
      errs.sort();
      errs.printErrors(System.out);
    }
    System.err.printf("Elapsed: %d ms\n", (System.currentTimeMillis() - start));

    if (!rc) System.exit(1);
  }
}
