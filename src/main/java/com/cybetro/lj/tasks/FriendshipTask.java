/*
 * Background task that toggles one journal in the local lists and, when syncLJ is set (the
 * default), in the LiveJournal friends list too. runTask sets the shared category and isInLists
 * fields, which processCategories then uses to remove the entry or add a manual USER category.
 */
package com.cybetro.lj.tasks;

import android.content.Context;

import com.cybetro.lj.Category;

import java.io.IOException;

import org.brarivia.lj.ClientsFactory;

public class FriendshipTask extends MainTasks<Boolean> {
	private String journal, name;
	private Category category;
	private boolean isInLists, syncLJ = true;
	
	public FriendshipTask(Context context, Tasks.OnCompleteListener<Boolean> listener) {
		super(context, listener);
	}
	
	public FriendshipTask setJournal(String journal){
		this.journal = journal;
		return this;
	}

	public FriendshipTask setSyncLJ(boolean syncLJ){
		this.syncLJ = syncLJ;
		return this;
	}
	
	public FriendshipTask setName(String name){
		this.name = name;
		return this;
	}

	@Override
	protected void initTask() {
		task = new Tasks.Task<Boolean>(context, listener) {
			@Override
			public Boolean runTask() throws IOException{
				
				// A null journal ends the task with a null result before anything changes.
				if (journal == null) return null;
				
		        category = Category.find(context, journal);
		        isInLists = category.get_id() > 0;
				
				if (syncLJ){
					// An entry of type TOP or CATEGORY is still removed locally below, while
					// remotely the journal is added as a friend.
					if (isInLists && !category.getType().equals(Category.Type.TOP) && !category.getType().equals(Category.Type.CATEGORY))
						ClientsFactory.getLJConvenientClient(context).removeFriends(journal, 10000);
					else 
						ClientsFactory.getLJConvenientClient(context).addFriend(journal, 10000);
				}
				
				processCategories();

				// true means the journal was listed and has now been removed; false means it was
				// added.
				return isInLists;
			}
		};
	}
	
	
	/**
	 * Add or remove journal from categories
	 */
	private void processCategories(){
		if (isInLists) 
			category.remove();
		else {
	        category = new Category();
	        category.setEnabled(true);
	        category.setType(Category.Type.USER);
	        category.setManual(true);
	        category.setTitle(name == null ? journal : name);
	        category.setUrl(journal);
	        category.save();
		}
	}
}
