// Stands in for the outside STAR parser library (sansj): a small hand-written STAR scanner with
// only the members the project calls.
package EDU.syriria.sansj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Splits STAR text into tokens. yylex() returns -1 at end of input, 0 for an error, 2 for a
 * comment, 3 data_NAME, 4 save_ (frame end), 5 save_NAME, 6 loop_, 7 stop_, 8 a tag, and for
 * values 9 'single', 10 "double", 11 ;text field;, 12 $framecode, 13 non-quoted.
 * Lines and columns are 1-based and point at the start of the token.
 */
public class STARLexer {
    private final Reader fIn;
    private final BufferedReader fLines;
    private String fLn = "";        // current line without its terminator, null at end of input
    private int fLineNo = 0, fPos = 0;
    private int fLine = 0, fCol = 0;
    private String fText = "", fRaw = "";

    public STARLexer(Reader in) {
        fIn = in;
        fLines = new BufferedReader(in);
    }

    private boolean nextLine() throws IOException {
        fLn = fLines.readLine();
        fPos = 0;
        if (fLn == null) return false;
        fLineNo++;
        return true;
    }

    private int token(int code, String raw, String text) {
        fRaw = raw;
        fText = text;
        return code;
    }

    public int yylex() throws IOException {
        while (true) {
            if (fLn == null) {
                fLine = fLineNo;
                fCol = 0;
                return token(-1, "", "");
            }
            while (fPos < fLn.length() && Character.isWhitespace(fLn.charAt(fPos))) fPos++;
            if (fPos >= fLn.length()) {
                nextLine();
                continue;
            }
            break;
        }
        fLine = fLineNo;
        fCol = fPos + 1;
        int start = fPos;
        char c = fLn.charAt(start);
        if (c == ';' && start == 0) {                 // text field up to the next line starting with ;
            StringBuilder b = new StringBuilder(fLn.substring(1));
            boolean empty = true;
            while (true) {
                if (!nextLine()) {
                    fLn = "";
                    return token(0, ";", "unterminated text field");
                }
                if (fLn.startsWith(";")) break;
                b.append('\n').append(fLn);
                empty = false;
            }
            fPos = 1;
            String text = (empty && b.length() == 0) ? "\n" : b.toString();
            return token(11, ";" + b + "\n;", text);
        }
        if (c == '#') {
            fPos = fLn.length();
            String s = fLn.substring(start);
            return token(2, s, s);
        }
        if (c == '\'' || c == '"') {                  // ends at the first same quote before a blank
            for (int j = start + 1; j < fLn.length(); j++)
                if (fLn.charAt(j) == c && (j + 1 == fLn.length() || Character.isWhitespace(fLn.charAt(j + 1)))) {
                    fPos = j + 1;
                    return token(c == '\'' ? 9 : 10, fLn.substring(start, j + 1), fLn.substring(start + 1, j));
                }
            fPos = fLn.length();
            String s = fLn.substring(start);
            return token(0, s, "unterminated quote");
        }
        int end = start;
        while (end < fLn.length() && !Character.isWhitespace(fLn.charAt(end))) end++;
        fPos = end;
        String w = fLn.substring(start, end); // reserved words are matched in lower case only
        if (c == '_') return token(8, w, w);
        if (w.startsWith("data_")) return token(3, w, w.substring(5));
        if (w.equals("save_")) return token(4, w, "");
        if (w.startsWith("save_")) return token(5, w, w.substring(5));
        if (w.equals("loop_")) return token(6, w, w);
        if (w.equals("stop_")) return token(7, w, w);
        if (w.equals("global_")) return token(0, w, "global_ is not supported");
        if (c == '$' && w.length() > 1) return token(12, w, w.substring(1));
        return token(13, w, w);
    }

    /** The token as written. */
    public String yytext() { return fRaw; }

    /**
     * The token's content: a value without its delimiters (a text field keeps the line break after
     * its opening ;), a block or frame name without data_ or save_, or an error message.
     */
    public String getText() { return fText; }

    public int getLine() { return fLine; }

    public int getColumn() { return fCol; }

    public void yyclose() throws IOException { fIn.close(); }
}
