/*
 * Category-manager page for TOP entries, keeping the base type-name title.
 */
package com.cybetro.lj;

import android.content.Context;

public class CategoryPageTop extends CategoryPage {
    public CategoryPageTop(Context context) {
        super(context);
        this.type = Category.Type.TOP;
    }


}
