/*
 * Background task that downloads the friend data of the signed-in account and adds each listed
 * user as a non-manual USER category. The first response line is skipped; on every other line a
 * '>' marks the user as enabled, and users not marked are added only when addAll is set. Users
 * that already have a category are left unchanged.
 */
package com.cybetro.lj.tasks;

import android.content.Context;

import com.cybetro.lj.Category;
import com.cybetro.lj.LSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FriendListTask extends MainTasks<Void> {
	private boolean addAll = false;
	
	public FriendListTask(Context context, Tasks.OnCompleteListener<Void> listener) {
		super(context, listener);
	}
	
	public void setAddAll(boolean addAll) {
		this.addAll = addAll;
	}

	@Override
	protected void initTask() {
		task = new Tasks.Task<Void>(context, listener) {
			@Override
			public Void runTask() throws IOException{
				String urlFriendList = String.format("http://www.livejournal.com/misc/fdata.bml?user=%s", LSession.getAccount().getName());
				HttpClient client = new DefaultHttpClient(); 
			    HttpGet get = new HttpGet(urlFriendList); 
			    HttpResponse responseGet = client.execute(get);
			    
			    InputStream stream = responseGet.getEntity().getContent();
			    BufferedReader reader =  new BufferedReader(new InputStreamReader(stream));

			    String line;
			    int lineNumber = 0;
			    try {
				    while ((line = reader.readLine()) != null) {
				        lineNumber ++;
				        if (lineNumber == 1) continue;
			        
				        // The mark is read before the angle brackets are stripped, e.g. "> Alice"
				        // gives enabled user "alice", while "< Bob" gives "bob", not enabled.
				        boolean enabled = line.contains(">");
			        
				        line = line.replace("<", "").replace(">", "").trim().toLowerCase();
    
			        
				        if (line != null && line.length() != 0 && (addAll || enabled)){
					        Category category = Category.find(context, line);
				        
				        	// A row id of 0 or less means no category exists yet for this user;
				        	// title and url both get the user name.
				        	if (category.get_id() <= 0){
						        category = new Category();
						        category.setEnabled(enabled);
						        category.setType(Category.Type.USER);
						        category.setManual(false);
						        	category.setTitle(line);
						        	category.setUrl(line);
						        	category.save();				
					        
					        }
				        
				        }
				    }
			    } finally {
			    	stream.close(); // also after a read error or a failing save
			    }
			    
				return null;
			}
		};
	}
}
