/*
 * Lets the category adapters read and toggle selection through one owner.
 */
package com.zalreza.gogodroid.categories;

public interface CategoryAdapterListener {
    boolean isSelected( String strCategoryId );
    void onCategoryClicked( String strCategoryId );
}
