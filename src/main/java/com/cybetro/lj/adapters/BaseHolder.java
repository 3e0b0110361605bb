/*
 * Base for list row holders: a subclass inflates its layout into view in initView, then calls
 * super.initView, and bindView fills the row from one model object. The protected helpers resolve
 * attributes against the context's theme.
 */
package com.cybetro.lj.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

public abstract class BaseHolder {
    protected Context context = null;
    protected View view;

    public BaseHolder(Context context) {
        this.context = context;
    }

    public void initView() {
        // Tagging the view with its holder lets an adapter fetch the holder again from a recycled
        // convertView, so the subclass must set view before this runs.
        view.setTag(this);
    }

    public <T> void bindView(T obj) {
    }

    public View getView() {
        return view;
    }

    protected final Drawable getDrawableByAttr(int resId) {
        TypedValue outValue = new TypedValue();
        // resId holds an attribute id here, and an attribute the theme cannot resolve leaves
        // resourceId and data at 0.
        context.getTheme().resolveAttribute(resId, outValue, true);
        return context.getResources().getDrawable(outValue.resourceId);
    }

    protected final int getColor(int resId) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, outValue, true);
        return outValue.data;
    }

    protected final Drawable getDrawable(int resId) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, outValue, true);
        return context.getResources().getDrawable(outValue.resourceId);
    }

    protected final int getResource(int resId) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, outValue, true);
        return outValue.resourceId;
    }

}
