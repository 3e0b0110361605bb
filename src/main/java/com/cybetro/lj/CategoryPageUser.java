/*
 * Category-manager page listing USER entries, titled from the third item of category_name_top.
 */
package com.cybetro.lj;

import android.content.Context;

public class CategoryPageUser extends CategoryPage {
    public CategoryPageUser(Context context) {
        super(context);
        this.type = Category.Type.USER;
    }

    @Override
    public String getPageTitle() {
        return context.getResources().getStringArray(R.array.category_name_top)[2];
    }
}
