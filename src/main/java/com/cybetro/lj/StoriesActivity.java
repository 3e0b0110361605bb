/*
 * Lists the posts of one category in a pull-to-refresh list and lets the user switch category from
 * the action bar's drop-down. The posts adapter and the categories adapter must agree on the shown
 * category. showCategories() finds it in the drop-down by _id, adds it when absent, and hands the
 * same instance to both adapters. A login broadcast, or a return from the login or lists screen,
 * rebuilds the categories, and the menu offers log in or new post by session state.
 */
package com.cybetro.lj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cybetro.lj.adapters.CategoriesAdapter;
import com.cybetro.lj.adapters.PostsListAdapter;

/**
 * The launcher: posts of one category, chosen in the action bar's list navigation or by the
 * "category_url" extra.
 */
public class StoriesActivity extends BaseActivity implements ActionBar.OnNavigationListener {

	private PullToRefreshListView listView;
	private CategoriesAdapter categoriesAdapter;
	private PostsListAdapter adapter;

	private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			categoriesAdapter = new CategoriesAdapter(StoriesActivity.this); // makes a new user's categories
			if (LSession.isLoggedIn()) { // the user's first category replaces the one shown before
				adapter.setCategory(Category.getDefaultCategory(StoriesActivity.this));
				adapter.reset();
			}
			showCategories();
			supportInvalidateOptionsMenu();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stories);

		// Created first: it makes the default categories the posts adapter starts with.
		categoriesAdapter = new CategoriesAdapter(this);
		adapter = new PostsListAdapter(this);

		String url = getIntent().getStringExtra("category_url");
		if (url != null) {
			Category category = Category.find(this, url);
			if (category.get_id() == 0) { // not stored: a user journal
				category = new Category(this);
				category.setTitle(url);
				category.setUrl(url);
				category.setType(Category.Type.USER);
			}
			// Set before showCategories runs below, so that call finds or adds this category
			// instead of the adapter's default.
			adapter.setCategory(category);
		}

		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The refresh indicator is cleared as soon as reset() returns.
				adapter.reset();
				listView.onRefreshComplete();
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		showCategories();

		// Loading starts only after showCategories has settled the category.
		adapter.load();
		// Registered last and unregistered in onDestroy, so the receiver only runs while both
		// adapters exist.
		registerReceiver(loginReceiver, new IntentFilter(getString(R.string.broadcast_login)));
	}

	private void loadCategories() {
		categoriesAdapter = new CategoriesAdapter(this);
		showCategories();
	}

	/**
	 * Puts the categories in the navigation and selects the shown one, adding it when the list lacks
	 * it (a journal that is not stored, or a hidden category).
	 */
	private void showCategories() {
		Category category = adapter.getCategory();
		// Starting at getCount() means "not found". With 3 categories and no _id match, position
		// stays 3, the category is appended, and 3 becomes its index. A match instead swaps in the
		// list's own instance, which keeps the reference test in onNavigationItemSelected working.
		int position = categoriesAdapter.getCount();
		for (int i = 0; i < categoriesAdapter.getCount(); i++)
			if (categoriesAdapter.getItem(i).get_id() == category.get_id())
				position = i;
		if (position == categoriesAdapter.getCount())
			categoriesAdapter.addCategory(category);
		else
			category = categoriesAdapter.getItem(position);

		adapter.setCategory(category);
		categoriesAdapter.setCategory(category);
		getSupportActionBar().setListNavigationCallbacks(categoriesAdapter, this);
		// Selecting may call onNavigationItemSelected; since both adapters now hold the same
		// instance, that call triggers no reset.
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Category category = categoriesAdapter.getItem(itemPosition);
		// Compared by reference, so picking the item already shown does not reload the posts.
		if (category != adapter.getCategory()) {
			categoriesAdapter.setCategory(category);
			adapter.setCategory(category);
			adapter.reset();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 1, 2 and 3 are the cases handled in onMenuItemSelected, and log in and new post
		// never appear together.
		if (LSession.isLoggedIn())
			menu.add(0, 2, 0, R.string.menu_new_post);
		else
			menu.add(0, 1, 0, R.string.menu_log_in);
		menu.add(0, 3, 1, R.string.menu_lists);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			startActivityForResult(new Intent(this, LoginActivity.class), RequestCode.LOGIN);
			return true;
		case 2:
			startActivityForResult(new Intent(this, CreatePostActivity.class), RequestCode.NEW_POST);
			return true;
		case 3:
			startActivityForResult(new Intent(this, ListsActivity.class), RequestCode.LISTS);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from a post, the current list is refreshed; any request code other than these three
		// changes nothing.
		if (requestCode == RequestCode.POST)
			adapter.refresh();
		else if (requestCode == RequestCode.LISTS || requestCode == RequestCode.LOGIN) // the friends arrive after the login broadcast
			loadCategories();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}
}
