/*
 * Fills local storage with the post list of one category, using one of three fetchers chosen from
 * the category. An RSS feed serves top lists, the current feed and feed URLs; an item list is
 * scraped for categories with a custom parser; otherwise getEvents returns the last posts of a
 * journal. Each fetcher first checks the Cache entry for its URL. On a hit it adopts the cached
 * data id and stores it in Preferences; on a miss it records the data id, URL and account in the
 * cache and saves each fetched post under that id. The result is true unless an exception escapes
 * the chosen fetcher.
 */
package com.cybetro.lj.tasks;

import android.content.Context;

import com.cybetro.lj.Cache;
import com.cybetro.lj.Category;
import com.cybetro.lj.LSession;
import com.cybetro.lj.Preferences;
import com.cybetro.lj.models.Post;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.brarivia.lj.ClientsFactory;
import org.brarivia.lj.xmlrpc.arguments.GetEventsArgument;
import org.brarivia.lj.xmlrpc.results.BlogEntry;
import org.xml.sax.SAXException;

public class PostsTask extends MainTasks<Boolean> {
	private Category category;
	/**
	 * Storage key the fetched posts are saved under. The caller sets it before the run, and a
	 * cache hit overwrites it with the cached id.
	 */
	private int dataId;
	/**
	 * False here, so each fetcher consults the cache first.
	 */
	private boolean updateForce = false;
	/**
	 * Upper bound on the posts getNormal and getCustom fetch. The constructor replaces the default
	 * of 1 with the count from Preferences.
	 */
	private int max = 1;

	public PostsTask(Context context, Tasks.OnCompleteListener<Boolean> listener) {
		super(context, listener);

		max = Preferences.inst(context).getCountPosts();
	}

	public void setDataId(int id) {
		this.dataId = id;
	}

	public void setCategory(Category category) {
		this.category = category;
	}


