/*
 * Fetches and parses the forum's task pages: the task list, one task's detail page, and the apply,
 * draw and delete actions. Each async entry point starts a new thread that runs the matching
 * blocking method. That method sends a GET through the shared client, checks the HTTP status and
 * passes either the parsed result or an error text to the ResultCallback, so async callbacks run
 * on that worker thread. Parsing is regex-based over raw HTML after "&amp;" is turned into "&".
 * List rows become TaskItem objects and the detail page becomes a TaskDetail.
 */
package app.bus;

import com.pelnevo.forum.App;
import com.pelnevo.forum.model.TaskDetail;
import com.pelnevo.forum.model.TaskItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

/** Scrapes task list and task detail pages. */
public abstract class TaskScraper
{
	/**
	 * All requests in this class go through the one client returned by the ForumClient instance
	 * built from the App instance.
	 */
	public static OkHttpClient taskClient() { return ForumClient.getInstance(App.getInstance()).getClient(); }

	/* =========================================================================
	 *  1. Task list
	 * ========================================================================= */

	/** Fetch task list. keyword: "" for all tasks, "new" for new tasks, etc. */
	public static void fetchTaskListAsync(final String keyword, final ResultCallback cb) {
		// Each call starts a fresh, unpooled thread and keeps no handle to it, so the fetch cannot
		// be cancelled from here.
		new Thread(() -> fetchTaskList(keyword, cb)).start();
	}

	public static void fetchTaskList(String keyword, ResultCallback cb) {
		try {
			OkHttpClient client = taskClient();
			// The keyword is appended unencoded as item=; for example "new" gives
			// /home.php?mod=task&item=new, while null or empty requests the unfiltered list.
			String url = ForumClient.BASE_URL + "/home.php?mod=task";
			if (keyword != null && !keyword.isEmpty())
				url += "&item=" + keyword;

			Request req = new Request.Builder()
				.url(url)
				.header("User-Agent", "Mozilla/5.0")
				.header("Accept", "text/html")
				.build();

			// Try-with-resources closes the response on every path, including the early returns
			// below.
			try (Response resp = client.newCall(req).execute()) {
				if (!resp.isSuccessful()) {
					cb.onFailure("HTTP " + resp.code());
					return;
				}

				// A missing body is treated as an empty page, which parses to an empty list rather
				// than a failure.
				String html = resp.body() != null ? resp.body().string() : "";

				// Check login
				if (html.contains("您需要先登录") || html.contains("message_login")) {
					// A login page is reported through onFailure, so callers can tell it apart
					// from a filter that has no tasks.
					cb.onFailure("需要登录后才能查看任务");
					return;
				}

				List<TaskItem> tasks;
				// Catching Throwable also swallows Errors, not just Exceptions, so any parse
				// problem still ends in onSuccess with an empty list.
				try {
					tasks = parseTaskList(html, keyword);
				} catch (Throwable parseErr) {
					tasks = new ArrayList<>();
				}

				// No tasks for this filter — return empty list (not error)
				cb.onSuccess(tasks);

			}
		} catch (Exception e) {
			// getMessage() can be null, so the callback may receive a null failure text.
			cb.onFailure(e.getMessage());
		}
	}

