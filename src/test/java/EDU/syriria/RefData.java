package EDU.syriria;

import EDU.syriria.nmrstar.utils.StarToDb;
import EDU.syriria.stardb.CreateSchema;
import java.io.BufferedReader;
import java.io.StringReader;

/** Test helper: the reference tables (Refdata.schema) in an EditDb, with residue types and the two residues GLY and ALA. */
public final class RefData {
    public static void load(EditDb db) throws Exception {
        CreateSchema.createSchema(db.star.getConnection(), db.config.get("Refdata.schema"), null, db.errs);
        new StarToDb(db.star.getConnection(), null, db.errs).load(new BufferedReader(new StringReader(
                "data_refdata\nsave_RESTYPES\n loop_\n  _ID _NAME\n  1 polypeptide\n stop_\nsave_\n"
                + "save_RESIDUES\n loop_\n  _ID _TYPEID _LABEL _CODE _NAME _NOMID\n"
                + "  1 1 GLY G glycine .\n  2 1 ALA A alanine .\n stop_\nsave_\n")));
    }
}
