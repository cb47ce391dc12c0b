/*
 * Feeds a RecyclerView with the photos picked for a review, reading the list from the
 * MultiPostcardManager singleton on every call instead of keeping a copy. Positions below the
 * photo count are photo cells; with fewer than five photos, one trailing cell offers to add
 * another. Cell clicks go to a ReviewPhotoListener. Remove edits the manager and refreshes the
 * whole list, customize reports the bound position, and add asks for a new photo. The listener
 * must be set before any cell can be clicked.
 */
package com.zalreza.gogodroid.writereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.MultiPostcardManager;
import com.zalreza.utilities.photos.PhotoItem;

import java.util.List;

public class WriteReviewPhotoAdapter extends RecyclerView.Adapter {
	
    private static final int VIEW_TYPE_PHOTO = 1;
    private static final int VIEW_TYPE_ADD_PHOTO = 2;

	/**
	 * Captured in onCreateViewHolder and later used by PhotoHolder for Glide loads, so it is set
	 * before any bind.
	 */
	Context mContext;

	// Interface to handle operations
	public interface ReviewPhotoListener {
		void customizePhoto(int iPosition);
		void addPhoto();
		void allPhotosRemoved();
	}

	public void setReviewPhotoListener(ReviewPhotoListener l) {
		mReviewPhotoListener = l;
	}

	ReviewPhotoListener mReviewPhotoListener = null;
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

		mContext = parent.getContext();
        // The view type comes from getItemViewType.
        if (viewType == VIEW_TYPE_PHOTO) {
			View v = LayoutInflater.from(mContext).inflate(R.layout.write_review_photo_cell, parent, false);
			// Return a new holder instance
            holder = new PhotoHolder(v);
        } else if (viewType == VIEW_TYPE_ADD_PHOTO) {
			View v = LayoutInflater.from(mContext).inflate(R.layout.write_review_add_photo_cell, parent, false);
			// Return a new holder instance
			holder = new AddPhotoHolder(v);
		}
		return holder;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The add photo cell has nothing to bind
        if (getItemViewType(position) == VIEW_TYPE_PHOTO) {
            // Only photo cells bind data; the add cell has nothing that depends on position.
            PhotoHolder photoHolder = (PhotoHolder) holder;
            photoHolder.bindItem(position);
        }
	}
	
	@Override
	public int getItemCount() {
		
		MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();
		
		// Get the number of photos we already have selected
		List<MultiPostcardManager.PostcardData> postcardList = postcardMgr.getPhotos();
		int numItems = postcardList.size();

        /*
        Add one to account for the Add_Photo_Cell, so that the total number of cells
        will be the number of photos we already have, plus the "add photo" cell.
         */
        if (numItems < 5)
            numItems++;

		// e.g. 3 photos give 4 cells, the last being the add cell; 5 photos give 5 cells and no
		// add cell.
		return numItems;
	}

    @Override
    public int getItemViewType(int position) {

		MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();

		// Figure out how many postcards we have
		List<MultiPostcardManager.PostcardData> postcardList = postcardMgr.getPhotos();
		int numPostcards = postcardList.size();
        // Positions at or past the photo count can only be the single trailing add cell.
        if (position < numPostcards) {
            return VIEW_TYPE_PHOTO;
        } else {
            return VIEW_TYPE_ADD_PHOTO;
        }
    }

    public class PhotoHolder extends RecyclerView.ViewHolder {

        public ImageView ivPhoto;
        public ImageView ivRemove;
        public View vCustomize;

        public PhotoHolder(View itemView) {
            super(itemView);

            ivPhoto = (ImageView) itemView.findViewById(R.id.photo_cell_image);
            ivRemove = (ImageView)itemView.findViewById(R.id.photo_cell_remove);
            vCustomize = itemView.findViewById(R.id.photo_cell_customize);

            // The click listeners are shared adapter-wide instances; each cell identifies itself
            // through the view tags set in bindItem.
            ivRemove.setOnClickListener(removeClickListener);
            vCustomize.setOnClickListener(customizeClickListener);
        }

        public void bindItem(int position) {

            MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();

            List<MultiPostcardManager.PostcardData> postcardList = postcardMgr.getPhotos();
            MultiPostcardManager.PostcardData postcardData = postcardList.get(position);
            PhotoItem photoItem = postcardData.getPhotoItem();

            Bitmap bmFiltered = postcardData.getFilteredImage();
            // A filtered bitmap takes precedence; otherwise Glide loads the full image from its
            // URI with a cross-fade.
            if (bmFiltered != null) {
                ivPhoto.setImageBitmap(bmFiltered);
            } else {
                Uri photoUri = photoItem.getFullImageUri();
                Glide.with(mContext).load(photoUri).crossFade().into(ivPhoto);
            }

            // Remove is tagged with the PhotoItem so the manager removes by item, while customize
            // is tagged with the bound position.
            ivRemove.setTag(photoItem);
            vCustomize.setTag(position);
        }
    }

    public class AddPhotoHolder extends RecyclerView.ViewHolder {

        public View vAddPhotoButton;

        public AddPhotoHolder(View itemView) {
            super(itemView);

            vAddPhotoButton = itemView.findViewById(R.id.add_photo_cell_add);

            vAddPhotoButton.setOnClickListener(addPhotoClickListener);
        }
    }

	public View.OnClickListener removeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PhotoItem photoItem = (PhotoItem)view.getTag();
			MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();
			postcardMgr.removePostcard(photoItem);
			// After the last photo is removed, the listener is told before the refresh, which then
			// leaves only the add cell.
			if (postcardMgr.getNumPhotos() == 0) {
				mReviewPhotoListener.allPhotosRemoved();
			}
			// A full refresh is used because removal shifts every later position and can bring
			// back the add cell.
			notifyDataSetChanged();
		}
	};

	public View.OnClickListener customizeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            // The position tag is unboxed from the Integer stored in bindItem.
            int position = (Integer)view.getTag();
            mReviewPhotoListener.customizePhoto(position);
		}
	};

	public View.OnClickListener addPhotoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            mReviewPhotoListener.addPhoto();
		}
	};

}
