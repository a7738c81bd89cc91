package EDU.syriria;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test helper: runs a body and returns what it printed to System.out or System.err. */
public final class Printed {
    public interface Body { void run() throws Exception; }

    public static String out(Body b) throws Exception { return capture(b, false); }

    public static String err(Body b) throws Exception { return capture(b, true); }

    private static String capture(Body b, boolean err) throws Exception {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true, "UTF-8");
        if (err) System.setErr(ps); else System.setOut(ps);
        try { b.run(); } finally { if (err) System.setErr(old); else System.setOut(old); }
        return buf.toString("UTF-8");
    }
}
