package com.zalreza.gogodroid.achievements;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.CustomFontButton;

/**
 * Shows one badge. Unlocked badges with a url offer a Facebook share. Locked badges may offer a
 * review or postcard action, depending on cta.
 */
public class BadgeDialogFragment extends DialogFragment {

	private static final String BADGE = "Badge";
	private static final String CTA_REVIEW = "review";
	private static final String CTA_POSTCARD = "postcard";
	private static final String CTA_INVITE = "invite";
	BadgesAdapter.Badge mBadge = null;
	CallbackManager mCallbackManager;
	
	/**
	 * The badge travels in the arguments bundle so it survives fragment recreation; Badge must
	 * stay Serializable.
	 */
	public static BadgeDialogFragment newInstance (BadgesAdapter.Badge badge){
		Bundle bundle = new Bundle();
		bundle.putSerializable(BADGE, badge);
		
		BadgeDialogFragment d=new BadgeDialogFragment();
		d.setArguments(bundle);
		return d;	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getArguments();
		if (b!= null){
			mBadge = (BadgesAdapter.Badge)b.getSerializable(BADGE);
		}
	// Receives the share results that onActivityResult forwards to it.
	mCallbackManager = CallbackManager.Factory.create();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A transparent window background lets only the layout's own shape show.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View v = inflater.inflate(R.layout.badge_dialog, container,false);
		ImageView imgBadge = (ImageView)v.findViewById(R.id.badge_dialog_image);
		View btnDismiss = v.findViewById(R.id.badge_dialog_dismiss);
		TextView tv = (TextView)v.findViewById(R.id.badge_dialog_name);
		TextView description = (TextView)v.findViewById(R.id.badge_description);
		CustomFontButton ctaButton = (CustomFontButton)v.findViewById(R.id.badge_cta_button);
        View facebookButton = v.findViewById(R.id.badge_facebook_button);

        AQuery aq = new AQuery(getActivity());
		// mBadge must be non-null here, so the fragment has to be created through newInstance.
		aq.id(imgBadge).image(mBadge.imageLight, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
		
		tv.setText(mBadge.name);
		// A locked badge shows its hint when one is set. An unlocked badge, or a locked one with a
		// blank hint, shows the description.
		description.setText((mBadge.unlocked || StringUtils.isNullOrBlank(mBadge.hint) ? mBadge.description : mBadge.hint));

        if (mBadge.unlocked == false){
            facebookButton.setVisibility(View.GONE);
            if (mBadge.cta == null){
                ctaButton.setVisibility(View.GONE);
            } else {
                switch (mBadge.cta){
                    case CTA_REVIEW:
                        ctaButton.setText(R.string.write_a_review);
                        ctaButton.setOnClickListener(new View.OnClickListener(){
                            @Override public void onClick(View v) {
                                ReviewHelper.startReview(BadgeDialogFragment.this, "profile badges");
                            }
                        });
                        ctaButton.setVisibility(View.VISIBLE);
                        break;
                    case CTA_POSTCARD:
                        ctaButton.setText(R.string.create_a_postcard);
                        ctaButton.setOnClickListener(new View.OnClickListener(){
                            @Override public void onClick(View v) {
                                ReviewHelper.startPostcard(BadgeDialogFragment.this, "profile badges");
                            }
                        });
                        ctaButton.setVisibility(View.VISIBLE);
                        break;
                    // Invite and unknown cta values set no text or listener, and leave the button
                    // visible or hidden as the layout defines it.
                    case CTA_INVITE:
                    default:
                        break;
                }
            }

		} else // babge.unlocked is true
		{
			
			if (StringUtils.isNullOrBlank(mBadge.url)==false)
            {
                facebookButton.setVisibility(View.VISIBLE);
                ctaButton.setVisibility(View.GONE);

                facebookButton.setOnClickListener(new View.OnClickListener(){
                    @Override public void onClick(View v){
                        // When the share dialog cannot show link content, the click does nothing.
                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            ShareLinkContent content = new ShareLinkContent.Builder()
                                    .setContentTitle(getString(R.string.badge, mBadge.name))
                                    .setContentUrl(Uri.parse(mBadge.url))
                                    .setImageUrl(Uri.parse(mBadge.image))
                                    .build();

                            ShareDialog shareDialog = new ShareDialog(BadgeDialogFragment.this);
                            shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                                @Override
                                public void onSuccess(Sharer.Result result) {
                                }

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onError(FacebookException error) {

                                }
                            });
                            shareDialog.show(content);
                        }
                    }
                });
            } else // mBadge.url is null or blank
            {
                facebookButton.setVisibility(View.GONE);
                ctaButton.setVisibility(View.GONE);
            }
		}
		
		btnDismiss.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}});
		
		return v;
		
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A title feature can only be requested before content is added. This dialog is created
        // before the view is attached, so the request is made here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
        // On RESULT_OK for these two request codes, the badge's cta action is started again.
        // Switching on a null cta throws NullPointerException, so this relies on cta being set.
        if (requestCode == GogoGlobals.GENERIC_SIGNIN_REQUEST || requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                switch (mBadge.cta) {
                    case CTA_REVIEW:
                        ReviewHelper.startReview(this, "profile badges");
                        break;
                    case CTA_POSTCARD:
                        ReviewHelper.startPostcard(this, "profile badges");
                        break;
                    default:                // do nothing
                }
            }
        } else {
            // All other results go to the callback manager so the Facebook share callbacks fire.
            super.onActivityResult(requestCode, resultCode, data);
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
