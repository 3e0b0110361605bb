/*
 * Shows one post, taken from local storage by the "_id" extra or a LiveJournal URI, or fetched
 * from a URL. onCreate settles which Post to show and runs PostTask first when the post still
 * needs loading. initPost then fills the title and author line and hands the post to LoadPostTask,
 * whose result is rendered in a BrowserBase web view. The ViewFlipper has three states: child 0
 * while the web version loads, child 1 once content is shown, and child 2 as the error panel,
 * whose tap falls back to showWebVersion. The options menu builds browser, share, list, repost,
 * journal and comments actions from the current post.
 */
package com.cybetro.lj;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cybetro.lj.models.Post;
import com.cybetro.lj.tasks.FriendshipTask;
import com.cybetro.lj.tasks.LoadPostImages;
import com.cybetro.lj.tasks.LoadPostTask;
import com.cybetro.lj.tasks.PostTask;
import com.cybetro.lj.tasks.Tasks;

public class PostDetailActivity extends BaseActivity implements View.OnClickListener {
	private Post post;
	private ViewFlipper flipper;
	private TextView title, content ,info;
	private ProgressBar loadingProgress;
	private View errorContainer;
	private LoadPostTask loadPostTask;
	/**
	 * Set when the full web page finishes loading, after which showWebVersion returns at once, so
	 * later error taps keep the page already shown.
	 */
	private boolean isWebVersionLoaded = false;
	/**
	 * Text size in dip, read from Preferences in onCreate; the font dialog turns it into a seek
	 * bar position by subtracting 12.
	 */
	private int fontSize; 
	/**
	 * Stays true unless the intent carries a URI whose host lacks "livejournal". It decides
	 * whether the post is looked up and saved locally, and it is passed on to PostTask.
	 */
	private boolean isLjPost = true;
	/**
	 * Set only for URIs from other sites, and preferred over post.getUrl() by the open-in-browser
	 * action.
	 */
	private String originalUrl = null;
	private LoadPostImages lpiTask;
	/**
	 * Holds the last web view wrapper made, either by initPost's load callback or by
	 * showWebVersion, so that onDestroy can release it.
	 */
	private BrowserBase browserBase;
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    
	    setContentView(R.layout.post_detail);
		root = (FrameLayout) findViewById(R.id.root);		
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		info = (TextView) findViewById(R.id.info);
		errorContainer = findViewById(R.id.errorContainer);
		loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
	    
	    // The "_id" extra defaults to -1. A null result is replaced by an empty Post so that the
	    // setters below have an object to work on.
	    post = Post.find(getIntent().getLongExtra("_id", -1));
	    
	    if ( post == null )
	    	post = new Post();

	    if ( getIntent().getData() != null ){
	    	Uri uri = getIntent().getData();
	    	isLjPost = uri.getHost().contains("livejournal");
	    	if ( isLjPost )
	    		post = Post.find(getIntent().getData().toString());	    	
	    	else {	    		
	    		originalUrl = uri.toString().replace("ljreader-app-browser://internal-brow.","http://");
	    		post.setNeedLoad(true);	    		
	    		post.setUrl(originalUrl);
	    	}
	    }
        
        // A "url" extra replaces any URL set above and always forces a network load.
        if (getIntent().getStringExtra("url") != null ){
        	post.setUrl(getIntent().getStringExtra("url"));
        	post.setNeedLoad(true);
        }

