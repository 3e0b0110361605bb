/*
 * Backs the category management list: refresh queries App.db for the current user's categories of
 * the chosen type, rebuilds the list and redraws. Each new row holder gets this adapter so it can
 * call refresh after changing a category.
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

public class CategoryManagerAdapter extends BaseAdapter {
    private ArrayList<Category> list = new ArrayList<>();
    private Context context;
    private Category.Type categoryType;

    public CategoryManagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * The type takes effect on the next load or refresh, and until it is set, null is passed as
     * the type.
     */
    public void setCategoryType (Category.Type categoryType) {
        this.categoryType = categoryType;
    }

    public void load() {
        list.clear();
        refresh();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            CategoryManagerHolder holder = new CategoryManagerHolder(context);
            holder.initView();
            // The holder is linked to the adapter only when it is created, and recycled rows keep
            // that link.
            holder.setAdapter(this);
            convertView = holder.getView();
        }

        CategoryManagerHolder holder = (CategoryManagerHolder)convertView.getTag();
        holder.bindView(getItem(position));

        return holder.getView();
    }

    public void refresh() {

        // The list is rebuilt from scratch each time, so rows deleted from the database disappear
        // after this call.
        list.clear();

        Cursor c = App.db.getCategories(LSession.getUserName(), categoryType, true);
        if (c.moveToFirst()) {
            do {
                Category category = new Category(context, c);
                if (category != null)
                    list.add(category);
            } while (c.moveToNext());
        }
        c.close();
        notifyDataSetChanged();
    }

}
