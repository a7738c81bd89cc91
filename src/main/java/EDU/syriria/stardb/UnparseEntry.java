/*
 * Command-line tool that builds a STAR data block from the database entry with UnparseToStarlib,
 * then parses STAR text to add data tags to that block through AddDataTags. It writes the block
 * with StarUnparser to stdout or a file. Sort and reindex flags are set on the Stardb before
 * connect, and the connection is closed after parsing, before output. The strip flag goes to both
 * the block builder and the tag adder. Errors collected while parsing are printed to stdout after
 * the output.
 */
package EDU.syriria.stardb;

import EDU.syriria.starlibj.BlockNode;
import EDU.syriria.starlibj.StarUnparser;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class UnparseEntry {

  private static final boolean DEBUG = false;

  public static void usage () {
    System.out.println ("Usage: java EDU.syriria.stardb.UnparseEntry [-h] [-c FILE] [-i FILE]" +
                        " [-o FILE] [-r] [-s] [-x]");
    System.out.println ("   -h: print this usage summary");
    System.out.println ("   -c FILE: use config file FILE instead of ~/validator.properties");
    System.out.println ("   -i FILE: input file (default: stdin)");
    System.out.println ("   -o FILE: output file (default: stdout)");
    System.out.println ("   -r: \"release\" output: do not strip Sf_ID tags");
    System.out.println ("   -s: sort saveframes and tags by dictionary sequence");
    System.out.println ("   -x: add loop row indexes if not already there");
  }


  public static void main (String[] args) {
    long now = System.currentTimeMillis ();
    try {
      String conffile = null;
      String infile = null;
      String outfile = null;
      // Sf_ID tags are stripped unless -r is given.
      boolean strip_sfids = true;
      boolean sort = false;
      boolean reindex = false;

      int opt;
      // "h" is listed in the options but has no case, so -h reaches the default branch, prints
      // usage and returns.
      Getopt g = new Getopt ("Unparse", args, "c:i:o:hrsx");
      while ((opt = g.getopt ()) != -1) {
        switch (opt) {
        case 'c':
          conffile = g.getOptarg ();
          break;
        case 'i':
          infile = g.getOptarg ();
          break;
        case 'o':
          outfile = g.getOptarg ();
          break;
        case 'r':
          strip_sfids = false;
          break;
        case 's':
          sort = true;
          break;
        case 'x':
          reindex = true;
          break;
        default:
          usage ();
          return;
        }
      }
      Stardb star;
      if (conffile == null)
        star = new Star_DB ();
      else {
        star = new Star_DB (conffile);
      }

      star.setSortTags (sort);
      star.setReindexLoops (reindex);
      star.connect (false);

      System.err.println ("DB open: " + (System.currentTimeMillis () - now));
      now = System.currentTimeMillis ();

      ErrorList errs = new ErrorList ();
      // data is the block that AddDataTags fills and StarUnparser writes.
      BlockNode data = UnparseToStarlib.createDataNode (star, strip_sfids);

      AddDataTags adt = new AddDataTags (data, star, strip_sfids);
      adt.setErrorList (errs);
      InputStreamReader in;
      if (infile == null) {
        in = new InputStreamReader (System.in, "ISO-8859-15");
      } else {
        in = new InputStreamReader (new FileInputStream (infile), "ISO-8859-15");
      }

      // Input is decoded as ISO-8859-15, from stdin when -i is not given.
      adt.parse (in);
      
      // Disconnected before the output is written; timing lines go to stderr, so they do not mix
      // with stdout output.
      star.disconnect ();
      StarUnparser unp;
      if (outfile == null) {
        unp = new StarUnparser (System.out);
      } else {
        unp = new StarUnparser (new FileOutputStream (outfile));
      }
      unp.writeOut (data, 0);

      if (errs.size () > 0)
        errs.printErrors (System.out);

      System.err.println ("Done: " + (System.currentTimeMillis () - now));
    } catch (Exception e) {
      System.err.println (e);
      e.printStackTrace ();
    }
  }


}
