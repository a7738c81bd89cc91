/*
 * Flags chemical shift rows whose residue label is THR and whose atom name is HG1. validate runs
 * two queries, one for all _Atom_chem_shift.Comp_ID values and one for all
 * _Atom_chem_shift.Atom_ID values, each ordered by value ID. It walks them in lockstep so that the
 * nth residue is paired with the nth atom. Missing atoms or residue labels in that pairing are
 * reported with the ERRS messages, whose array index is also the code passed to each Error.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class CheckThrHg extends ValidationFunction {

    /* Check for THR HG1 atoms in the chemical shift list */

    public static final int NUMBER = 25;

    public static final String TAG_RESLABEL = "_Atom_chem_shift.Comp_ID";
    public static final String TAG_ATOMNAME = "_Atom_chem_shift.Atom_ID";

    // Residue to check
    public static final String RESIDUE = "THR";
    public static final String ATOM = "HG1";

    // Error statements, in order
    public static final String[] ERRS = {
            "Found THR HG1",
            "No atom name for residue (loop count error?)",
            "No residue name (loop count error?)"
    };

    public CheckThrHg(ErrorList errs, Config conf) {
        super(errs, conf);

        // Save our number
        fNum = new Integer(NUMBER);

        // Extract our name from class name
        fName = className(this.getClass().getName());

        // Initalize error list item
        init(NUMBER);
    }

    /**
     * Returns false if a THR HG1 pair was found or on an exception; loop-count and missing-name
     * errors are recorded but leave the result true.
     */
    public boolean validate(Connection conn) {

        // Class uses fErrs & fConf to push collected errors

        boolean rc = true;

        ResultSet rs1 = null;
        ResultSet rs2 = null;
        StringBuffer sql = new StringBuffer();
        try {
            Statement stat1 = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            Statement stat2 = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            // Reads values of this tag across the whole entry, with no save frame or loop filter.
            sql.append("SELECT v.LINE, v.VAL FROM ENTRYVALS v, ENTRYTAGS t");
            sql.append(" WHERE t.NAME = '");
            sql.append(TAG_RESLABEL);
            sql.append("' AND t.ID = v.TAGID ORDER BY v.ID");

            rs1 = stat1.executeQuery(sql.toString());

            sql.setLength(0);
            sql.append("SELECT v.LINE, v.VAL FROM ENTRYVALS v, ENTRYTAGS t");
            sql.append(" WHERE t.NAME = '");
            sql.append(TAG_ATOMNAME);
            sql.append("' AND t.ID = v.TAGID ORDER BY v.ID");
            rs2 = stat2.executeQuery(sql.toString());

            String str;
            // Pairing relies on both tags' values being ordered alike by v.ID; atom names left
            // after the last residue are never read.
            while(rs1.next()) {
                // Once atoms run out, each remaining residue gets code 1 at its own line.
                if(!rs2.next()) {
                    fErrs.add(new Error(true, NUMBER, 1, rs1.getInt(1), ERRS[1]));
                    continue;
                }
                // Check residue label
                str = rs1.getString(2);
                // A NULL residue label skips the pair with code 2.
                if(rs1.wasNull()) {
                    fErrs.add(new Error(true, NUMBER, 2, rs1.getInt(1), ERRS[2]));
                    continue;
                }
                // Atom names are only read for THR rows; other pairs advance rs2 without looking
                // at its value.
                if(str.equals(RESIDUE)) {
                    str = rs2.getString(2);
                    if(rs2.wasNull()) {
                        fErrs.add(new Error(true, NUMBER, 1, rs2.getInt(1), ERRS[1]));
                        continue;
                    }
                    // Exact, case-sensitive match; a hit is reported at the atom value's line with
                    // code 0.
                    if(str.equals(ATOM)) {
                        fErrs.add(new Error(false, NUMBER, 0, rs2.getInt(1), ERRS[0]));
                        rc = false;
                    }
                }
            }

            stat1.close();
            stat2.close();

        } catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            // Put a general error on the list so STARVALID knows
            fErrs.add(new Error(false, NUMBER, -1, -1, "DB exception, check error output"));
            return false;
        }

        return rc;

    }

    public static void main(String argv[]) {

        long start = System.currentTimeMillis();

        ErrorList errs = new ErrorList();

        Config conf;
        if(argv.length > 0) {
            // -h prints usage and the ERRS messages in index order, then returns without
            // connecting.
            if(argv[0].equals("-h")) {
                System.err.println("Usage: java EDU.syriria.validator.functions.CheckThrHg [config file]");
                System.err.println("Error messages:");
                for(int i=0; i < ERRS.length; i++) {
                    System.err.println(ERRS[i]);
                }
                return;
            } else {
                conf = new Config(argv[0]);
            }
        } else {
            conf = new Config();
        }

        Stardb star = new Star_DB(conf.getProperties());

        CheckThrHg chk = new CheckThrHg(errs, conf);

        star.connect(true);

        System.err.println("DB open: " + (System.currentTimeMillis() - start));

        chk.validate(star.getConnection());

        System.err.println("Validated: " + (System.currentTimeMillis() - start));

        star.disconnect();

        // Sort and print errors
        if(errs.size() > 0) {
            errs.sort();
            errs.printErrors(System.out);
        }

        System.err.println("Elapsed: " + (System.currentTimeMillis() - start));

    }

}
