/*
 * Lists the current user's categories for a picker and bolds the chosen one. The constructor reads
 * them all from App.db once, seeding default categories when the user has none, and marks the
 * first row as chosen. setCategory moves that mark, and getView compares ids against it.
 * addCategory and remove change only the in-memory list.
 */
package com.cybetro.lj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cybetro.lj.App;
import com.cybetro.lj.Category;
import com.cybetro.lj.LSession;

import java.util.ArrayList;

public class CategoriesAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Category> list = new ArrayList<>();
    private Category mCategory;

    public CategoriesAdapter(Context context) {
        this.context = context;
        Cursor c = App.db.getCategories(LSession.getUserName(), null, false);
        if (!c.moveToFirst()) {
            c.close();
            // With no stored categories the defaults are written first and the query is repeated,
            // so the loop below has rows to read.
            Category.initDefaultCategories(context);
            c = App.db.getCategories(LSession.getUserName(), null, false);
        }
        c.moveToFirst();
        do {
            Category cat = new Category(context, c);
            list.add(cat);
            // The first row becomes the chosen category, so mCategory is set before getView
            // compares ids against it.
            if (c.isFirst()) mCategory = cat;

        } while (c.moveToNext());

        c.close();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Category getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            CategoryHolder holder = new CategoryHolder(context);
            holder.initView();
            convertView = holder.getView();
        }

        Category category = getItem(position);
        CategoryHolder holder = (CategoryHolder)convertView.getTag();
        // Only the id is compared, so a Category object from elsewhere with the same id still
        // counts as chosen.
        holder.setIsActive(category.get_id() == mCategory.get_id());
        holder.bindView(category);

        return convertView;
    }


    public void refresh() {
        notifyDataSetChanged();
    }

    public void addCategory(Category category) {
        if (!list.contains(category))
            list.add(category);
        notifyDataSetChanged();
    }

    public void remove(Category category) {
        list.remove(category);
        notifyDataSetChanged();
    }
}
