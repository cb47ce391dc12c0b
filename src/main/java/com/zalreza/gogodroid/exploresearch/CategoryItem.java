package com.zalreza.gogodroid.exploresearch;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItem {

    public int imageResId;
    public String categoryName;
    public String categoryId;
    public String categoryType;

    public CategoryItem(int imageResId, String categoryName, String categoryId, String categoryType) {
        this.imageResId = imageResId;
        this.categoryName = categoryName;
        this.categoryId = categoryId;
        this.categoryType = categoryType;
    }

    /**
     * Only id and name are read, so imageResId stays 0 and categoryType stays null. A missing "id"
     * also leaves name null, because the exception skips the rest.
     */
    public CategoryItem(JSONObject cat) {

        try {
            categoryId = cat.getString("id");
            categoryName = cat.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCategoryName() { return categoryName; }
}
