package app.bus;

import com.pelnevo.forum.App;
import com.pelnevo.forum.model.ActivityItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

/**
 * Scrapes the activity page.
 * URL: plugin.php?id=comiis_app_activity:comiis_app_activity
 * Parameters: type, class
 */
public abstract class ActivityScraper
{
	/**
	 * The same client source as TaskScraper.taskClient.
	 */
	public static OkHttpClient activityClient() {
		return ForumClient.getInstance(App.getInstance()).getClient();
	}

	/**
	 * Fetch activities async.
	 * @param category  sent as &class=
	 * @param type      sent as &type=
	 */
	public static void fetchActivitiesAsync(final String category, final String type,
											  final ResultCallback cb) {
		// The two methods order category and type differently. Arguments are passed by name here
		// so that each value lands in its own parameter.
		new Thread(() -> fetchActivities(type, category, cb)).start();
	}

	public static void fetchActivities(String type, String category,
										  ResultCallback cb) {
		try {
			OkHttpClient client = activityClient();

			StringBuilder url = new StringBuilder(
				ForumClient.BASE_URL + "/plugin.php?id=comiis_app_activity:comiis_app_activity");
			// Null or empty parameters are omitted. Values are appended unencoded.
			if (type != null && !type.isEmpty())
				url.append("&type=").append(type);
			if (category != null && !category.isEmpty()) {
				url.append("&class=").append(category);
			}

			Request req = new Request.Builder()
				.url(url.toString())
				.header("User-Agent", "Mozilla/5.0")
				.header("Accept", "text/html")
				.build();

			try (Response r = client.newCall(req).execute()) {
				if (!r.isSuccessful()) {
					cb.onFailure("HTTP " + r.code());
					return;
				}

				// Unlike TaskScraper, parse exceptions are not swallowed here and reach onFailure.
				String html = r.body() != null ? r.body().string() : "";

				// A login prompt is reported as a failure, not as an empty list.
				if (html.contains("您需要先登录") || html.contains("message_login")) {
					cb.onFailure("需要登录后才能查看活动");
					return;
				}

				List<ActivityItem> items = parseActivityList(html);
				cb.onSuccess(items);
			}
		} catch (Exception e) {
			cb.onFailure(e.getMessage());
		}
	}

