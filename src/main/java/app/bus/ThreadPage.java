/*
 * One page of a forum's thread list, with the current page and the page count, both starting at 1.
 */
package app.bus;

import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.ThreadItem;

import java.util.ArrayList;
import java.util.List;

/** 帖子列表页 */
public class ThreadPage {
    public Forum forum = new Forum();
    public List<ThreadItem> threads = new ArrayList<>();
    public int page = 1;
    public int pageCount = 1;
}