	public static List<TaskItem> parseTaskList(String html, String keyword) {
		List<TaskItem> out = new ArrayList<>();
		// Entities are unescaped first so captured hrefs hold a plain "&" and the [?&]id= pattern
		// can match.
		html = html.replace("&amp;", "&");

		// Parse task rows from <table> rows
		Pattern tbP = Pattern.compile("<table[^>]*>(.*?)</table>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher m = tbP.matcher(html);
		// Every table on the page is scanned; a row is kept only when it has a positive id and a
		// non-empty title, which drops header rows and rows that are not tasks.
		while (m.find()) {
			String table = m.group(1);
			// Extract rows: each <tr>
			Pattern trP = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			Matcher mr = trP.matcher(table);
			while (mr.find()) {
				TaskItem task = parseTaskRow(mr.group(1), keyword);
				if (task != null && task.taskId > 0 && task.title != null && !task.title.isEmpty()) {
					out.add(task);
				}
			}
		}
		return out;
	}

	public static TaskItem parseTaskRow(String trContent, String keyword) {
		// This cheap substring test rejects rows without any task link before the regexes run.
		if (!trContent.contains("home.php?mod=task")) return null;

		TaskItem task = new TaskItem();

		// Title + link - try h3 first, then any link
		Pattern hP = Pattern.compile("<h3[^>]*>\\s*<a[^>]*href=\"(home\\.php\\?mod=task[^\"]+do=view[^\"]+)\"[^>]*>([^<]+)</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher hm = hP.matcher(trContent);
		if (!hm.find()) {
			hP = Pattern.compile("href=\"(home\\.php\\?mod=task[^\"]+do=view[^\"]+)\"[^>]*>([^<]+)</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			hm = hP.matcher(trContent);
			if (!hm.find()) return null;
		}
		// taskUrl keeps the relative href as found, unlike applyUrl below, which is made absolute.
		task.taskUrl = hm.group(1);
		task.title = stripTags(hm.group(2));

		// Extract id
		Pattern idP = Pattern.compile("[?&]id=(\\d+)");
		// If no id= is found, taskId keeps the TaskItem's initial value, and parseTaskList drops
		// the row unless that value is positive.
		Matcher idM = idP.matcher(task.taskUrl);
		if (idM.find()) {
			try { task.taskId = Integer.parseInt(idM.group(1)); } catch (Exception ignored) {}
		}

		// Description <p class="xg2">
		Pattern descP = Pattern.compile("<p[^>]*class=\"[^\"]*\\bxg2\\b[^\"]*\"[^>]*>(.*?)</p>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher descM = descP.matcher(trContent);
		if (descM.find()) task.desc = stripTags(descM.group(1));

		// Reward credit: <td class="xi1">
		// Use word boundary \b to ensure we match the exact class, not prefix of other classes
		Pattern rwP = Pattern.compile("class=\"[^\"]*\\bxi1\\b[^\"]*\"[^>]*>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher rwM = rwP.matcher(trContent);
		if (rwM.find()) {
			task.rewardText = stripTags(rwM.group(1));
			// Take the largest number below 100000 that is not the task id
			Pattern nP = Pattern.compile("(\\d+)");
			Matcher nm = nP.matcher(task.rewardText);
			int last = 0;
			while (nm.find()) {
				try {
					int val = Integer.parseInt(nm.group(1));
					if (val != task.taskId && val > last && val < 100000) {
						last = val;
					}
				} catch (Exception ignored) {}
			}
			if (last > 0) {
				task.rewardCredit = last;
				task.rewardText = "+" + last + " 展币碎片";
			}
		}

		// Progress: <span id="csc_X">N</span> or <span class="pbr" style="width: N%">
		Pattern pbP = Pattern.compile("id=\"csc_\\d+\"[^>]*>([\\d.]+)</span>", Pattern.CASE_INSENSITIVE);
		Matcher pbM = pbP.matcher(trContent);
		if (pbM.find()) {
			try { task.progress = Math.round(Float.parseFloat(pbM.group(1))); } catch (Exception ignored) { task.progress = -1; }
		} else {
			pbP = Pattern.compile("class=\"pbr\"[^>]*style=\"width:\\s*([\\d.]+)%\"");
			pbM = pbP.matcher(trContent);
			if (pbM.find()) {
				try { task.progress = Math.round(Float.parseFloat(pbM.group(1))); } catch (Exception ignored) { task.progress = -1; }
			} else {
				task.progress = -1;
			}
		}

		// Action button
		boolean hasApply = trContent.contains("do=apply") && trContent.contains("taskbtn");
		boolean hasClaim = trContent.contains("do=draw") && trContent.contains("taskda");
		boolean hasDelete = trContent.contains("do=delete");

		if (hasApply) {
			// The action URL is rebuilt from taskId rather than taken from the row's own href.
			task.applyUrl = ForumClient.BASE_URL + "/home.php?mod=task&do=apply&id=" + task.taskId;
		} else if (hasClaim) {
			task.applyUrl = ForumClient.BASE_URL + "/home.php?mod=task&do=draw&id=" + task.taskId;
		}

		// Determine status — use filter keyword first, then button state, then progress
		if (keyword != null && !keyword.isEmpty()) {
			if ("new".equals(keyword)) {
				task.status = "open";  // new = not yet applied
			} else if ("doing".equals(keyword)) {
				task.status = (task.progress < 100) ? "doing" : "available";
			} else if ("done".equals(keyword)) {
				task.status = "done";
				task.isDone = true;
			} else if ("failed".equals(keyword)) {
				task.status = "failed";
			}
		} else {
			// Without a filter the buttons decide, and a row with neither apply nor draw is
			// treated as done.
			if (hasApply) {
				task.status = "open";
			} else if (hasClaim) {
				task.status = (task.progress < 100) ? "doing" : "available";
			} else {
				task.status = "done";
			}
		}

		return task;
	}

	/* =========================================================================
	 *  2. Task detail
	 * ========================================================================= */

	/** Fetch single task detail page. */
	public static void fetchTaskDetailAsync(final int taskId, final ResultCallback cb) {
		new Thread(() -> fetchTaskDetail(taskId, cb)).start();
	}

	public static void fetchTaskDetail(int taskId, ResultCallback cb) {
		try {
			OkHttpClient client = taskClient();
			// Unlike the list request, this one sends only the client's default headers and has no
			// login check.
			String url = ForumClient.BASE_URL + "/home.php?mod=task&do=view&id=" + taskId;

			Request req = new Request.Builder()
				.url(url)
				.build();

			try (Response resp = client.newCall(req).execute()) {
				if (!resp.isSuccessful()) {
					cb.onFailure("HTTP " + resp.code());
					return;
				}

				String html = resp.body() != null ? resp.body().string() : "";
				TaskDetail detail = parseTaskDetail(html, taskId);
				cb.onSuccess(detail);
			}
		} catch (Exception e) {
			cb.onFailure(e.getMessage());
		}
	}

	public static TaskDetail parseTaskDetail(String html, int taskId) {
		TaskDetail d = new TaskDetail();
		// The id comes from the argument, not from the page.
		d.taskId = taskId;
		html = html.replace("&amp;", "&");

		// Title: <h1 class="xs2">, else any <h1>
		Pattern tP = Pattern.compile("<h1[^>]*class=\"[^\"]*xs2[^\"]*\"[^>]*>(.*?)</h1>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher tM = tP.matcher(html);
		boolean titleFound = tM.find();
		if (!titleFound) {
			tP = Pattern.compile("<h1[^>]*>(.*?)</h1>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			tM = tP.matcher(html);
			titleFound = tM.find();
		}
		d.title = titleFound ? stripTags(tM.group(1)) : "";

		// Period: text in parentheses containing 允许申请
		Pattern pP = Pattern.compile("\\(\\s*([^)]*允许申请[^)]*)\\s*\\)", Pattern.CASE_INSENSITIVE);
		Matcher pM = pP.matcher(html);
		if (pM.find()) d.periodDesc = pM.group(1).trim();

		// <h1> followed by an optional (…允许申请…) <div>, then the description <div>
		Pattern descP = Pattern.compile("<h1[^>]*>.*?</h1>\\s*(?:<div[^>]*>\\(?[^)]*允许申请[^)]*\\)?</div>\\s*)?<div[^>]*>(.*?)</div>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher descM = descP.matcher(html);
		if (descM.find()) d.desc = stripTags(descM.group(1));

		// Fallback: description in the second <td class="bbda"> column
		if (d.desc == null || d.desc.isEmpty()) {
			// This fallback looks at the text cell that follows an image-only bbda cell and takes
			// its first non-empty div whose text differs from the title and does not contain "h1".
			Pattern mbTdP = Pattern.compile("<td[^>]*class=\"bbda\"[^>]*>\\s*<img[^>]*>\\s*</td>\\s*<td[^>]*class=\"bbda\"[^>]*>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			Matcher mbTdM = mbTdP.matcher(html);
			if (mbTdM.find()) {
				String cell = mbTdM.group(1);
				// First non-empty <div> text that is not the title
				Pattern descP2 = Pattern.compile("<div[^>]*>(.*?)</div>", Pattern.DOTALL);
				Matcher descM2 = descP2.matcher(cell);
				while (descM2.find()) {
					String txt = stripTags(descM2.group(1)).trim();
					if (!txt.isEmpty() && !txt.contains("h1") && !txt.equals(d.title)) {
						d.desc = txt;
						break;
					}
				}
			}
		}

		// Reward: <td class="bbda xi1">
		Pattern rwP = Pattern.compile("class=\"bbda\\s+xi1\"[^>]*>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher rwM = rwP.matcher(html);
		if (rwM.find()) {
			d.rewardText = stripTags(rwM.group(1)).trim();
			Pattern rn = Pattern.compile("(\\d+)");
			Matcher rnm = rn.matcher(d.rewardText);
			int last = 0;
			while (rnm.find()) {
				try {
					int val = Integer.parseInt(rnm.group(1));
					if (val > last && val < 100000) last = val;
				} catch (Exception ignored) {}
			}
			d.rewardCredit = last;
		}

		// Goal: "在版块 X 发新主题/帖 ... N 次"
		Pattern gP = Pattern.compile("在版块\\s*(.*?)\\s*发(?:新主题|帖)[^<]*<[^>]*>(.*?)</a>[^<]*发(?:新主题|帖)[^<]*?([\\d]+)[^<]*次", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher gM = gP.matcher(html);
		if (gM.find()) {
			d.goal = "在版块 " + stripTags(gM.group(2)) + " 发新主题 " + gM.group(3) + " 次";
		} else {
			// Fallback: <td class="bbda">在版块...</td>
			Pattern gP2 = Pattern.compile("<td[^>]*class=\"bbda\"[^>]*>在版块(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			Matcher gM2 = gP2.matcher(html);
			if (gM2.find()) d.goal = stripTags(gM2.group(1));
		}

		// Conditions
		Pattern cP = Pattern.compile("申请此任务所需条件.*?</th>\\s*<td[^>]*>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher cM = cP.matcher(html);
		if (cM.find()) d.conditions = stripTags(cM.group(1));

		// Progress: <span id="csc_N">N</span> or <span class="pbr" style="width: N%">
		float pv = -1;
		Pattern pbP = Pattern.compile("id=\"csc_\\d+\"[^>]*>([\\d.]+)</span>", Pattern.CASE_INSENSITIVE);
		Matcher pbM = pbP.matcher(html);
		if (pbM.find()) {
			try { pv = Float.parseFloat(pbM.group(1)); } catch (Exception ignored) {}
		} else {
			pbP = Pattern.compile("class=\"pbr\"[^>]*style=\"width:\\s*([\\d.]+)%\"");
			pbM = pbP.matcher(html);
			if (pbM.find()) {
				try { pv = Float.parseFloat(pbM.group(1)); } catch (Exception ignored) {}
			}
		}
		d.progress = pv >= 0 ? Math.round(pv) : -1;

		// Buttons
		d.hasApplyBtn = html.contains("do=apply") && html.contains("taskbtn");
		d.hasClaimBtn = html.contains("do=draw") && html.contains("taskda");
		d.hasDeleteBtn = html.contains("do=delete") && html.contains("taskbtn");

		// Status
		if (d.hasApplyBtn && !d.hasClaimBtn && !d.hasDeleteBtn) {
			d.status = "open";
		} else if (d.hasClaimBtn) {
			d.status = (d.progress >= 100) ? "available" : "doing";
		} else if (d.hasApplyBtn || d.hasClaimBtn) {
			d.status = "open";
		} else {
			d.status = "done";
		}

		return d;
	}

	/* =========================================================================
	 *  3. Task actions (apply/claim/delete)
	 * ========================================================================= */

	/** Apply for a task. */
	public static void applyTask(int taskId, ResultCallback cb) {
		runTaskAction("apply", taskId, cb);
	}

	/** Claim rewards for a task. */
	public static void drawTask(int taskId, ResultCallback cb) {
		runTaskAction("draw", taskId, cb);
	}

	/** Delete a task. */
	public static void deleteTask(int taskId, ResultCallback cb) {
		runTaskAction("delete", taskId, cb);
	}

	public static void runTaskAction(String action, int taskId, ResultCallback cb) {
		// The action name goes straight into the do= query parameter.
		new Thread(() -> performTaskAction(action, taskId, cb)).start();
	}

	public static void performTaskAction(String action, int taskId, ResultCallback cb) {
		try {
			OkHttpClient client = taskClient();
			String url = ForumClient.BASE_URL + "/home.php?mod=task&do=" + action + "&id=" + taskId;

			Request req = new Request.Builder()
				.url(url)
				.build();

			try (Response resp = client.newCall(req).execute()) {
				if (!resp.isSuccessful()) {
					cb.onFailure("HTTP " + resp.code());
					return;
				}

				String html = resp.body() != null ? resp.body().string() : "";
				// Extract success message
				String message = extractMessage(html);
				if (message == null || message.isEmpty()) message = "操作完成";
				cb.onSuccess(message);
			}
		} catch (Exception e) {
			cb.onFailure(e.getMessage());
		}
	}

	/** Extract message from discuz response. */
	public static String extractMessage(String html) {
		// This captures the messagetext div up to its first closing div.
		Pattern p = Pattern.compile("id=\"messagetext\"[^>]*>(.*?)</div>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(html);
		if (m.find()) {
			String msg = m.group(1);
			// Remove JS and HTML tags
			msg = msg.replaceAll("(?is)<script[^>]*>.*?</script>", "");
			// Tags become spaces and runs of whitespace collapse, so "<p>A</p><p>B</p>" yields "A
			// B".
			msg = msg.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
			if (!msg.isEmpty()) return msg;
		}
		return null;
	}

	/* =========================================================================
	 *  Helpers
	 * ========================================================================= */

	public static String stripTags(String html) {
		// Unlike extractMessage, tags are removed with nothing in their place, so "<b>x</b>y"
		// gives "xy". A null input gives "".
		if (html == null) return "";
		return html.replaceAll("<[^>]+>", "").trim();
	}
}