        if ( post.isNeedLoad() ){    	
        	// PostTask replaces post with its result. If that result has an error, a toast is
        	// shown and the activity closes without ever reaching initPost.
        	new PostTask(this, new Tasks.OnCompleteListener<Post>() {				
				@Override
				public void onComplete(Post result) {
					post = result;
					if (post.error!=null){
						Toast.makeText(PostDetailActivity.this, R.string.unable_load_post, Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					initPost();
				}

				@Override
				public void onCancel() {}
			}).setLjPost(isLjPost).setPost(post).execute();
        } 
        else initPost();
        
        errorContainer.setOnClickListener(this);
        fontSize = Preferences.inst(this).fontSize();	
        adView = TAdView.instance(this);
	}	
	  
	@Override
	protected void initActionBar(){			
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}	
	 
	/**
	 * Returns early through showError when there is no post or no content. Otherwise it marks the
	 * post as not new, saves it only for LiveJournal posts, and starts LoadPostTask to render the
	 * content.
	 */
	private void initPost(){
		if ( post == null )
			showError();
		else {			
			if ( post.getTitle() != null ){
				TextBuilder titleSpan = new TextBuilder(post.getTitle()); 
				titleSpan.addBold(post.getTitle());
				title.setText(titleSpan.getSpan());
			}
			 if ( post.getAuthor() != null ){
				// getTs() is divided by 1000 before formatting, so 86400000 becomes 86400.
				String postInfo = post.getAuthor() + " | "+Utils.getPrettyTime(post.getTs()/1000);
				info.setText(postInfo);
			 } else {
				 info.setVisibility(View.GONE);
			 }
			
			 if ( post.getContent() == null )
				 showError();
			 else {
				 // The flag is cleared before saving, so the stored copy no longer counts as new.
				 post.setNew(false); 
				 if ( isLjPost )
					 post.save(0);
				
				loadPostTask = new LoadPostTask(this, new Tasks.OnCompleteListener<Post>() {
					// Guards the PAGE_FINISHED branch in the listener below and is reset in
					// onComplete for each new BrowserBase.
					private boolean isLoaded;

					@Override
					public void onComplete(Post result) {
						isLoaded = false;
						RelativeLayout browserContainer = (RelativeLayout) findViewById(R.id.browserContainer);
						// This web view is built inside browserContainer with zoom turned off, and
						// it is filled with the parsed content rather than loading the page URL.
						browserBase = new BrowserBase(browserContainer, PostDetailActivity.this);
						browserBase.initView(null, WebSettings.ZoomDensity.MEDIUM);
						browserBase.setZoomEnabled(false);
						browserBase.setPost(result);
						browserBase.setContent(result.getContent());
						browserBase.setOnActionListener(new OnActionListener() {
							
							@Override
							public void complete(int action) {
								// PAGE_FINISHED is handled only once
								if ( action == BrowserBaseActionCodes.PAGE_FINISHED ){
									if ( isLoaded ) return;
									isLoaded = true;
								}
								// READY_CONTENT means the content is ready. It switches to child 1
								// and hides the spinner.
								if ( action == BrowserBaseActionCodes.READY_CONTENT ){
									flipper.setDisplayedChild(1);
									loadingProgress.setVisibility(View.GONE);
								}								
							}
						});
					}

					@Override
					public void onCancel() {}
				});
				 // Content is styled with a white font colour, and the task starts only after the
				 // post is attached.
				 loadPostTask.setFontColor("#fff");
				 loadPostTask.setPost(post);
				 loadPostTask.execute();
			 }			 
		}	
	}	
	
	/**
	 * Depends on the startWebVersionIfCantParse preference, which defaults to off. When it is on,
	 * the full page opens at once; otherwise the error panel at child 2 is shown, and tapping it
	 * calls showWebVersion.
	 */
	private void showError(){
		if ( Preferences.inst(this).startWebIfCantParsePost() )
			showWebVersion();
		else
			flipper.setDisplayedChild(2);
	}
	
	@Override
	public void onClick(View v) {		
		switch ( v.getId() ){
			case R.id.errorContainer:
				showWebVersion();
				break;		
		}		
	}
	
	private void showWebVersion(){
		// Once a web version has finished loading, later calls change nothing.
		if ( isWebVersionLoaded ) return;

		flipper.setDisplayedChild(0);
		loadingProgress.setVisibility(View.VISIBLE);
		
		// Kept in browserBase, so that onDestroy releases its web view too.
		browserBase = new BrowserBase(findViewById(R.id.root), PostDetailActivity.this);
		// Here both initView arguments are null, and the content comes from loadContent instead of
		// setContent.
		browserBase.initView(null,null);
		browserBase.setPost(post);
		browserBase.loadContent(new Tasks.OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Boolean result) {
				loadingProgress.setVisibility(View.GONE);
				isWebVersionLoaded = true;
				flipper.setDisplayedChild(1);
			}
			@Override
			public void onCancel() {}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		 
		menu.add(0, 0, 1, R.string.ab_open_browser)
			.setIcon(getDrawableByAttr(R.attr.ab_browser))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(0, 1, 2, R.string.ab_share).setIcon(getDrawableByAttr(R.attr.ab_share));
		// The list and repost items need a logged-in session and a known author. Item 3 switches
		// to the remove title and icon when Category.find returns a row with a positive _id.
		if ( LSession.isLoggedIn() && post.getAuthor() != null ){
			Category category = Category.find(this, post.getAuthor());
			menu.add(0, 3, 0, R.string.add_to_lists).
				setIcon(getDrawableByAttr(R.attr.ab_add))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			if ( category.get_id() > 0 ){
				menu.findItem(3).setTitle(R.string.remove_from_lists);
				menu.findItem(3).setIcon(getDrawableByAttr(R.attr.ab_remove));
			}
			// Repost is offered only for posts by other authors.
			if (!post.getAuthor().equals(LSession.getAccount().getName())){
				menu.add(0, 5, 0, R.string.ab_repost);
			}
		
		}
   		menu.add(0, 4, 0, R.string.ab_open_journal);
		
   		menu.add(0, 6, 1, R.string.ab_comments)
		   .setIcon(getDrawableByAttr(R.attr.ic_action_collections_view_as_list))
		   .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
   		
        return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Ids match the items added in onCreateOptionsMenu. Each handled id returns true, and any
		// other id goes to the superclass.
		switch ( item.getItemId() ){		
			case 0:// open in browser
				// originalUrl comes first, so pages from other sites open at the address they came
				// from, with http already restored.
				String url = originalUrl != null ? originalUrl : post.getUrl();
				if ( url != null ){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else {
					Toast.makeText(this, R.string.post_cant_be_opened, Toast.LENGTH_LONG).show();	
				}								
				return true;
				
			case 1:// share
				String shareBody = post.getUrl();
                String subject = post.getTitle();
                String shareUri = getString(R.string.shared_by_free);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, post.getTitle());
                // The text is the URL, a blank line, the title, a line break, and then the
                // shared_by_free string.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody+"\n\n"+subject+"\n"+shareUri);
                startActivity(Intent.createChooser(sharingIntent, "Share URL"));
				return true;
			case 2:
				changeFontSize();
				return true;
				
			case 3:
			
				if ( post.getAuthor() != null ){
					final ProgressDialog progress = Theme.getProgressDialog(this);
					progress.setMessage(getString(R.string.loading));
					progress.show();
					
					new FriendshipTask(this, new Tasks.OnCompleteListener<Boolean>() {
						@Override
						public void onComplete(Boolean result) {
							progress.dismiss();
							
							// The task result maps as follows: null gives unknown_error, true
							// gives journal_removed and false gives journal_added. Each message is
							// formatted with the author name.
							int resId = 0;
							if ( result == null )
								resId = R.string.unknown_error;
							else if ( result )
								resId = R.string.journal_removed;
							else 
								resId = R.string.journal_added;
							if ( resId > 0 )
								Toast.makeText(PostDetailActivity.this, String.format(getString(resId), post.getAuthor()), Toast.LENGTH_LONG).show();
							// Rebuilds the menu so that item 3 shows the new list membership.
							onCreateOptionsMenu(menu);
						}
						@Override
						public void onCancel() {}
					}).setJournal(post.getAuthor()).execute();
				}
				return true;
				
			case 4: // open journal
				Intent intent = new Intent(this, StoriesActivity.class);
				intent.putExtra("category_url", post.getAuthor());
				startActivity(intent);
				return true;
			case 5:
				// The repost body is the reposted-from text, then the author and URL, a blank
				// line, and the readable description when there is one.
				StringBuilder body = new StringBuilder(getString(R.string.originaly_reposted));
				body.append(" "+post.getAuthor()+": "+post.getUrl());
				body.append("\n\n");
				if ( post.getReadableDescription(true) != null )
					body.append(post.getReadableDescription(true));
				
				Intent i = new Intent(this, CreatePostActivity.class);
				i.setAction(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_SUBJECT, post.getTitle() == null ? "" : post.getTitle());
				i.putExtra(Intent.EXTRA_TEXT, body.toString());
				i.putExtra("category_url", post.getAuthor());
				startActivity(i);
				return true;
				
			case 6://comments				
				// Comments need both the server post id and the author; the local _id is passed
				// along as "id".
				if ( post.getId() != null && post.getAuthor() != null ){
					Intent iComments = new Intent(PostDetailActivity.this, CommentsActivity.class);
					iComments.putExtra("postId", post.getId());
					iComments.putExtra("id", post.get_id());
					iComments.putExtra("journal", post.getAuthor());
					iComments.putExtra("name", post.getTitle());
					startActivity(iComments);
				} else
					Toast.makeText(this, R.string.post_is_not_ready, Toast.LENGTH_SHORT).show();
				return true;
		}
				
		return super.onMenuItemSelected(featureId, item);
	}
	
	@SuppressWarnings("deprecation")
	private void changeFontSize(){
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.font_size, null);
		final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar); 
		final TextView size = (TextView) dialogView.findViewById(R.id.size); 
		final CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checkbox); 
		
		seekBar.setMax(18);
		seekBar.setProgress(fontSize-12);
		
		size.setText(fontSize+" px");
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// While dragging, only the label follows the bar; the size takes effect only when
				// OK is pressed.
				Integer fontSize = seekBar.getProgress()+12;
				size.setText(fontSize+" px");
			}
		});		
		
		 Theme.getAlertBuilder(this)
		 .setTitle(R.string.font_size)
		 .setView(dialogView)
		 .setNegativeButton(android.R.string.no, null)
		 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Applies the size in dip to the content view, and stores it as the default only
				// when the checkbox is ticked.
				fontSize = seekBar.getProgress()+12;
				if ( checkbox.isChecked() )
					Preferences.inst(PostDetailActivity.this).setFontSize(fontSize);
				
				content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			}
		})
		.create().show();
		
		
	}

	@Override
	protected void onPause() {
		super.onPause();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the web view created in initPost or showWebVersion, if it was created.
		if ( browserBase != null ) browserBase.onDestroy();
		if ( lpiTask != null ) lpiTask.stop();		
	}

}
