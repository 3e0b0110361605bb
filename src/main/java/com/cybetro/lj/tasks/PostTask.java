/*
 * Loads one post's page with Jsoup and fills the shared Post field from it, either by scraping a
 * journal page or by reading the title and body that a text-extraction service returns for the
 * page. Callers set the post, and optionally the journal flag, before the task built by initTask
 * runs. runTask picks the path, and a failure leaves the post with its error message set instead
 * of throwing. On a journal page the author, date, title and content are read in that order. When
 * title or content is missing and the smart-parse preference is on, the post is looked up through
 * getEvents for its day and replaced with the matching entry.
 */
package com.cybetro.lj.tasks;

import android.content.Context;

import com.cybetro.lj.LSession;
import com.cybetro.lj.Preferences;
import com.cybetro.lj.models.Post;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.brarivia.lj.ClientsFactory;
import org.brarivia.lj.xmlrpc.arguments.GetEventsArgument;
import org.brarivia.lj.xmlrpc.results.BlogEntry;

public class PostTask extends MainTasks<Post> {
	/**
	 * Post being loaded. getPostByAPI and getWebPage can replace it with another object, so
	 * runTask returns this field and not the reference passed to setPost.
	 */
	private Post post;
	/**
	 * True, the default, scrapes the URL as a journal page. False sends it through the prefixed
	 * service and reads that service's article ids.
	 */
	private boolean isLjPost = true;

    private final String readabilityParseUrl = "http://readability.com/m?url=";

	public PostTask(Context context, Tasks.OnCompleteListener<Post> listener) {
		super(context, listener);
	}

	/**
	 * Must be called before the task runs, because runTask reads post without a null check.
	 * Returns this for chaining.
	 */
	public PostTask setPost(Post post) {
		this.post = post;
		return this;
	}

	public PostTask setLjPost(boolean isLjPost) {
		this.isLjPost = isLjPost;
		return this;
	}

	@Override
	protected void initTask() {
		task = new Tasks.Task<Post>(context, listener) {
			@Override
			public Post runTask() {
				try {
					String url = post.getUrl();
					// For a non-journal page the original URL is appended to the service prefix,
					// so the fetch returns the service's extracted article rather than the page
					// itself.
					if (!isLjPost) url = readabilityParseUrl+post.getUrl();

					// Blocking fetch with a 10000 ms timeout.
					Document doc = Jsoup.connect(url).timeout(10000).get();

					if (isLjPost) {
						return getLJPost(doc);
					} else {
						post = getWebPage(doc);
					}
				} catch (IOException e) {
					e.printStackTrace();
					post.error = e.getMessage();
					return post;
				} catch (Exception e) {
					e.printStackTrace();
					post.error = e.getMessage();
					return post;
				}

				return post;
			}
		};
	}

	private void getPostByAPI(Document doc) {
		// Without a known date there is no day to query, so the post is left as scraped.
		if (post.getDate() != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(post.getDate());

			GetEventsArgument argument = new GetEventsArgument();
			argument.setUsejournal(post.getAuthor());
			argument.setDay(calendar.get(Calendar.DAY_OF_MONTH));
			// Calendar.MONTH is zero-based, so March comes back as 2 and is sent as 3.
			argument.setMonth(calendar.get(Calendar.MONTH) + 1);
			argument.setYear(calendar.get(Calendar.YEAR));
			// DAY asks for the entries of that one day in the journal named by the post's author.
			argument.setSelecttype(GetEventsArgument.Type.DAY);

			BlogEntry[] events = ClientsFactory.getLJConvenientClient(context).getEvents(LSession.isLoggedIn(), post.getDate(), argument, 10000);
			for (BlogEntry e : events) {
				Post entry = Post.createPostFromBlogEntry(e);
				// The scraped URL is the only key. The first entry whose URL matches exactly
				// replaces the post and is saved under data id 0; if none matches, the post stays
				// unchanged.
				if (entry.getUrl().equals(post.getUrl())) {
					post = entry;
					post.save(0);
					return;
				}
			}
		}
	}

	private boolean setContent(Document doc) {
        String[] classes  = new String[] {"entry-content", "b-singlepost-body"};
		for (String c : classes) {
			// jsoup compares the whole class attribute, so an element whose class list holds extra
			// names is not found. The first class name that matches wins, and its inner HTML
			// becomes the content.
			Elements elements = doc.getElementsByAttributeValue("class", c);
			if (elements.size() > 0) {
                String html = elements.get(0).html();
                post.setContent(html);
                return true;
			}
		}
		return false;
	}

