package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.sdbException;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import gnu.getopt.Getopt;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Editing function 72: fills NMR-STAR values that can be derived from others in the same entry. It
 * rewrites experimental method, original version, assembly labels and IDs, entity and software
 * names, assembly paramagnetic flag, and organism genus/species.
 */
public class InsertValues extends EditingFunction
{
    private static final boolean DEBUG = false;
    public static final int NUMBER = 72;

    // Saveframe category and tag information

    public static final String EXPT_METHOD_SFCAT = "entry_information";
    public static final String EXPT_METHOD_TAG = "_Entry.Experimental_method";
    public static final String EXPT_METHOD_VAL = "NMR";
    public static final String VERSION_TAG = "_Entry.NMR_STAR_version";
    public static final String ORGVERSION_TAG =
        "_Entry.Original_NMR_STAR_version";

    public static final String ASSEMBLY_TAG = "_Assembly.Sf_framecode";

    public static final String ENTITY_SFCAT = "entity";
    public static final String ENTITY_TAG = "_Entity.Sf_framecode";
    public static final String ENTNAME_TAG = "_Entity.Name";
    public static final String ENTPARA_TAG = "_Entity.Paramagnetic";
    public static final String ASMPARA_TAG = "_Assembly.Paramagnetic";

    public static final String SOFTWARE_SFCAT = "software";
    public static final String SWCODE_TAG = "_Software.Sf_framecode";
    public static final String SWNAME_TAG = "_Software.Name";

    public static final String NATSRC_SFCAT = "natural_source";
    public static final String ORGNAME_TAG =
        "_Entity_natural_src.Organism_name_scientific";
    public static final String ORGGEN_TAG =
        "_Entity_natural_src.Genus";
    public static final String ORGSPC_TAG =
        "_Entity_natural_src.Species";

    public static final String EXPSRC_SFCAT = "experimental_source";
    public static final String HOSTNAME_TAG =
        "_Entity_experimental_src.Host_org_scientific_name";
    public static final String HOSTGEN_TAG =
        "_Entity_experimental_src.Host_org_genus";
    public static final String HOSTSPC_TAG =
        "_Entity_experimental_src.Host_org_species";

    private StringBuilder fBuf = null;

    public InsertValues(ErrorList errs, Config config, Stardb star)
    {
        super(errs, config, star);
        fNum = NUMBER;
        fName = className(this.getClass().getName());
        init(NUMBER);

        fBuf = new StringBuilder();
    }

