package app.bus;

import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ForumCatalog {
    public List forums = new ArrayList<>();
    public List favorites = new ArrayList<>();
    public UserInfo user = new UserInfo();

    /**
     * Linear search by fid. A null fid or no match returns null. forums must hold only Forum
     * objects, or the cast throws.
     */
    public Forum findForum(String fid) {
        if (fid == null) return null;
        for (int i = 0; i < forums.size(); i++) {
            Forum f = (Forum) forums.get(i);
            if (fid.equals(f.fid)) {
                return f;
            }
        }
        return null;
    }
}
