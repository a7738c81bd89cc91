/*
 * Sets the delimiter field to 12 on every stored value whose tag is a framecode tag. edit checks
 * each tag with a non-null SEQ using Entry.isFramecode, then runs one update per matching tag ID
 * and commits once after the loop. Database or STARdb failures are printed and recorded as
 * critical errors, and edit returns false. main picks a configuration, connects, runs edit, prints
 * the sorted errors and exits with status 1 when edit fails.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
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

public class MarkFramecodeValues extends EditingFunction
{
    public static final int NUMBER = 73;

    public MarkFramecodeValues(ErrorList errs, Config conf, Stardb star)
    {
        super(errs, conf, star);
        fNum = NUMBER;
        fName = className(this.getClass().getName());
        init(NUMBER);
    }

    public boolean edit(boolean interactive)
    {
        try
        {
            // One prepared update is reused for every matching tag, and only the TAGID parameter
            // changes between runs.
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("UPDATE ENTRYVALS SET DELIMITER=");
            sbuf.append(12);
            sbuf.append(" WHERE TAGID=?");
            PreparedStatement pstat =
                fStar.getPreparedStatement(sbuf.toString());

            Statement stat = fStar.getQueryStatement();

            // Only tags with a SEQ value are candidates. With no rows, nothing is updated, but the
            // commit still runs and edit returns true.
            ResultSet rs = stat.executeQuery(
                "SELECT ID FROM ENTRYTAGS WHERE SEQ IS NOT NULL");
            while (rs.next())
            {
                if (Entry.isFramecode(fStar, rs.getInt(1)))
                {
                    pstat.setInt(1, rs.getInt(1));
                    pstat.executeUpdate();
                }
            }
            rs.close();
            stat.close();
            // The commit follows the whole loop, so an exception partway through leaves the
            // earlier updates uncommitted.
            pstat.getConnection().commit();
            pstat.close();
            return true;
        }
        catch (SQLException e)
        {
            System.err.println(e);
            e.printStackTrace();
            if (fErrs != null)
            {
                fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1,
                    "DB exception, check error output"));
            }
            return false;
        }
        catch (sdbException e)
        {
            System.err.println(e);
            e.printStackTrace();
            if (fErrs != null)
            {
                fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1,
                    "STARdb exception, check error output"));
            }
            return false;
        }
    }

    public static void main(String args[])
    {
        long start = System.currentTimeMillis();
        ErrorList errs = new ErrorList();
        Config conf;
        // The only argument read is the first one, which is either -h for usage or a configuration
        // file path.
        if (args.length > 0)
        {
            if (args[0].equals("-h"))
            {
                System.err.print("Usage: java ");
                System.err.print(MarkFramecodeValues.class.getName());
                System.err.println(" [config file]");
                return;
            }
            conf = new Config(args[0]);
        }
        else { conf = new Config(); }
        Stardb star = new Star_DB(conf.getProperties());
        MarkFramecodeValues function = new MarkFramecodeValues(errs, conf, star);
        // Connecting must come before edit, because edit gets its statements from this connection.
        star.connect(true);
        System.err.printf("DB open: %d ms\n", System.currentTimeMillis() - start);
        boolean rc = function.edit(false);
        System.err.printf("Edited: %d ms\n", System.currentTimeMillis() - start);
        star.disconnect();
        if (errs.size() > 0)
        {
            errs.sort();
            errs.printErrors(System.out);
        }
        System.err.printf("Elapsed: %d ms\n", System.currentTimeMillis() - start);
        // The exit status depends only on edit's return value, so logged non-critical errors still
        // exit normally.
        if (!rc) { System.exit(1); }
    }
}