	private void setDate(Document doc) {
		String regexes[] = new String[] {
				"\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}",
				"\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"
		};

		// Three sources are tried in order, each stopping at the first date that parses:
		// timestamps anywhere in the page text, the title attribute of an updated element inside
		// entry-date, and the text of b-singlepost-author-date. If all fail, the post keeps
		// whatever date it already had.
		for (String regex : regexes) {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(doc.text());
			// A match that fails to parse is logged, and the scan moves on to the next match in
			// the text.
			while (m.find()) {
                String date = m.group().replace("T", " "); // the ISO form fits the pattern too
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                try {
                    Date pubDate = dateFormat.parse(date);
                    post.setDate(pubDate);
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
		}

        String[] classes  = new String[] {"entry-date"};
        for (String c : classes) {
            Elements elements = doc.getElementsByAttributeValue("class", c);
            if (elements.size() > 0) {
                Element element = elements.get(0);
                elements = element.getElementsByAttributeValue("class", "updated");
                if (elements.size() > 0) {
                    // The title is expected as yyyy-MM-ddTHH:mm:ss followed by a numeric zone such
                    // as +0000, which the Z pattern letter reads once the T has become a space.
                    String date = elements.get(0).attr("title").replace("T", " ");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);
                    try {
                        Date pubDate = dateFormat.parse(date);
                        post.setDate(pubDate);
                        return;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        classes = new String[] {"b-singlepost-author-date"};
        for (String c : classes) {
            Elements elements = doc.getElementsByAttributeValue("class", c);
            if (elements.size() > 0) {
                // The text must start with yyyy-MM-dd HH:mm:ss. SimpleDateFormat.parse ignores
                // trailing text but fails on anything before the date.
                String date = elements.get(0).text();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                try {
                    Date pubDate = dateFormat.parse(date);
                    post.setDate(pubDate);
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	private boolean setTitle(Document doc) {
        String[] classes = new String[] {"entry-title", "b-singlepost-title"};
        for (String c : classes) {
            Elements elements = doc.getElementsByAttributeValue("class", c);
            if (elements.size() > 0) {
                Element element = elements.get(0);
                // The title is stored from the first matching element even when that element has
                // no link and the method goes on to return false.
                String title = element.text().trim();
                post.setTitle(title);

                Elements link = element.getElementsByTag("a");
                if (link.size() > 0) {
                    // An existing URL is kept, and the link's href only fills a missing one.
                    // Author and id are then derived from whichever URL the post ends up with.
                    if (post.getUrl() == null) {
                        String url = link.get(0).attr("href");
                        post.setUrl(url);
                    }

                    String author = Post.getAuthorFromUrl(post.getUrl());
                    post.setAuthor(author);

                    post.setId(post.getIdFromUrl());

                    // Success requires a link inside the title element. A title element without
                    // one falls through to the next class name.
                    return true;
                }
            }
        }

		return false;
	}

	private Post getLJPost(Document doc) {
		// The author comes from the URL before any scraping, so getPostByAPI has a journal name
		// even when no title is found.
		String author = Post.getAuthorFromUrl(post.getUrl());
		post.setAuthor(author);

		// The date is read first because the API fallback below needs it to pick the day to query.
		setDate(doc);

		if (!setTitle(doc)) {
			// With the smart-parse preference off, a page without a recognised title returns the
			// post with only the author and date taken from the page.
			if (Preferences.inst(context).smartPostParse()) getPostByAPI(doc);
			return post;
		}

        if (!setContent(doc)) {
            if (Preferences.inst(context).smartPostParse()) getPostByAPI(doc);
            return post;
        }

		// Only a page with both a linked title and content gets here. The post is flagged as
		// loaded and saved under data id 0.
		post.setNeedLoad(false);
		post.save(0);
		return post;
	}

	private Post getWebPage(Document doc) {
		// These are the ids the extraction service uses in its output. A missing id leaves that
		// field of the post as it was.
		Elements elements = doc.getElementsByAttributeValue("id", "rdb-article-title");
		if (elements.size() > 0) {
			String title = elements.get(0).text();
			post.setTitle(title);
		}

		elements = doc.getElementsByAttributeValue("id", "rdb-article-content");
		if (elements.size() > 0) {
			String content = elements.get(0).html();
			post.setContent(content);
		}

		return post;
	}
}
