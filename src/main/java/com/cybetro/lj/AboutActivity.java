/*
 * Shows the app's About screen: a list of action rows, the installed version name and distribution
 * labels. The adapter takes its row labels from a string-array resource and drops the last one
 * when no premium URL is configured. getView tags each row with a ViewHolder that records its
 * current position. The activity's onClick reads that position to choose sharing, opening a web
 * page, or opening the upgrade URL.
 */
package com.cybetro.lj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dynamixsoftware.ErrorAgent;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("InlinedApi")
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Left empty so this screen does no extra action-bar setup on top of the base activity's
	 * onCreate.
	 */
	@Override
	protected void initActionBar() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ListView listView = (ListView) findViewById(R.id.listView);
		AboutAdapter adapter = new AboutAdapter();
		listView.setAdapter(adapter);

		// If the package lookup fails, the error is reported and the version view keeps whatever
		// visibility the layout gives it; it is only made visible on success.
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView versionView = (TextView) findViewById(R.id.version);
			String versionStr = "Version " + pinfo.versionName;
			versionView.setText(versionStr);
			versionView.setVisibility(View.VISIBLE);
		} catch (PackageManager.NameNotFoundException e) {
			ErrorAgent.reportError(e, null);
			e.printStackTrace();
		}

		((TextView)findViewById(R.id.distributor)).setText(getResources().getString(R.string.distributor) + " google");
		((TextView)findViewById(R.id.version_p)).setText("Free version");

	}

	/**
	 * Up/home closes this screen; any other item goes to the base handler.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}

	}

	/**
	 * Row labels come from the about_items array; getView builds rows, and getIcon supplies icons
	 * by position.
	 */
	private class AboutAdapter extends BaseAdapter {
		String[] list = getResources().getStringArray(R.array.about_items);

		/**
		 * For example, a four-entry array becomes three entries here, so the upgrade row (position
		 * 3) is never built or clicked.
		 */
		public AboutAdapter() {
			// Drop the last ("upgrade") item when no premium version is available
			if (Distribution.getPremiumUrlId() == -1) {
				String[] newList = new String[list.length - 1];
				for (int i = 0; i < newList.length; i++)
					newList[i] = list[i];

				list = newList;
			}
		}

		@Override
		public int getCount() {
			return list.length;
		}

		@Override
		public String getItem(int position) {
			return list[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			String item = getItem(position);
			// The click listener and holder are attached only when a row is first inflated;
			// recycled rows keep both, and only holder.position is updated below.
			if (view == null) {
				view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.about_item,
						null);

				ViewHolder holder = new ViewHolder();
				holder.textView = (TextView) view.findViewById(R.id.textView);
				holder.iconView = (ImageView) view.findViewById(R.id.icon);
				view.setTag(holder);
				view.setOnClickListener(AboutActivity.this);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.textView.setText(item);
			// onClick relies on this value, so a recycled row always acts on the item it currently
			// shows.
			holder.position = position;

			// Positions beyond 3 have no icon and get null, which hides the icon view.
			Drawable drawable = getIcon(position);
			if (drawable == null)
				holder.iconView.setVisibility(View.INVISIBLE);
			else
				holder.iconView.setImageDrawable(drawable);

			return view;
		}
	}

	/**
	 * Maps a row position to its icon: 0 share, 1 terms, 2 help, 3 upgrade.
	 */
	private Drawable getIcon(int position) {
		int resourceId = -1;
		switch (position) {
		case 0:
			resourceId = R.drawable.ic_share;
			break;

		case 1:
			resourceId = R.drawable.ic_terms;
			break;

		case 2:
			resourceId = R.drawable.ic_help;
			break;

		case 3:
			resourceId = R.drawable.ic_upgrade;
			break;
		}

		// Generated resource ids are positive, so the -1 default means no icon.
		return resourceId > 0 ? getResources().getDrawable(resourceId) : null;

	}

	/**
	 * Per-row cache of child views plus the position last bound to that row.
	 */
	private class ViewHolder {
		public TextView textView;
		public ImageView iconView;
		public int position;
	}

	/**
	 * Dispatches on the position stored in the clicked row's holder rather than on view ids.
	 */
	@Override
	public void onClick(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		switch (holder.position) {
		case 0: {
			int title = R.string.share_subject;
			int text = R.string.share_google;
			int choose_title = R.string.share;

			// The share text starts as the Google text and changes only for an Amazon build; other
			// builds keep the Google text.
			if (Distribution.isGoogle()) {
				text = R.string.share_google;
			} else if (Distribution.isAmazon()) {
				text = R.string.share_amazon;
			}

			Map<String, String> s= new HashMap<String, String>();
			s.put("distributor", "google");
			FlurryWrapper.logEvent("share", s);
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getText(title));
			intent.putExtra(Intent.EXTRA_TEXT, getText(text));

			// Wraps the send intent in a chooser so the user always picks the target app.
			intent = Intent.createChooser(intent, getText(choose_title));
			startActivity(intent);
		}
			break;

		case 1: {
			FlurryWrapper.logEvent("open_official_page");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.off_page)));
			startActivity(i);
		}
			break;

		case 2: {
			FlurryWrapper.logEvent("have_a_question");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.help_faq)));
			startActivity(i);

		}
			break;

		case 3: {
			// Checked again here because this branch only makes sense when a premium URL resource
			// exists.
			if (Distribution.getPremiumUrlId() != -1) {
				FlurryWrapper.logEvent("upgrade");
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(Distribution.getPremiumUrlId())));
				startActivity(i);
			}
		}
			break;
		}
	}

	/**
	 * Returning false keeps the options menu from being shown on this screen, overriding the base
	 * activity's menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
