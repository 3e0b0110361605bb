/*
 * A list adapter base that shows one status row while loading or after an error, and normal rows
 * once a subclass has data. getView asks getItemViewType for the row kind. For normal rows it
 * builds a holder chosen by adapterType when no recycled view exists, then lets the subclass
 * bindView fill it. An error row calls reset when clicked. Subclasses supply getCount,
 * isDataReady, bindView, load and reset.
 */
package com.cybetro.lj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cybetro.lj.R;

public abstract class StateAdapter extends BaseAdapter {

    protected AdapterType adapterType;
    /**
     * These three values match getViewTypeCount, which returns 3.
     */
    protected final int TYPE_NORMAL = 0, TYPE_LOADING = 1, TYPE_ERROR = 2;
    protected boolean isLoading = true, isError = false;

    protected Context context;

    public StateAdapter(Context context) {
        this.context = context;
    }

    protected enum AdapterType {
        POST, COMMENT, POST_LINE
    }

    @Override
    public int getCount() {
        // One row by default: the loading or error placeholder.
        return 1;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Parsed as (position 0 and loading) ? LOADING : (isError ? ERROR : NORMAL). For example,
        // position 0 with isLoading false and isError true gives ERROR. isError applies to every
        // position, not just the first.
        return position == 0 && isLoading ? TYPE_LOADING : isError ? TYPE_ERROR : TYPE_NORMAL;
    }

    protected boolean isDataReady() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseHolder holder;
        switch (getItemViewType(position)) {
            case TYPE_NORMAL:
                // A holder is made only for a fresh view. A recycled normal view keeps the holder
                // it was built with.
                if (null == convertView) {
                    if (adapterType.equals(AdapterType.POST)) {
                        holder = new PostHolder(context);
                        holder.initView();
                        convertView = holder.getView();
                    } else if (adapterType.equals(AdapterType.POST_LINE)) {
                        holder = new PostLineHolder(context);
                        holder.initView();
                        convertView = holder.getView();
                    } else if (adapterType.equals(AdapterType.COMMENT)) {
                        holder = new CommentHolder(context);
                        holder.initView();
                        convertView = holder.getView();
                    }

                }

                convertView = bindView(position, convertView, parent);
                break;
            case TYPE_LOADING:

                // Status rows are inflated anew on each call, so convertView is not reused.
                convertView = LayoutInflater.from(context).inflate(R.layout.loading, null);
                break;
            case TYPE_ERROR:

                convertView = LayoutInflater.from(context).inflate(R.layout.error, null);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The subclass reset clears the state and reloads.
                        reset();
                    }
                });
                break;
        }

        return convertView;
    }

    /**
     * The default binds nothing and returns null. Subclasses that show normal rows override it.
     */
    public View bindView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public void load() {
    }

    public void reset() {
    }
}
