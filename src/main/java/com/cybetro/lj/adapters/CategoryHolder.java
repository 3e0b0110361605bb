/*
 * Row holder for one category: it shows the category's icon and title and bolds the whole title
 * when the adapter has flagged it as active.
 */
package com.cybetro.lj.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetro.lj.R;

public class CategoryHolder extends BaseHolder {
    private ImageView ico;
    private TextView name;
    private boolean isActive;
    private com.cybetro.lj.Category category;

    public CategoryHolder(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.category, null);
        ico = (ImageView)view.findViewById(R.id.ico);
        name = (TextView)view.findViewById(R.id.name);

        super.initView();
    }

    /**
     * Inside this method Category names the type parameter, so the model class is written with its
     * full name.
     */
    @Override
    public <Category> void bindView(Category obj) {
        category = (com.cybetro.lj.Category)obj;
        Spannable span = Spannable.Factory.getInstance().newSpannable(category.getTitle());
        // setIsActive has to be called before bindView. The bold span runs from 0 to the title's
        // length, for example 0 to 4 for a four-letter title.
        if (isActive) {
            span.setSpan(new StyleSpan(Typeface.BOLD),
                    0,
                    category.getTitle().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ico.setImageDrawable(category.getDrawableIco());
        name.setText(span);
    }

    public void setIsActive(boolean b) {
        isActive = b;
    }
}
