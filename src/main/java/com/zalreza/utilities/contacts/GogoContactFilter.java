package com.zalreza.utilities.contacts;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters contacts by display name, ignoring case.
 */
public class GogoContactFilter extends Filter {
 
	
	private GogoContactAdapter mAdapter = null;
	
	public GogoContactFilter(GogoContactAdapter adapter) {
		mAdapter = adapter;
	}
	
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
    	List<GogoContact> originalList = mAdapter.getOriginalList();
 
        FilterResults results = new FilterResults();
 
        // A null or empty constraint yields a copy of the whole list.
        if (constraint == null || constraint.length() <= 0) {
        	
        	List<GogoContact> newFilteredList = new ArrayList<GogoContact>(originalList);
        	
            results.values = newFilteredList;
            results.count = newFilteredList.size();
        } 
        else {
        	
        	String strConstraint = constraint.toString().toLowerCase();
        	// The constraint is split on single spaces, so a double space yields an empty word. An
        	// empty word matches, and uses up, any name word.
        	String[] constraintWords = strConstraint.split(" ");
        	int numConstraintWords = constraintWords.length;
        	
        	List<GogoContact> newFilteredList = new ArrayList<GogoContact>();
        	
        	int iOriginalListSize = originalList.size();
        	for (int i=0; i<iOriginalListSize; ++i) {
        		GogoContact contact = originalList.get(i);
        		String strDisplayName = originalList.get(i).DisplayName.toLowerCase();
        		String[] nameWords = strDisplayName.split(" ");
        		int numNameWords = nameWords.length;
                
                // this is a cheaper method to check, but it is based on the order of the name        		
    			if (strDisplayName.contains(strConstraint.trim())) {
    				newFilteredList.add(contact);
    			} 
    			// this is a match of each word in the constraint with the first or last name
    			// doesn't have to be in order, it can check first name matching second word
    			// or second name matching first constraint word
    			// but in the end in needs to reach each constraint word successively
    			else if ((numConstraintWords > 1) && (numNameWords > 1)) {
    				boolean bMatch = true;
    				for (int c=0; c<numConstraintWords && bMatch; ++c) {
    					String strConstraintWord = constraintWords[c];
    					boolean bFound = false;
    					for (int n=0; n<numNameWords && !bFound; ++n) {
    						String strNameWord = nameWords[n];
    						if ((strNameWord != null) && (strNameWord.contains(strConstraintWord))) {
    							bFound = true;
    							// Clearing the matched name word stops one word satisfying two
    							// constraint words. With this, "an an" needs two name words
    							// containing "an". The nameWords array is fresh for each contact,
    							// so clearing it is local.
    							nameWords[n] = null;
    						}
    					}
    					if (!bFound) {
    						bMatch = false;
    					}
    				}
    				if (bMatch) {
    					newFilteredList.add(contact);
    				}
    			}
        	}
 
            results.values = newFilteredList;
            results.count = newFilteredList.size();
        }
        return results;
    }
 
    /**
     * Filter calls this on the UI thread after performFiltering has run on a worker thread.
     */
    @Override
    protected void publishResults(CharSequence constraint,
            FilterResults results) {
 
        if (results.values != null) {
        	// Both branches of performFiltering store an ArrayList, so this cast holds.
        	ArrayList<GogoContact> filteredList = (ArrayList<GogoContact>)results.values;
        	mAdapter.setFilteredList(filteredList);
        }
    }
}