	private void getTop() {
		String feedUrl = category.getFeedUrl();

		boolean isCache = false;
		Cache cache = null;
		if (!updateForce) {
			cache = Cache.find(context, feedUrl);
			isCache = cache.isCache();
		}


		// A cache hit fetches nothing. The cached id is taken as the place the posts already live
		// and is also written to Preferences.
		if (isCache) {
			dataId = cache.getDataId();
			Preferences.inst(context).setDataId(dataId);
		} else {


			// The cache entry is written before the feed is read, so a failed download still
			// leaves a saved entry for this URL and data id.
			cache.setDataId(dataId);
			cache.setUrl(feedUrl);
			cache.setAccountName(LSession.getUserName());
			cache.save();

			URL url;
			try {
				url = new URL(category.getFeedUrl());
				RssFeed feed = RssReader.read(url);
				ArrayList<RssItem> rssItems = feed.getRssItems();

				if (rssItems != null) {
					for (RssItem item : rssItems) {
						// Items that createPostFromRssItem returns as null are skipped.
						Post post = Post.createPostFromRssItem(item, true);
						if (post != null) post.save(dataId);
					}
				}

			} catch (SAXException e) {
				// Feed parse and network failures are only logged, and the task still reports
				// true.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void getNormal() {
		boolean isCache = false;
		Cache cache = null;
		if (!updateForce) {
			cache = Cache.find(context, category.getUrl());
			isCache = cache.isCache();
		}

		if (isCache) {
			dataId = cache.getDataId();
			Preferences.inst(context).setDataId(dataId);
		} else {
			//for caching
			cache.setDataId(dataId);
			cache.setUrl(category.getUrl());
			cache.setAccountName(LSession.getUserName());
			cache.save();

			GetEventsArgument args = new GetEventsArgument();
			// LASTN with howmany set to max asks for the newest max entries of the journal named
			// by the category URL, untruncated.
			args.setSelecttype(GetEventsArgument.Type.LASTN);
			args.setHowmany(max);
			args.setTruncate(false);
			args.setUsejournal(category.getUrl());

			// Each returned entry is converted and saved under dataId, in the order returned.
			BlogEntry[] e = ClientsFactory.getLJConvenientClient(context).getEvents(false, new Date(), args, 20000);
			for (BlogEntry b : e) {
				Post post = Post.createPostFromBlogEntry(b);
				post.save(dataId);
			}
		}
	}

	private void getCustom() {
		String feedUrl = category.getUrl();
		boolean isCache = false;
		Cache cache = null;
		if (!updateForce) {
			cache = Cache.find(context, feedUrl);
			isCache = cache.isCache();
		}

		if (isCache) {
			dataId = cache.getDataId();
			Preferences.inst(context).setDataId(dataId);
		} else {
			cache.setDataId(dataId);
			cache.setUrl(feedUrl);
			cache.setAccountName(LSession.getUserName());
			cache.save();

			try {
				Document doc = Jsoup.connect(category.getUrl()).get();
				// Items are read as plain tags from the HTML parse of the fetched document,
				// namespaced ones such as dc:title included.
				Elements elements = doc.getElementsByTag("item");


				int count = 0;
				for (Element element : elements) {
					String tag;
					String authorTitle;

					// An item needs a title or dc:title shaped "author:title". Otherwise dc:title
					// is tried, and the item is skipped if that is missing or has no colon either.
					if (element.getElementsByTag("title").size() > 0) tag = "title";
					else if (element.getElementsByTag("dc:title").size() > 0) tag = "dc:title";
					else continue;

					authorTitle = element.getElementsByTag(tag).get(0).text();
					// Only the first two colon-separated parts are used, so a:b:c gives author a
					// and title b.
					String[] at = authorTitle.split(":");
					if (at.length < 2) {
						authorTitle = element.getElementsByTag("dc:title").text();
						at = authorTitle.split(":");
						if (at.length < 2) continue;
					}

					String author = at[0];
					String title = at[1];

					String url = null;
					String regex = "\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(element.html());
					while (m.find()) {
						String urlStr = m.group();
						// A URL in parentheses is matched with them; they are cut off.
						if (urlStr.startsWith("(") && urlStr.endsWith(")"))
							urlStr = urlStr.substring(1, urlStr.length() - 1);

						// The first link on the author's own livejournal.com subdomain becomes the
						// post URL. Otherwise the journal root is used below.
						if (urlStr.contains("http://" + author + ".livejournal.com/")) {
							url = urlStr;
							break;
						}
					}

					if (url == null && author != null)
						url = "http://" + author + ".livejournal.com";

					// A dc:date of the form yyyy-MM-ddTHH:mm:ssZ becomes yyyy-MM-dd HH:mm:ss.
					// tryToGetDate reads that with its second pattern, in the device's default
					// time zone.
					String d = element.getElementsByTag("dc:date").text().replace("T", " ").replace("Z", "").trim();
					Date date = tryToGetDate(d, 0);
					if (date == null) date = new Date();

					Cleaner cleaner = new Cleaner(Whitelist.simpleText());
					// The item's own description, cleaned to simple text.
					doc = cleaner.clean(Jsoup.parse(element.getElementsByTag("description").text()));
					doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
					// doc now holds only this description. Reassigning it does not change the
					// loop, which iterates the item list taken earlier.
					String des = doc.body().html();

					Post post = new Post();
					post.setTitle(title);
					post.setDescription(des);
					post.setUrl(url);
					post.setDate(date);
					post.setAuthor(author);
					post.save(dataId);
					count++;

					// Only saved items are counted, so skipped items do not use up the max limit.
					if (count >= max) break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tries each pattern in turn by recursing with the next position; past the last one it returns
	 * the current time, so it never returns null. An RFC 822 string parses with pattern 0. A
	 * yyyy-MM-dd HH:mm:ss string fails pattern 0 and parses with pattern 1. Anything else becomes
	 * now.
	 */
	private Date tryToGetDate(String pubDate, int position) {

		Date date;
		String[] patterns = new String[]{
				"EEE, dd MMM yyyy HH:mm:ss Z",
				"yyyy-MM-dd HH:mm:ss"
		};

		if (position == patterns.length) return new Date();
		String pattern = patterns[position];

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
			date = dateFormat.parse(pubDate);
		} catch (ParseException e) {
			e.printStackTrace();
			date = tryToGetDate(pubDate, position + 1);
		}

		return date;
	}

	@Override
	protected void initTask() {
		task = new Tasks.Task<Boolean>(context, listener) {
			@Override
			public Boolean runTask() throws IOException {
				try {

					// Custom parsing comes first. && binds tighter than ||, so a TOP type, the
					// lj_current URL or a feed URL each lead to getTop, and anything else to
					// getNormal.
					if (category.isCustomParser()) {
						getCustom();
					} else if (category.getType() != null && category.getType().equals(Category.Type.TOP) ||
							category.getUrl().equals("lj_current") ||
							category.isFeedUrl()) {
						getTop();
					} else {
						getNormal();
					}

					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			}
		};
	}
}
