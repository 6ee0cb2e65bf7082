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
	public int pageSize = 1;
	public int pageNumber = 1;
	public int totalCount;
	public int totalPages;
	public String keyword = "";
	public String type = "";
	public String category = "";
	public String sortOrder = "";
}
