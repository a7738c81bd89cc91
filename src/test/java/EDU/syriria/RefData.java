package EDU.syriria;

import EDU.syriria.nmrstar.utils.StarToDb;
import EDU.syriria.stardb.CreateSchema;
import EDU.syriria.valdb.CsvToStar;
import java.io.BufferedReader;
import java.io.StringReader;

/** Test helper: the stand-in reference data (stubs/data/refdata) in an EditDb, loaded as the README does: Refdata.schema, CsvToStar, StarToDb. */
public final class RefData {
    public static void load(EditDb db) throws Exception {
        CreateSchema.createSchema(db.star.getConnection(), db.config.get("Refdata.schema"), null, db.errs);
        String[] star = new String[1];
        Printed.err(() -> star[0] = Printed.out(() -> CsvToStar.main(new String[] {"stubs/data/refdata"})));
        Printed.err(() -> new StarToDb(db.star.getConnection(), null, null).load(new BufferedReader(new StringReader(star[0]))));
    }
}
