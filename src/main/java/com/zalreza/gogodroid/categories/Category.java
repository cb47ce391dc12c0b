/*
 * Holds one category's id, name, optional short name, parent id and child ids, and tests whether
 * it or any of its children appears in a list of selected ids.
 */
package com.zalreza.gogodroid.categories;

import java.util.ArrayList;
import java.util.List;

public class Category
{
    private String mId;
    private String mName;
    private String mShortName;
    /**
     * Null until the first addChildId call, so getChildIds can return null; hasChildren covers
     * both null and empty.
     */
    private List<String> mChildIds;
    private String mParentId;

    public Category( String strId, String strName, String strShortName ) {
        mId = strId;
        mName = strName;
        mShortName = strShortName;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Falls back to the full name when no short name was given.
     */
    public String getShortName() {
        return mShortName != null ? mShortName : mName;
    }

    public void addChildId( String strId ) {
        if ( mChildIds == null ) {
            mChildIds = new ArrayList<>();
        }
        mChildIds.add( strId );
    }

    public void setParentId( String strParentId ) {
        mParentId = strParentId;
    }

    public String getParentId() {
        return mParentId;
    }

    public List<String> getChildIds() {
        return mChildIds;
    }

    public boolean hasChildren() {
        return mChildIds != null && mChildIds.size() > 0;
    }

    /**
     * True when any selected id equals this id or one of its child ids; for example, children
     * ["a","b"] with selection ["x","b"] returns true on "b". An empty selection returns false.
     */
    public boolean isInSelectedList( List<String> selectedList ) {
        boolean bInList = false;
        for ( String strSelected : selectedList ) {
            if ( strSelected.equals( mId ) ) {
                bInList = true;
                break;
            } else if ( hasChildren() && mChildIds.contains( strSelected ) ) {
                bInList = true;
                break;
            }
        }
        return bInList;
    }
}
