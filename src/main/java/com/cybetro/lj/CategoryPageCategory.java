/*
 * Category-manager page listing CATEGORY entries, titled from the second item of
 * category_name_top.
 */
package com.cybetro.lj;

import android.content.Context;

public class CategoryPageCategory extends CategoryPage {
    public CategoryPageCategory(Context context) {
        super(context);
        this.type = Category.Type.CATEGORY;
    }

    @Override
    public String getPageTitle() {
        return context.getResources().getStringArray(R.array.category_name_top)[1];
    }
}
