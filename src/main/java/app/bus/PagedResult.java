package app.bus;

import java.util.ArrayList;
import java.util.List;

/** Paged result. */
public class PagedResult
{
	/**
	 * Raw List: the element type depends on whoever fills it.
	 */
	public List items = new ArrayList<>();
	public int pageSize = 1;
	public int pageNumber = 1;
	public int totalCount;
	public int totalPages;
	public String keyword = "";
	public String type = "";
	public String category = "";
	public String sortOrder = "";
}
