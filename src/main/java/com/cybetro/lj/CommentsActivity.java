/*
 * Shows the comments of one post: it reads the post id, journal and title from the launching
 * intent, puts the title in the header, and hands id and journal to a CommentsAdapter that fills a
 * pull-to-refresh list.
 */
package com.cybetro.lj;

import android.os.Bundle;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cybetro.lj.adapters.CommentsAdapter;

public class CommentsActivity extends BaseActivity{
	
	private String postId, journal, name;
	private long id;
	
	private PullToRefreshListView listView;
	private CommentsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		
		postId = getIntent().getStringExtra("postId");
		id = getIntent().getLongExtra("id", 0);
		journal = getIntent().getStringExtra("journal");
		name = getIntent().getStringExtra("name");
		
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		((TextView)findViewById(R.id.title)).setText(name);
		
		adapter = new CommentsAdapter(this);
		adapter.setId(postId);
		adapter.setJournal(journal);
		
		listView.setAdapter(adapter);
		// load() runs only after the adapter is attached and has its id and journal, so the fetch
		// has both values and its results reach the list.
		adapter.load();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

}
