/*
 * Holds one contact's id, display name and photo id, together with its phone numbers and email
 * addresses, each kept as a value list and a parallel list of contact type codes. addPhone and
 * addEmail append to both lists at once, so index i of a value always matches index i of its type.
 * getInvitePhone and getInviteEmail pick one value by looking up each type in a SparseIntArray,
 * where a lower nonzero rank wins and 0, including a missing key, means unranked.
 */
package com.zalreza.utilities.contacts;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseIntArray;

import java.util.ArrayList;

public class GogoContact {
	public long Id;
	public String DisplayName;
	public String PhotoId;
	
	/**
	 * A public flag that this class never reads.
	 */
	public boolean selected;
	
    private ArrayList<String> emailList;
    private ArrayList<String> phoneList;
    private ArrayList<Integer> phoneTypeList;
    private ArrayList<Integer> emailTypeList;
        
	public GogoContact(long id, String name, String photoId) {
		Id = id;
		DisplayName = name;
		PhotoId = photoId;

		emailList = new ArrayList<String>();
    	emailTypeList = new ArrayList<Integer>();
    	phoneList = new ArrayList<String>();
    	phoneTypeList = new ArrayList<Integer>();
	}
	
	public void addPhone(String strPhone, int iPhoneType) {
		phoneList.add(strPhone);
		phoneTypeList.add(iPhoneType);
	}
	
	public void addEmail(String strEmail, int iEmailType) {
	    emailList.add(strEmail);
	    emailTypeList.add(iEmailType);
	}
	
	/**
	 * Example: with ranks MOBILE=1 and HOME=2 and phones [HOME, OTHER, MOBILE], HOME is taken at
	 * rank 2, OTHER (rank 0) is ignored, and MOBILE (rank 1) replaces it. If no phone is included,
	 * the result is null.
	 */
	public String getInvitePhone(boolean bInviteAllMode, SparseIntArray mapRankings) {
		String strCurrentPhone = null;
		int iCurrentRanking = 0;
		
		int iNumPhones = phoneList.size();
		for (int i=0;i<iNumPhones;++i) {
			String strPhone = phoneList.get(i);
			int iType = phoneTypeList.get(i);

			boolean bInclude = true;
			if (bInviteAllMode) {
				// work-related numbers are skipped when inviting everyone
				switch (iType) {
				case Phone.TYPE_WORK:
				case Phone.TYPE_WORK_MOBILE:
				case Phone.TYPE_ASSISTANT:
					bInclude = false;
					break;
					
				default:
					bInclude = true;
					break;
				}					
			}
			
			if (bInclude) {
				// The first included number is always taken, even when its rank is 0, so an
				// unranked number is returned unless a ranked one follows. Equal ranks keep the
				// earlier entry.
				if (strCurrentPhone == null) {
					strCurrentPhone = strPhone;
					iCurrentRanking = mapRankings.get(iType);					
				}
				else {
					int iNewRanking = mapRankings.get(iType);
					if ((iNewRanking != 0) && ((iCurrentRanking == 0) || (iNewRanking < iCurrentRanking))) {
						strCurrentPhone = strPhone;
						iCurrentRanking = iNewRanking;
					}					
				}
			}
		}
		
		return strCurrentPhone;
	}
	
	/**
	 * Follows the same ranking rules as getInvitePhone, but no type is skipped; returns null when
	 * there are no emails.
	 */
	public String getInviteEmail(SparseIntArray mapRankings) {
		String strCurrentEmail = null;
		int iCurrentRanking = 0;
		
		int iNumEmails = emailList.size();
		for (int i=0; i<iNumEmails; ++i) {
			String strEmail = emailList.get(i);
			int iType = emailTypeList.get(i);		
			
			if (strCurrentEmail == null) {
				strCurrentEmail = strEmail;
				iCurrentRanking = mapRankings.get(iType);
			} else {
				int iNewRanking = mapRankings.get(iType);
				if ((iNewRanking != 0) && ((iCurrentRanking == 0) || (iNewRanking < iCurrentRanking))) {
					strCurrentEmail = strEmail;
					iCurrentRanking = iNewRanking;
				}					
			}			
		}
		
		return strCurrentEmail;
	}	
}
