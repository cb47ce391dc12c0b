/*
 * Wraps a new PassportGuideAdapter in GogoBaseEndlessAdapter, passing the passport or guide id,
 * the user id and the guide flag straight through.
 */
package com.zalreza.gogodroid.guides;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;

class PassportGuideEndlessAdapter extends GogoBaseEndlessAdapter
{
	PassportGuideEndlessAdapter(Context context, AQuery aq, String passportId, String userId, boolean isGuide)
	{
		super(new PassportGuideAdapter(context, aq, passportId, userId, isGuide));
	}
}
