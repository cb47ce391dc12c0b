/*
 * Binds a list of PhotoItem objects to rows that each hold a thumbnail image and a checkmark, and
 * reuses rows through a ViewHolder stored as the row's tag. An item with no thumbnail URI shows
 * its drawable resource and hides the checkmark. An item whose thumbnail URI equals its full URI
 * is loaded through Glide. Any other item has its thumbnail rotated to match the full image's EXIF
 * orientation. The context field is used for inflating rows, reading orientation and querying
 * MediaStore.
 */
package com.zalreza.gogodroid.postcards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.photos.PhotoItem;

import java.util.List;

public class PhotoGalleryAdapter extends ArrayAdapter<PhotoItem>
{
	private Context context;
	// layout resource inflated for each item
	private int resourceId;

	public PhotoGalleryAdapter(Context c, int resourceId,
							   List<PhotoItem> photoItems)
	{
		super(c, resourceId, photoItems);

		this.context = c;
		this.resourceId = resourceId;
	}

	/**
	 * Replaces the context used by later inflation, orientation and thumbnail calls.
	 */
	public void setContext(Context c)
	{
		this.context = c;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		// Passing null for newerView leaves the choice between inflating and reusing to
		// convertView.
		return getViewWithViewHolder(position, convertView, parent, null);
	}

	private View getViewWithViewHolder(int position, View convertView, @NonNull ViewGroup parent, View newerView)
	{
		View row = null;
		ViewHolder holder = null;

		// newerView wins over convertView, and its tag must already hold a ViewHolder.
		if (newerView != null)
		{
			row = newerView;
			holder = (ViewHolder) row.getTag();
		}
		else if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(resourceId, parent, false);
			holder = new ViewHolder();
			holder.photoImageButton = (ImageView) row
					.findViewById(R.id.photo_thumbnail_image_button);
			holder.checkMark = (ImageView) row
					.findViewById(R.id.photo_thumbnail_checkmark);

			// Recycled rows read the holder back from the tag and skip the findViewById lookups.
			row.setTag(holder);
		}
		else
		{
			row = convertView;
			holder = (ViewHolder) row.getTag();
		}
		// If position is out of range, the row keeps whatever content it last showed.
		if (position < this.getCount())
		{
			PhotoItem photoItem = getItem(position);
			Uri fullUri = photoItem.getFullImageUri();
			Uri thumbNailUri = photoItem.getThumbnailUri();
			// Cancels any Glide load still pending from this view's earlier use, so a late result
			// can't overwrite the new image.
			Glide.clear(holder.photoImageButton);
			if (thumbNailUri == null)
			{
				holder.photoImageButton.setImageResource(photoItem.getDrawable());
				holder.checkMark.setVisibility(View.GONE);
			}
			else if (thumbNailUri.toString().equals(photoItem.getFullImageUri().toString()))
			{
				Glide.with(holder.photoImageButton.getContext())
						.load(thumbNailUri)
						.into(holder.photoImageButton);

				holder.checkMark.setVisibility(View.VISIBLE);
			}
			else
			{
				int rotation = getRotation(fullUri);

				//if we have to rotate, then let'sDoIt
				if (rotation > 0)
				{
					Bitmap bmRotatedThumbnail = rotateThumbnail(rotation, photoItem);
					holder.photoImageButton.setImageBitmap(bmRotatedThumbnail);
				}
				else
				{
					holder.photoImageButton.setImageURI(thumbNailUri);
				}
				holder.checkMark.setVisibility(View.VISIBLE);
			}
		}

		return row;
	}

	// maps the image's EXIF orientation to degrees, -1 when no rotation is needed
	private int getRotation(Uri selectedImageUri)
	{
		int rotate = -1;
		int exifOrientation = ImageHelper.getImageOrientation(context, selectedImageUri);

		// For example, ORIENTATION_ROTATE_90 yields 90, while ORIENTATION_NORMAL falls to the
		// default case and returns -1.
		switch (exifOrientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			default:
				break;
		}

		return rotate;
	}

	private Bitmap rotateThumbnail(int rotate, PhotoItem photoItem)
	{
		//recreating the bitmap
		long lImageId = photoItem.getImageId();
		// Fetches the MINI_KIND thumbnail by MediaStore image id. If none exists, null is
		// returned, and setImageBitmap(null) clears the view.
		Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(
				context.getContentResolver(), lImageId,
				MediaStore.Images.Thumbnails.MINI_KIND, null);
		if (b == null)
		{
			return null;
		}
		// create a matrix object
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);

		// create a new bitmap from the original using the matrix to transform the result
		Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

		// The source thumbnail is not needed once the rotated copy r exists.
		b.recycle();
		System.gc();

		return r;
	}

	/**
	 * Caches a row's two ImageViews so each bind avoids repeated view lookups.
	 */
	class ViewHolder
	{
		ImageView checkMark;
		ImageView photoImageButton;
	}
}
