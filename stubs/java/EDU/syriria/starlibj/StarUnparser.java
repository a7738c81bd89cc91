// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseEntry, the validator pipelines).
package EDU.syriria.starlibj;

import EDU.syriria.nmrstar.utils.QuoteString;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Writes a STAR tree as NMR-STAR text (ISO-8859-15), in the layout of stardb.Unparse and
 * stardb.LoopTable: free tags indented 4 with values in one column, loops indented 4 and 8 with
 * padded columns. The stream is flushed, never closed.
 */
public class StarUnparser {

    private static final int TABWIDTH = 4;
    private final Writer fOut;

    public StarUnparser(OutputStream out) {
        fOut = new OutputStreamWriter(out, Charset.forName("ISO-8859-15"));
    }

    /** Writes the block; indent is not used (every caller passes 0). */
    public void writeOut(BlockNode node, int indent) throws IOException {
        StringBuilder buf = new StringBuilder();
        buf.append(node.getLabel()).append("\n\n");
        for (SaveFrameNode sf : node.children()) {
            writeSaveFrame(buf, sf);
            fOut.write(buf.toString());
            buf.setLength(0);
        }
        fOut.write(buf.toString());
        fOut.flush();
    }

    private void writeSaveFrame(StringBuilder buf, SaveFrameNode sf) {
        buf.append(sf.getLabel()).append('\n');
        // the value column is the length of the longest free tag plus 4
        int valoffset = 0;
        for (StarNode kid : sf.children()) {
            if (kid instanceof DataItemNode) {
                valoffset = Math.max(valoffset, ((DataItemNode) kid).getLabel().length());
            }
        }
        valoffset += TABWIDTH;
        for (StarNode kid : sf.children()) {
            if (kid instanceof DataItemNode) {
                DataItemNode item = (DataItemNode) kid;
                pad(buf, TABWIDTH).append(item.getLabel());
                pad(buf, valoffset - item.getLabel().length());
                buf.append(format(item.getValue(), item.getDelim())).append('\n');
            }
            else if (kid instanceof DataLoopNode) {
                writeLoop(buf, (DataLoopNode) kid);
            }
        }
        buf.append("save_\n\n");
    }

    private void writeLoop(StringBuilder buf, DataLoopNode loop) {
        List<LoopNameListNode> levels = loop.getNames().children();
        LoopNameListNode names = levels.isEmpty() ? new LoopNameListNode() : levels.get(0);
        pad(buf.append('\n'), TABWIDTH).append("loop_\n");
        for (DataNameNode name : names.children()) {
            pad(buf, 2 * TABWIDTH).append(name.getLabel()).append('\n');
        }
        buf.append('\n');
        List<LoopRowNode> rows = loop.getRows().children();
        // each column is as wide as its longest value plus 4; text fields end the line instead
        int[] widths = new int[names.size()];
        for (LoopRowNode row : rows) {
            for (int i = 0; i < row.children().size() && i < widths.length; i++) {
                String val = format(row.elementAt(i).getValue(), row.elementAt(i).getDelim());
                if (!val.startsWith("\n")) {
                    widths[i] = Math.max(widths[i], val.length() + TABWIDTH);
                }
            }
        }
        for (LoopRowNode row : rows) {
            pad(buf, 2 * TABWIDTH);
            for (int i = 0; i < row.children().size(); i++) {
                String val = format(row.elementAt(i).getValue(), row.elementAt(i).getDelim());
                buf.append(val);
                if (val.startsWith("\n")) {
                    pad(buf.append('\n'), TABWIDTH);
                }
                else {
                    pad(buf, (i < widths.length ? widths[i] : TABWIDTH) - val.length());
                }
            }
            buf.append('\n');
        }
        pad(buf, TABWIDTH).append("stop_\n\n");
    }

    private static StringBuilder pad(StringBuilder buf, int n) {
        for (int i = 0; i < n; i++) {
            buf.append(' ');
        }
        return buf;
    }

    /**
     * A value as written: "." for null or empty, "$" before a framecode (delimiter 12), a
     * semicolon text field for delimiter 11 or multi-line text, else QuoteString's choice. Reserved
     * words and values starting with $, # or ; are quoted, and a quote style is dropped when its
     * quote character followed by whitespace occurs inside the value.
     */
    static String format(String v, int delim) {
        if (v == null || v.length() == 0) {
            return ".";
        }
        if (v.equals(".") || v.equals("?")) {
            return v;
        }
        if (delim == 12) {
            return "$" + v.replaceAll("\\s+", "_");
        }
        int style = QuoteString.findSTARQuoteStyle(v);
        int q = delim == 11 ? 11 : style;
        if (q == 13 && (v.toLowerCase().matches("(data_|save_|loop_|stop_|global_).*") || "$#;".indexOf(v.charAt(0)) >= 0)) {
            q = 10;
        }
        if (q == 10 && closes(v, '"')) {
            q = closes(v, '\'') ? 11 : 9;
        }
        if (q == 9 && closes(v, '\'')) {
            q = closes(v, '"') ? 11 : 10;
        }
        if (q == style) {
            return QuoteString.quoteForSTAR(v);
        }
        if (q == 11) {
            return "\n;\n" + v + "\n;";
        }
        char c = q == 9 ? '\'' : '"';
        return c + v + c;
    }

    /** True when quote c followed by whitespace occurs in v, which would end a c-quoted value. */
    private static boolean closes(String v, char c) {
        for (int i = v.indexOf(c); i >= 0 && i < v.length() - 1; i = v.indexOf(c, i + 1)) {
            if (Character.isWhitespace(v.charAt(i + 1))) {
                return true;
            }
        }
        return false;
    }
}
