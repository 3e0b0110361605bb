/*
 * Base fragment for one tab of the category manager. A subclass constructor sets type, and
 * onCreateView inflates a list whose CategoryManagerAdapter is filtered to that type and loaded.
 * getPageTitle gives the tab title from the type-name array unless a subclass overrides it.
 */
package com.cybetro.lj;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cybetro.lj.adapters.CategoryManagerAdapter;

public abstract class CategoryPage extends Fragment {
    protected CategoryManagerAdapter adapter;
    private ListView listView;
    protected Category.Type type;
    protected Context context;

    public CategoryPage(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category_page, null);
        listView = (ListView) view.findViewById(R.id.listView);
        // A new adapter is built and loaded each time the view is created, so a rebuilt page reads
        // current data.
        adapter = new CategoryManagerAdapter(getActivity());
        adapter.setCategoryType(type);
        adapter.load();

        listView.setAdapter(adapter);

        return view;
    }

    public String getPageTitle() {
        return Category.getTypeName(context, type);
    }
}
