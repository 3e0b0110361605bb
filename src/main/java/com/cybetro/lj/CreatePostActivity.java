/*
 * Lets the user write and publish a post. A share intent can prefill the subject and body. The
 * Save action checks that both fields are non-empty, then sends them through AddPostTask while a
 * progress dialog is shown. On success it opens the new post and closes itself. A postscriptum
 * with the app name and its store link is shown under the editor, and tapping the hint beside it
 * opens the premium dialog.
 */
package com.cybetro.lj;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cybetro.lj.models.Post;
import com.cybetro.lj.tasks.AddPostTask;
import com.cybetro.lj.tasks.Tasks;

public class CreatePostActivity extends BaseActivity {
	
	private ProgressDialog progress;
	private EditText postBody, postSubject;
	private TextView postscriptum, howRemovePS, postBodyError, postSubjectError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_post);
		
		postBody = (EditText)findViewById(R.id.postBody);
		postSubject = (EditText)findViewById(R.id.postSubject);
		
		postscriptum = (TextView)findViewById(R.id.postscriptum);
		howRemovePS = (TextView)findViewById(R.id.howRemovePS);
		
		postSubjectError = (TextView)findViewById(R.id.postSubjectError);
		postBodyError = (TextView)findViewById(R.id.postBodyError);
		
		// Only an ACTION_SEND intent prefills the form, and each extra is copied only when
		// present, so a share that carries only text leaves the subject empty.
		if (getIntent()!=null && getIntent().getAction()!=null && getIntent().getAction().equals(Intent.ACTION_SEND)){
			if (getIntent().getStringExtra(Intent.EXTRA_SUBJECT)!=null)
				postSubject.setText(getIntent().getStringExtra(Intent.EXTRA_SUBJECT));

			if (getIntent().getStringExtra(Intent.EXTRA_TEXT)!=null)
				postBody.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
		}
		
		postscriptum.setText(getPostScriptum(this));
		howRemovePS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Distribution.showPremiumDialog(CreatePostActivity.this, 0);
			}
		});
	}
	
	@Override
	protected void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 (save) and 1 (cancel) are the values matched in onMenuItemSelected; the order
		// values put cancel before save.
		menu.add(0, 0, 1, R.string.ab_save)
			 .setIcon(getResId(R.attr.ab_save_content))
			 .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 1, 0, R.string.cancel)
			 .setIcon(getResId(R.attr.ab_remove))
			 .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case 0:
			
			// Both error labels are hidden first so that only the field failing this attempt shows
			// its message; the body is checked before the subject, so when both are empty only the
			// body error appears.
			postBodyError.setVisibility(View.INVISIBLE);
			postSubjectError.setVisibility(View.INVISIBLE);
			
			if (postBody.getText()==null || postBody.getText().toString().length()==0){
				postBodyError.setVisibility(View.VISIBLE);
				// Returns false here without calling super and without starting the task.
				return result;
			}
			if (postSubject.getText()==null || postSubject.getText().toString().length()==0){
				postSubjectError.setVisibility(View.VISIBLE);
				return result;
			}
			
			// The dialog is kept in a field so the completion callback can dismiss it.
			progress = Theme.getProgressDialog(this);
			progress.setMessage(getString(R.string.post_sending));
			progress.show();
			
			new AddPostTask(this, new Tasks.OnCompleteListener<Post>() {
				
				@Override
				public void onComplete(Post aResult) {
					progress.dismiss();
					// A null result gets a generic message and a result with error set shows that
					// text. Otherwise the post's URL goes to PostDetailActivity and this screen
					// finishes, so Back does not return to the filled form.
					if (aResult==null)
						Toast.makeText(CreatePostActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
					else if (aResult.error!=null)
						Toast.makeText(CreatePostActivity.this, aResult.error, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(CreatePostActivity.this, PostDetailActivity.class);
						intent.putExtra("url", aResult.getUrl());
						startActivity(intent);
						finish();
					}
				}
				
				@Override
				public void onCancel() {
				}
			}).setBody(postBody.getText().toString())
			  .setSubject(postSubject.getText().toString()).execute();
			
			break;
		case 1:
			finish();
			break;
		default:
			break;
		}
		result = super.onMenuItemSelected(featureId, item);
		return result;
	}
	
	
	/**
	 * Returns the postscriptum text, the app name and a store link that ends with this app's
	 * package name, joined by single spaces.
	 */
	public static String getPostScriptum(Context context){
		String ps = context.getString(R.string.postscriptum);
		String name = context.getString(R.string.app_name);
		String link = "http://play.google.com/store/apps/details?id="+context.getApplicationContext().getPackageName();
		return ps + " "+ name +" "+link;
	}
}
