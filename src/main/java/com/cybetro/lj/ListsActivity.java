/*
 * Shows three swipeable pages in one ViewPager, built as top categories, categories and journals,
 * and lets the pager's adapter release them when the screen goes.
 */
package com.cybetro.lj;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.cybetro.lj.adapters.PagerAdapter;

import java.util.ArrayList;

/**
 * The lists screen: pages of top categories, categories and journals.
 */
public class ListsActivity extends BaseActivity {

	private PagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lists);

		// The list order is the page order: index 0 is the page shown first.
		ArrayList<CategoryPage> pages = new ArrayList<CategoryPage>();
		pages.add(new CategoryPageTop(this));
		pages.add(new CategoryPageCategory(this));
		pages.add(new CategoryPageUser(this));
		adapter = new PagerAdapter(getSupportFragmentManager(), pages);
		((ViewPager) findViewById(R.id.pager)).setAdapter(adapter);
	}

	@Override
	protected void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, while the activity and its fragment manager are still
		// alive.
		adapter.onDestroy();
		super.onDestroy();
	}
}
