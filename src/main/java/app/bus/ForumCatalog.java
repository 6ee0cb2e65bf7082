/*
 * Holds the forum list, the favorite sections and the current user, each starting as an empty
 * object or list, and looks up a forum by fid.
 */
package app.bus;

import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.ForumSection;
import com.pelnevo.forum.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ForumCatalog {
    public List<Forum> forums = new ArrayList<>();
    public List<ForumSection> favorites = new ArrayList<>();
    public UserInfo user = new UserInfo();

    /**
     * Linear search by fid. A null fid or no match returns null.
     */
    public Forum findForum(String fid) {
        if (fid == null) return null;
        for (int i = 0; i < forums.size(); i++) {
            Forum f = forums.get(i);
            // The first forum whose fid matches wins if several share the same fid.
            if (fid.equals(f.fid)) {
                return f;
            }
        }
        return null;
    }
}
