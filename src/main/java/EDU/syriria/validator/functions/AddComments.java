/*
 * Wraps the database-side comment adder as a numbered editing function: the constructor registers
 * number 200 and the class name through the base class, and edit hands the shared Stardb to a
 * stardb AddComments helper and returns that helper's result. The main method is a self-test that
 * loads a config, connects, runs edit once, prints any collected errors and timings, and exits
 * with status 1 when edit fails.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.ErrorList;

/**
 * Function for adding standard comments to the validated entry.
 */
public class AddComments extends EditingFunction {

  public static final int NUMBER=200;

  public AddComments (ErrorList errs, Config conf, Stardb star) {
    super(errs, conf, star);

    fNum = new Integer(NUMBER);
    fName = className(this.getClass().getName());
    init(NUMBER);
  }

  /**
   * Add standard comments to this entry.
   *
   * @return <code>true</code> if everything goes fine, <code>false</code>
   * otherwise
   */
  public boolean edit (boolean interactive) {
    EDU.syriria.stardb.AddComments ac = new EDU.syriria.stardb.AddComments(fStar);
    // The interactive argument is not passed on; the helper is called with false whatever the
    // caller asked for.
    return ac.addComments(false);
  }

  /*
   * self-test
   */
  public static void main (String[] args) {
    long start = System.currentTimeMillis();
    ErrorList errs = new ErrorList();
    Config conf;

    if (args.length > 0) {
      if (args[0].equals("-h")) {
        System.err.println("Usage: java EDU.syriria.validator.functions.AddComments [config file]");
        return;
      } else
        conf = new Config(args[0]);
    } else
      conf = new Config();

    Stardb star = new Star_DB(conf.getProperties());
    AddComments ac = new AddComments(errs, conf, star);

    // The database is connected only after the function is built and before edit runs.
    star.connect(true);
    System.err.println("DB open: " + (System.currentTimeMillis() - start));

    boolean rc = ac.edit(false);
    System.err.println("Edited: " + (System.currentTimeMillis() - start));
    star.disconnect();

    if (errs.size() > 0) {
      errs.sort();
      errs.printErrors(System.out);
    }
    System.err.println("Elapsed: " + (System.currentTimeMillis() - start));

    if (!rc) System.exit(1);
  }
}