	/**
	 * Parse activity items from the full HTML response.
	 * Each activity is a <li> inside <div class="comiis_app_activity_listbox">.
	 */
	public static List<ActivityItem> parseActivityList(String html) {
		List<ActivityItem> out = new ArrayList<>();
		html = html.replace("&amp;", "&");

		// Locate all comiis_app_activity_listbox divs
		Pattern lbP = Pattern.compile(
			"<div[^>]*class=\"[^\"]*comiis_app_activity_listbox[^\"]*\"[^>]*>" +
			".*?<ul>(.*?)</ul>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher lbM = lbP.matcher(html);
		while (lbM.find()) {
			String ulBody = lbM.group(1);
			// Split into <li> items. An item ends at a </li> followed by the next item or the list's
			// end, so the nested category <li> does not end it.
			Pattern liP = Pattern.compile("<li>(.*?)</li>(?=\\s*(?:<li>|$))", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			Matcher liM = liP.matcher(ulBody);
			while (liM.find()) {
				ActivityItem item = parseActivity(liM.group(1));
				if (item != null && item.title != null && !item.title.isEmpty())
					out.add(item);
			}
		}
		return out;
	}

	/**
	 * Parse a single activity <li>: image link (kmimg), title link (kmtit),
	 * category (kmstyle), time, place, interest count and button (kmbtn).
	 */
	public static ActivityItem parseActivity(String body) {
		ActivityItem a = new ActivityItem();

		// Image: <a class="kmimg" ...><img src="..." /></a>
		// The a tag may have attributes before class, so search for the image pattern
		Pattern imgP = Pattern.compile(
			"<a\\b[^>]*\\bclass=\"[^\"]*kmimg[^\"]*\"[^>]*>.*?<img[^>]*src=\"([^\"]+)\"",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher imgM = imgP.matcher(body);
		if (imgM.find()) {
			String src = imgM.group(1);
			if (src.startsWith("./")) src = src.substring(2);
			if (src.startsWith("/")) src = src.substring(1);
			a.imageUrl = src.startsWith("http") ? src : ForumClient.BASE_URL + "/" + src;
		}

		// Title + action URL: <a class="kmtit" href="..."> title </a>
		Pattern titP = Pattern.compile(
			"<a\\b[^>]*\\bclass=\"[^\"]*kmtit[^\"]*\"[^>]*>(.*?)</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher titM = titP.matcher(body);
		if (titM.find()) {
			// Extract href from the matched <a> tag using a separate pattern
			String titTag = titM.group(0);
			Pattern hrefP = Pattern.compile("\\bhref=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
			Matcher hrefM = hrefP.matcher(titTag);
			if (hrefM.find()) {
				String href = hrefM.group(1);
				if (href.startsWith("./")) href = href.substring(2);
				if (href.startsWith("/")) href = href.substring(1);
				a.actionUrl = href.startsWith("http") ? href : ForumClient.BASE_URL + "/" + href;
				// Extract tid from the link
				Pattern tidP = Pattern.compile("[?&]tid=(\\d+)");
				Matcher tidM = tidP.matcher(href);
				if (tidM.find()) {
					// A missing or overflowing tid leaves tid at 0, which later disables the tid
					// fallback.
					try { a.tid = Integer.parseInt(tidM.group(1)); } catch (Exception ignored) {}
				}
			}
			a.title = stripTags(titM.group(1));
		}

		// Category: <li class="kmstyle"><span>类别</span></li>
		Pattern catP = Pattern.compile(
			"class=\"[^\"]*kmstyle[^\"]*\"[^>]*>.*?<span>(.*?)</span>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher catM = catP.matcher(body);
		if (catM.find()) a.category = stripTags(catM.group(1));

		// Time range: 活动时间: ...
		Pattern timeP = Pattern.compile(
			"活动时间:\\s*(.*?)(?:</div>|$)", Pattern.CASE_INSENSITIVE);
		Matcher timeM = timeP.matcher(body);
		if (timeM.find()) a.timeRange = stripTags(timeM.group(1)).trim();
		else {
			// Fallback: look for any date pattern
			Pattern dateP = Pattern.compile("(\\d{4}-\\d{1,2}-\\d{1,2}\\s*-\\s*\\d{4}-\\d{1,2}-\\d{1,2})");
			Matcher dateM = dateP.matcher(body);
			if (dateM.find()) a.timeRange = dateM.group(1);
		}

		// Location: 活动地点: ...
		Pattern locP = Pattern.compile(
			"活动地点:\\s*(.*?)(?:</div>|$)", Pattern.CASE_INSENSITIVE);
		Matcher locM = locP.matcher(body);
		if (locM.find()) a.place = stripTags(locM.group(1)).trim();

		// Views: 有 <span>N</span> 人感兴趣
		Pattern viewP = Pattern.compile(
			"有\\s*<span[^>]*>(\\d+)</span>\\s*人感兴趣");
		Matcher viewM = viewP.matcher(body);
		if (viewM.find()) {
			try { a.views = Integer.parseInt(viewM.group(1)); }
			catch (Exception ignored) {}
		}

		// Button: <a class="kmbtn" href="..."><em>活动详情</em></a>
		Pattern btnP = Pattern.compile(
			"<a\\b[^>]*\\bclass=\"[^\"]*kmbtn[^\"]*\"[^>]*>(.*?)</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher btnM = btnP.matcher(body);
		if (btnM.find()) {
			String btnTag = btnM.group(0);
			Pattern btnHrefP = Pattern.compile("\\bhref=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
			Matcher btnHrefM = btnHrefP.matcher(btnTag);
			if (btnHrefM.find()) {
				// Use button href only when the title gave no URL
				if (a.actionUrl == null || a.actionUrl.isEmpty()) {
					String href = btnHrefM.group(1);
					a.actionUrl = href.startsWith("http") ? href : ForumClient.BASE_URL + "/" + href;
				}
			}
			Pattern emP = Pattern.compile("<em[^>]*>(.*?)</em>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			Matcher emM = emP.matcher(btnTag);
			if (emM.find()) a.actionText = stripTags(emM.group(1));
		}

		// Fallback: if no actionUrl, construct one from tid
		if (a.actionUrl == null && a.tid > 0) {
			a.actionUrl = ForumClient.BASE_URL + "/forum.php?mod=viewthread&tid=" + a.tid;
		}

		return a;
	}

	public static String stripTags(String s) {
		if (s == null) return "";
		return s.replaceAll("<[^>]+>", "").trim();
	}
}
