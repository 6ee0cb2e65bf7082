package app.bus;

import com.pelnevo.forum.model.Post;

import java.util.ArrayList;
import java.util.List;

/** Paged result. */
public class PagedResult
{
	/**
	 * The posts of one thread page.
	 */
	public List<Post> items = new ArrayList<>();
	public int page = 1;
	public int pageCount = 1;
	public int views;
	public int replies;
	public String tid = "";
	public String fid = "";
	public String subject = "";
	public String author = "";
}
