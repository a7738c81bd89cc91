package EDU.syriria;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test helper: runs a body and returns what it printed to System.out or System.err. */
public final class Printed {
    public interface Body { void run() throws Exception; }

    public static String out(Body b) throws Exception { return capture(b, false); }

    public static String err(Body b) throws Exception { return capture(b, true); }

    /** The status a body ends the program with through System.exit, 0 if it returns. */
    @SuppressWarnings("removal")
    public static int exit(Body b) throws Exception {
        class Exit extends SecurityException { final int st; Exit(int st) { this.st = st; } }
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission p) { }
            public void checkExit(int st) { throw new Exit(st); }
        });
        try { err(b); return 0; } catch (Exit e) { return e.st; } finally { System.setSecurityManager(null); }
    }

    private static String capture(Body b, boolean err) throws Exception {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true, "UTF-8");
        if (err) System.setErr(ps); else System.setOut(ps);
        try { b.run(); } finally { if (err) System.setErr(old); else System.setOut(old); }
        return buf.toString("UTF-8");
    }
}
