package EDU.syriria.nmrstar.utils;

 /**
 * This class takes Strings and formats them for presentation in
 * the NMR-STAR text format. Since the rules for how to do this are
 * tricky, and fairly intricate, this should be
 * used whenever an application will be printing data that may have
 * an ambiguous format.
 *
 */

public class QuoteString {

    /**
     * This method figures out if a string needs to be quoted, and, if so,
     * what quote delimter to use. Used for STAR files.
     *
     * @return the String.
     */

   public static String quoteForSTAR(String str) {

      StringBuffer buf = new StringBuffer();

      // A null or empty string gets 13 and is appended unchanged, so null comes back as the text
      // "null", which is what StringBuffer.append writes for a null String.
      int q = findSTARQuoteStyle(str);
      
      switch(q) {

      case 9: // single quotes
	  buf.append('\'');
	  buf.append(str);
	  buf.append('\'');
	  break;

      case 10: // double quotes
	  buf.append('\"');
	  buf.append(str);
	  buf.append('\"');
	  break;

      case 11: // semicolon-delimited text
	  // Text form puts each semicolon on its own line: "a\nb" becomes "\n;\na\nb\n;".
	  buf.append("\n;\n");
	  buf.append(str);
	  buf.append("\n;");
	  break;

      default:
	  buf.append(str);
      }
	
      return buf.toString();
   }

    /**
     * This method figures out if a STAR string needs to be quoted, and, if so,
     * what quote delimter to use.
     *
     * @return an integer flag for how to quote the string: 9 for single
     * quotes, 10 for double quotes, 11 for semicolon-delimited text,
     * 13 for no quotes.
     */


    public static int findSTARQuoteStyle(String str) {

      boolean has_whitespace; 
      boolean has_nl;
      boolean has_dq; 
      boolean has_sq;
      int spc;
      int tab;
      int dq;
      int sq;


      if(str == null || str.length() < 1)
	  return 13;

      spc = str.indexOf(' ');
      tab = str.indexOf("\t");
         
      has_whitespace = (spc > -1 || tab > -1);
      has_nl = (str.indexOf("\n") > -1);
      has_dq = false;

      // A quote only counts at the very start or right after a space: "it's" has none, "a 'b" has
      // one.
      dq = str.indexOf('\"');
      if(dq == 0)
	  has_dq = true;
      else {
	  dq = str.indexOf(" \"");
	  if(dq > -1) has_dq = true;
      }
           
      has_sq = false;
      sq = str.indexOf('\'');
      if(sq == 0) {
	  has_sq = true;
      }
      else {
	  sq = str.indexOf(" '");
	  if(sq > -1) has_sq = true;
      }
           
      // A newline always forces text form, and so does a word-leading single quote together with a
      // word-leading double quote. Otherwise the delimiter is the quote kind that does not lead a
      // word.
      if(has_nl) return 11;
      else if(has_sq && has_dq) return 11;
      else if(has_sq && ! has_dq) return 10;
      else if(! has_sq && has_dq) return 9;
      else if(has_whitespace && has_sq && has_dq) return 11;
      else if(has_whitespace && has_dq) return 9;
      else if(has_whitespace) return 10;
      else if(str.charAt(0) == '_')  /* means it is a tag and must be quoted */
	  return 10;
      else 
	  return 13;

      // No analysis of reserved words here.
   }


    /**
     * This method puts a string in quotes for storing in character
     * type or text type values in SQL.  It is simple compared to
     * the STAR quoting - it escapes single quotes, that is all it
     * does. It also returns 'NULL' if the initial string is null or the
     * single character '.'
     */

    public static String quoteForDB(String str) {
        // A lone "." maps to SQL NULL, the same as a null string.
        if(str == null || str.equals(".")) return "NULL";

        StringBuffer buf = new StringBuffer();

        buf.append('\'');
        for(int i = 0; i < str.length(); i++) {
            buf.append(str.charAt(i));
            // Each single quote is doubled, so it's becomes 'it''s'.
            if(str.charAt(i) == '\'') buf.append("'");
        }

        buf.append('\'');
        return buf.toString();
    }

    /**
     * Passes each arg to quote and prints it.
     * Cheesy test routine.
     */

    public static void main(String args[]) {

       for(int i = 0; i < args.length; i++) {
            System.out.println(quote(args[i]));
       }
    }


    /**
     * A method for quoting STAR strings. Actually calls quoteForSTAR.
     * @see #quoteForSTAR
     */

    public static String quote(String str) {
       return quoteForSTAR(str);
    }


}
