package EDU.syriria.stardb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Adds standard comments to the entry in the database: a banner built from each saveframe's
 * category, written into ENTRYSFS.PRECOMMENT.
 */
public class AddComments {
    private Stardb fStar;

    public AddComments(Stardb star) {
        fStar = star;
    }

    /**
     * Build the banner for a category: underscores shown as spaces, framed by '#' lines.
     */
    private static String banner(String category) {
        String mid = "#  " + category.replace('_', ' ') + "  #";
        StringBuilder frame = new StringBuilder();
        for (int i = 0; i < mid.length(); i++)
            frame.append('#');
        return frame + "\n" + mid + "\n" + frame;
    }

    /**
     * Writes a banner comment for every saveframe with a category.
     * @param replace true to overwrite existing comments, false to keep them
     * @return true if successful, false on a database error
     */
    public boolean addComments(boolean replace) {
        try {
            Statement query = fStar.getQueryStatement();
            ResultSet rs = query.executeQuery("SELECT ID,CATEGORY,PRECOMMENT FROM ENTRYSFS WHERE CATEGORY IS NOT NULL");
            PreparedStatement upd = fStar.getPreparedStatement("UPDATE ENTRYSFS SET PRECOMMENT=? WHERE ID=?");
            while (rs.next()) {
                rs.getString(3);
                if (!replace && !rs.wasNull())
                    continue;
                upd.setString(1, banner(rs.getString(2)));
                upd.setInt(2, rs.getInt(1));
                upd.executeUpdate();
            }
            rs.close();
            query.close();
            upd.close();
            if (!fStar.getConnection().getAutoCommit())
                fStar.getConnection().commit();
            return true;
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