    public boolean edit(boolean interactive)
    {
        boolean rc = true;
        try
        {
            // Every step runs even when an earlier one returns false, and rc is false if any did.
            // A step order change only matters where later steps read what earlier ones wrote.
            if (!addExperimentalMethod()) { rc = false; }
            if (!insertStarVersion()) { rc = false; }
            if (!addAssemblyID()) { rc = false; }
            if (!fixEntityNames()) { rc = false; }
            if (!fixSoftwareNames()) { rc = false; }
            if (!insertParamagnetic()) { rc = false; }
            if (!splitScientificName(true)) { rc = false; }
            if (!splitScientificName(false)) { rc = false; }

            return rc;
        }
        catch (SQLException e)
        {
            // An SQLException from any step skips all later steps. Errors already added by earlier
            // steps stay in fErrs.
            System.err.println(e.getMessage());
            e.printStackTrace();
            if (fErrs != null)
            {
                fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1,
                    "DB exception, check error output"));
            }
            return false;
        }
        catch (sdbException e)
        {
            System.err.println(e.getMessage());
            e.printStackTrace();
            if (fErrs != null)
            {
                fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1,
                    "STARdb exception, check error output"));
            }
            return false;
        }
    }

    /**
     * Sets the experimental method to "NMR" in every entry_information saveframe. A missing
     * category is logged but still returns true.
     */
    public boolean addExperimentalMethod() throws SQLException
    {
        // Get all entry saveframes
        int ids[] = Entry.getSaveframeIDs(fStar, EXPT_METHOD_SFCAT);
        if (ids == null)
        {
            if (fErrs != null)
            {
                fErrs.add(new Error(Severity.ERR, NUMBER, 0, -1,
                    "Cannot find saveframe category %s", EXPT_METHOD_SFCAT));
            }
            return true;
        }

        for (int id: ids)
        {
            // Insert the value
            int tagid = Entry.getTagID(fStar, id, EXPT_METHOD_TAG);
            if (tagid < 0)
            {
                if (fErrs != null)
                {
                    fErrs.add(new Error(Severity.ERR, NUMBER, 1, -1,
                        "Cannot find tag %s", EXPT_METHOD_TAG));
                }
                // The first saveframe without the tag ends the loop, so later saveframes keep
                // their old method.
                return true;
            }
            Entry.insertFreeValue(fStar, tagid, EXPT_METHOD_VAL);
        }
        return true;
    }

     /**
      * Writes "3.1" as the original NMR-STAR version into the saveframe that holds
      * _Entry.NMR_STAR_version. The value goes into the existing tag, or the tag is added.
      */
     public boolean insertStarVersion() throws SQLException, sdbException
     {
        Statement stat = fStar.getQueryStatement();


        String val = "3.1";
        int id = -1;

        // Get the ID of the entry information saveframe
        // That's where we will insert the version information
        fBuf.setLength(0);
        fBuf.append("SELECT v.VAL,t.SFID FROM ENTRYVALS v JOIN ");
        fBuf.append("ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME='");
        fBuf.append(VERSION_TAG);
        fBuf.append('\'');
        ResultSet rs = stat.executeQuery(fBuf.toString());
        // Only the first matching row picks the saveframe; id stays -1 when there is none.
        if (rs.next()) { id = rs.getInt(2); }
        rs.close();
        stat.close();

        // Insert the original version here, if there is a version tag
        if (val != null && id >= 0)
        {
            int tagid = Entry.getTagID(fStar, id, ORGVERSION_TAG);
            if (tagid >= 0)
            {
                Entry.insertFreeValue(fStar, tagid, val);
            }
            else
            {
                Entry.insertFreeTagValue(fStar, id, ORGVERSION_TAG, val);
            }
        }
        return true;
     }

    /**
     * Copies the assembly framecode into every Assembly_label and sets every Assembly_ID to 1.
     * Both updates leave _Sample_component rows unchanged.
     */
    public boolean addAssemblyID() throws SQLException
    {
        fBuf.setLength(0);
        fBuf.append("SELECT v.VAL FROM ENTRYVALS v JOIN ");
        fBuf.append("ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME='");
        fBuf.append(ASSEMBLY_TAG);
        fBuf.append('\'');

        Statement stat = fStar.getQueryStatement();
        ResultSet rs = stat.executeQuery(fBuf.toString());
        if (!rs.next())
        {
            if (fErrs != null)
            {
                fErrs.add(new Error(Severity.ERR, NUMBER, -1, -1,
                    "Cannot find assembly saveframe"));
            }
            stat.close();
            return false;
        }
        // With several assembly saveframes only the first row returned is used.
        String framecode = rs.getString(1);
        rs.close();
        stat.close();

        // Update the assembly labels
        stat = fStar.getStatement();
        fBuf.setLength(0);
        fBuf.append("UPDATE ENTRYVALS SET VAL='");
        // Escape quotes so the framecode cannot break out of the literal
        fBuf.append(framecode == null ? null : framecode.replace("'", "''"));
        fBuf.append("', DELIMITER=");
        // Same DELIMITER code 12 that MarkFramecodeValues gives framecode tags, so rewritten
        // labels are marked like framecode values.
        fBuf.append(12);
        // The LIKE pattern matches Assembly_label in any category. For example,
        // _Entity_assembly.Assembly_label matches while _Sample_component.Assembly_label is
        // excluded by name.
        fBuf.append(" WHERE TAGID IN (SELECT ID FROM ENTRYTAGS WHERE NAME LIKE ");
        fBuf.append("'%.Assembly_label' AND NAME<>'_Sample_component.Assembly_label')");
        stat.executeUpdate(fBuf.toString());

        stat.executeUpdate("UPDATE ENTRYVALS SET VAL=1 WHERE TAGID IN " +
            "(SELECT ID FROM ENTRYTAGS WHERE NAME LIKE " +
            "'%.Assembly_ID' AND NAME<>'_Sample_component.Assembly_ID')");

        // Only an explicit commit is needed when autocommit is off; with autocommit on each update
        // is already committed.
        if (!stat.getConnection().getAutoCommit())
        {
            stat.getConnection().commit();
        }
        stat.close();
        return true;
    }

    /**
     * Overwrites each entity name with that saveframe's framecode, adding the name tag when
     * absent. Saveframes without a framecode tag are logged and skipped.
     */
    public boolean fixEntityNames() throws SQLException, sdbException
    {
        // Get all entity saveframes
        int ids[] = Entry.getSaveframeIDs(fStar, ENTITY_SFCAT);
        if (ids == null)
        {
            if (fErrs != null)
            {
                fErrs.add(new Error(Severity.ERR, NUMBER, 0, -1,
                    "Cannot find saveframe category %s", ENTITY_SFCAT));
            }
            return true;
        }
        // One prepared query serves every saveframe; setInt rebinds the tag ID each pass.
        PreparedStatement pstat = fStar.getPreparedQuery(
            "SELECT VAL FROM ENTRYVALS WHERE TAGID=?");

        ResultSet rs = null;
        for (int id: ids)
        {
            String val = null;

            // Find the entity name value
            int tagid = Entry.getTagID(fStar, id, ENTNAME_TAG);

            // If it is there, we will set it to the entity saveframe code
            int codeid = Entry.getTagID(fStar, id, ENTITY_TAG);
            if (codeid < 0)
            {
                if (fErrs != null)
                {
                    fErrs.add(new Error(Severity.ERR, NUMBER, 1, -1,
                        "Cannot find tag %s", ENTITY_TAG));
                }
            }
            else
            {
                // Get the value for the saveframe code tag
                pstat.setInt(1, codeid);
                rs = pstat.executeQuery();
                if (rs.next())
                {
                    val = rs.getString(1);
                    // A NULL framecode skips this saveframe and leaves its name unchanged.
                    if (rs.wasNull()) { continue; }
                }

                // If the tag was found, insert the value else insert the
                // name tag and its value
                if (tagid >= 0)
                {
                    Entry.insertFreeValue(fStar, tagid, val);
                }
                else
                {
                    Entry.insertFreeTagValue(fStar, id, ENTNAME_TAG, val);
                }
            }
        }

        // Tidy up
        if (rs != null) { rs.close(); }
        pstat.close();
        return true;
    }

    // Each assembly in a Star file represents a chemical connectivity unit,
    // as determined by the presence or absence of intermolecular bonds.
    // Hence, if an assembly has any elements with allow that would indicate
    // the presence of a paramagnetic or spin label, then the assembly would
    // also have that property.
    //
    // Note that if you have a disulfide bonded dimer and only one of the
    // chains is labeled, then it is incorrect to say the assembly is not
    // paramagnetic.
    //
    // <preconditions> <description>Current acceptable input is a
    // yes/no for a single paramagnetic value in the entity saveframe.</description> </preconditions>
    // <postconditions> <description>Output is a single paramagnetic
    // value in the assembly saveframe.</description> </postconditions>
    public boolean insertParamagnetic()
        throws SQLException, sdbException
    {
        // Writes "yes" or "no" to _Assembly.Paramagnetic from all entity values together; any
        // single "yes" makes the result "yes".
        Statement stat = fStar.getQueryStatement();
        int paramag = 0;

        // Determine if any of the entity saveframes have a paramagnetic
        // designation. If so, all of the assemblies are paramagnetic
        fBuf.setLength(0);
        fBuf.append("SELECT v.VAL FROM ENTRYVALS v JOIN ");
        fBuf.append("ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME='");
        fBuf.append(ENTPARA_TAG);
        fBuf.append('\'');
        ResultSet rs = stat.executeQuery(fBuf.toString());
        while (rs.next())
        {
            String val = rs.getString(1);
            if (rs.wasNull()) { continue; }

            // The match ignores case: "Yes", "YES" and "Y" count, while "no", "." or "?" leave
            // paramag at 0. The first match ends the scan.
            if (val.toLowerCase().equals("yes") ||
                val.toLowerCase().equals("y"))
            {
                paramag = 1;
                break;
            }
        }

        // Get the assembly tag ID
        String tagid = null;

        fBuf.setLength(0);
        fBuf.append("SELECT ID FROM ENTRYTAGS WHERE NAME='");
        fBuf.append(ASMPARA_TAG);
        fBuf.append('\'');

        rs = stat.executeQuery(fBuf.toString());
        if (rs.next())
        {
            // The ID is read as a string only to detect SQL NULL. The integer is read later from
            // the same row.
            tagid = rs.getString(1);
            if (rs.wasNull())
            {
                tagid = null;
            }
        }
        if (tagid != null)
        {
            // rs is still on the row read above, so getInt(1) returns the same tag ID.
            Entry.insertFreeValue(fStar, rs.getInt(1),
                (paramag == 1 ? "yes" : "no"));
        }

        // If the tag was not found, insert it into the assembly saveframe
        else
        {
            fBuf.setLength(0);
            // The new tag goes into the saveframe that owns the first _Assembly.Sf_framecode tag
            // row; without one (addAssemblyID reports it) nothing is inserted.
            fBuf.append("SELECT SFID FROM ENTRYTAGS WHERE NAME='");
            fBuf.append(ASSEMBLY_TAG);
            fBuf.append('\'');
            rs = stat.executeQuery(fBuf.toString());
            if (rs.next())
            {
                Entry.insertFreeTagValue(fStar, rs.getInt(1),
                    ASMPARA_TAG, (paramag == 1 ? "yes" : "no"));
            }
        }
        rs.close();
        stat.close();
        return true;
    }

    // <preconditions> <description>Current acceptable input is blank
    // software names. Valid names already provided are left unchanged.</description>
    // </preconditions> <postconditions>
    // <description>Output is software names set to the framecode of the
    // saveframe.</description> </postconditions>
    public boolean fixSoftwareNames() throws SQLException, sdbException
    {
        // Get all software saveframes
        int ids[] = Entry.getSaveframeIDs(fStar, SOFTWARE_SFCAT);
        if (ids == null)
        {
            if (fErrs != null)
            {
                fErrs.add(new Error(Severity.ERR, NUMBER, 0, -1,
                    "Cannot find saveframe category %s", SOFTWARE_SFCAT));
            }
            return true;
        }
        PreparedStatement pstat = fStar.getPreparedQuery(
            "SELECT VAL FROM ENTRYVALS WHERE TAGID=?");
        ResultSet rs = null;
        for (int id: ids)
        {
            String val = null;

            // Check for the name value

            // We won't do anything if a valid name is found
            // Assume all values will be stored as free in this saveframe
            int tagid = Entry.getTagID(fStar, id, SWNAME_TAG);
            // Software names are only filled when blank; the framecode becomes the name.
            if (tagid >= 0)
            {
                pstat.setInt(1, tagid);
                rs = pstat.executeQuery();
                if (rs.next())
                {
                    val = rs.getString(1);
                    if (rs.wasNull()) { val = null; }
                }
            }

            // Valid value
            if (val != null && !val.equals(".") && !val.equals("?"))
            {
                // Only NULL, missing, "." and "?" count as blank names; any other string is kept
                // as it is.
                continue;
            }

            // Get the framecode value
            // Assume all values will be free in this saveframe
            int codeid = Entry.getTagID(fStar, id, SWCODE_TAG);
            if (codeid < 0)
            {
                if (fErrs != null)
                {
                    fErrs.add(new Error(Severity.ERR, NUMBER, 1, -1,
                        "Cannot find tag %s", SWCODE_TAG));
                }
            }
            else
            {
                // Fill in the framecode value here
                // Assume free tags/values
                pstat.setInt(1, codeid);
                rs = pstat.executeQuery();
                if (rs.next())
                {
                    val = rs.getString(1);
                    // A NULL framecode leaves this software saveframe unchanged.
                    if (rs.wasNull()) { continue; }
                }

                // If the name tag is present, then just insert a value
                if (tagid >= 0)
                {
                    Entry.insertFreeValue(fStar, tagid, val);
                }
                // If the name tag is missing, we have to add it
                else
                {
                    Entry.insertFreeTagValue(fStar, id, SWNAME_TAG, val);
                }
            }
        }

        // tidy up
        if (rs != null) { rs.close(); }
        pstat.close();
        return true;
    }

    // Fill in the genus and species loop values, if missing.
    // <preconditions> <description></description> </preconditions>
    // <postconditions>
    // <description>Output are genus and species values initialized from the
    // full scientific name.</description>
    // </postconditions>
    public boolean splitScientificName(boolean natural)
        throws SQLException, sdbException
    {
        // true selects the natural_source organism tags, false the experimental_source host tags.
        String sfcat = natural ? NATSRC_SFCAT : EXPSRC_SFCAT;
        String nametag = natural ? ORGNAME_TAG : HOSTNAME_TAG;
        String gentag = natural ? ORGGEN_TAG : HOSTGEN_TAG;
        String spctag = natural ? ORGSPC_TAG : HOSTSPC_TAG;

        // Get all source saveframes
        int ids[] = Entry.getSaveframeIDs(fStar, sfcat);
        if (ids == null)
        {
            if (fErrs != null)
            {
                fErrs.add(new Error(Severity.ERR, NUMBER, 0, -1,
                    "Cannot find saveframe category %s", sfcat));
            }
            return true;
        }
        PreparedStatement pstat = fStar.getPreparedQuery(
            "SELECT VAL,LOOPROW FROM ENTRYVALS WHERE TAGID=?");
        PreparedStatement pstat2 = fStar.getPreparedQuery(
            "SELECT VAL FROM ENTRYVALS WHERE TAGID=? AND LOOPROW=?");
        ResultSet rs = null, rs2 = null;
        for (int id: ids)
        {
            // Each saveframe may have multiple loops
            int loops[] = Entry.getLoopIDs(fStar, id, nametag);
            // Without loops the method returns at once, so later saveframes of this category are
            // not processed.
            if (loops == null)
            {
                if (fErrs != null)
                {
                    fErrs.add(new Error(Severity.ERR, NUMBER, 3, -1,
                        "Did not find any loops in %s", sfcat));
                }
                return true;
            }

            // Process each loop individually
            for (int loopid: loops)
            {
                String val = null;

                // Check for organism name
                int nametagid = Entry.getTagID(fStar, id, nametag);
                if (nametagid < 0)
                {
                    if (fErrs != null)
                    {
                        fErrs.add(new Error(Severity.ERR, NUMBER, 1, -1,
                            "Cannot find tag %s", nametag));
                    }
                    continue;
                }
                pstat.setInt(1, nametagid);
                rs = pstat.executeQuery();

                // For each organism name
                while (rs.next())
                {
                    val = rs.getString(1);

                    // Only if a valid organism name is found
                    if (rs.wasNull()) { continue; }

                    // Divide into two words
                    String words[] = val.split("\\s+");
                    int looprow = rs.getInt(2);

                    // Check for 2 words
                    if (words.length != 2)
                    {
                        if (fErrs != null)
                        {
                            fErrs.add(new Error(Severity.ERR, NUMBER, 2, -1,
                                "Should be two words in %s", nametag));
                        }
                        continue;
                    }

                    // Get the genus tag ID
                    int gentagid = Entry.getTagID(fStar, id, gentag);
                    if (gentagid < 0)
                    {
                        if (fErrs != null)
                        {
                            fErrs.add(new Error(Severity.ERR, NUMBER, 1, -1,
                                "Cannot find tag %s", gentag));
                        }
                        // A missing genus tag also skips the species for this row.
                        continue;
                    }

                    // Get the existing generic name (if any) for this row
                    pstat2.setInt(1, gentagid);
                    pstat2.setInt(2, looprow);
                    rs2 = pstat2.executeQuery();

                    // Should only be one
                    if (rs2.next())
                    {
                        // A value is written only when a genus row already exists for this loop
                        // row; NULL, "?" and "." are replaced, and any other genus is kept.
                        val = rs2.getString(1);
                        if (rs2.wasNull() || val.equals("?") || val.equals(".") )
                        {
                            Entry.insertLoopValue(fStar, loopid, gentagid,
                                looprow, words[0]);
                        }
                    }

                    // Get the species tag ID
                    int spctagid = Entry.getTagID(fStar, id, spctag);
                    if (spctagid < 0)
                    {
                        if (fErrs != null)
                        {
                            fErrs.add(new Error(Severity.ERR, NUMBER, 1, -1,
                                "Cannot find tag %s", spctag));
                        }
                        continue;
                    }

                    // Get the existing species name (if any) for this row
                    pstat2.setInt(1, spctagid);
                    pstat2.setInt(2, looprow);
                    rs2 = pstat2.executeQuery();

                    // Should only be one
                    if (rs2.next())
                    {
                        val = rs2.getString(1);
                        if (rs2.wasNull() || val.equals("?") || val.equals(".") )
                        {
                            // Same rule as genus: only an existing blank or placeholder species is
                            // replaced.
                            Entry.insertLoopValue(fStar, loopid, spctagid,
                                looprow, words[1]);
                        }
                    }

                }
            }
        }

        // Cleanup
        if (rs2 != null) { rs2.close(); }
        pstat2.close();
        if (rs != null) { rs.close(); }
        pstat.close();
        return true;
    }


    public static void usage()
    {
        System.out.print("Usage: java ");
        System.out.print(InsertValues.class.getName());
        System.out.println(" [-h] [-c FILE] <-s SFCAT> <-t tagname=value>");
        System.out.println(" -h: print usage summary");
        System.out.print(" -c FILE: use configuration file FILE instead of ");
        System.out.print(System.getProperty("user.home"));
        System.out.print(File.separatorChar);
        System.out.println("validator.properties");
        System.out.println(" -s SFCAT: saveframe category");
        System.out.println(" -t tagname: tag name, e.g. _Entry.Version_type");
        System.out.print(" value: tag value to insert. Tagname=value pairs");
        System.out.println(" must be separated with equal sign (no spaces around =)");
        System.out.print("Multiple tag=value pairs are allowed; however, they must ");
        System.out.println("all be in the same saveframe");
    }

    public static void main(String args[])
    {
        long start = System.currentTimeMillis();
        // "c", "s" and "t" take an argument; "h" and any unknown option print usage.
        Getopt g = new Getopt("InsertValues", args, "hc:s:t:");
        int c;

        String configName = null;
        Config config = null;
        Stardb star = null;

        String sf = null;
        ArrayList tagNames = new ArrayList();
        ArrayList tagVals = new ArrayList();

        // Process the options
        while ((c = g.getopt()) != -1)
        {
            switch (c)
            {
                case 'c':
                    configName = g.getOptarg();
                    break;
                case 's':
                    sf = g.getOptarg();
                    break;
                case 't':
                    String arg = g.getOptarg();
                    // Splits at the first '=', so "a=b=c" gives tag "a" and value "b=c", and "a="
                    // gives an empty value.
                    int i = arg.indexOf('=');
                    if (i < 0)
                    {
                        // A pair without '=' prints usage and returns with exit status 0.
                        usage();
                        return;
                    }
                    tagNames.add(arg.substring(0,i));
                    tagVals.add(arg.substring(i+1));
                    break;
                case 'h':
                default:
                    usage();
                    return;
            }
        }

        // Create a dummy error list
        ErrorList errs = new ErrorList();

        // If no config name was given, use the system default
        if (configName == null) { config = new Config(); }

        // Otherwise, use the given name
        else { config = new Config(configName); }

        // Get a Star database wrapper and the validator
        star = new Star_DB(config.getProperties());
        InsertValues iv = new InsertValues(errs, config, star);

        // Connect to the database and get the entry
        star.connect(true);
        // All timings count from program start, not from the previous step.
        System.err.printf("DB open: %d ms\n",
            System.currentTimeMillis() - start);

        // Edit it
        boolean rc = iv.edit(true);
        System.err.printf("Edited: %d ms\n",
            System.currentTimeMillis() - start);
        star.disconnect();

        // Print errors sorted
        if (errs.size() > 0)
        {
            errs.sort();
            errs.printErrors(System.out);
        }
        System.err.printf("Elapsed: %d ms\n",
            System.currentTimeMillis() - start);
        // Exit status 1 only when edit fails. ERR entries alone still exit with 0 because the
        // steps return true after logging them.
        if (!rc) { System.exit(1); }
    }
}
