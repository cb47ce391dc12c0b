/*
 * Lets the user pick up to five photos, or exactly one in topic-postcard mode, from a device album
 * grid, the camera or the system document picker, and then passes the choice on. One loader fills
 * the album spinner in the action bar, with Gallery first and Other last. A second loader fills
 * the photo grid for the chosen album and puts a camera tile at position 0 when Gallery is shown.
 * Grid clicks toggle items in mCurrentList, and the grid's check marks are kept in step with it.
 * Camera and picker results come back through onActivityResult, are checked to be images and are
 * inserted at position 1. Next either stores the list in MultiPostcardManager or opens the
 * customize screen with the single chosen photo.
 */
package com.zalreza.gogodroid.postcards;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.globalsearch.GlobalSearchFragment;
import com.zalreza.gogodroid.managers.MultiPostcardManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.photos.PhotoAlbum;
import com.zalreza.utilities.photos.PhotoAlbumLoader;
import com.zalreza.utilities.photos.PhotoGalleryLoader;
import com.zalreza.utilities.photos.PhotoItem;
import com.zalreza.utilities.ui.TextViewPlus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotoGalleryFragment extends GogoFragment {

	/**
	 * Key for the album bucket id in the photo loader's argument bundle; when the bundle or the
	 * key is absent the loader gets a null bucket, which is how the Gallery entry is loaded.
	 */
	private static final String BUCKET_ID = "bucketId";

	/**
	 * Saved-state keys; the camera file's URI and path must outlive a recreation so the result
	 * handler can still find the file the camera wrote to.
	 */
	private static final String SAVED_PHOTO_URI = "photo_uri";
	private static final String SAVED_PHOTO_PATH = "photo_path";
	private static final String SAVED_FOLDER = "saved_folder";
	private static final String SAVED_BUCKET_ID = "saved_bucket";
	private static final String SAVED_SELECTED_PHOTOS = "selected_photos";

	/**
	 * Grid positions in the Gallery view: the camera tile sits at 0 and new photos are inserted at
	 * 1, just after it. GALLERY_ID is the spinner index of the Gallery entry, which the album
	 * loader always puts first.
	 */
	static final int CAMERA_ID = 0;
	static final int NEW_ID = 1;
	private static final int GALLERY_ID = 0;

	static final int MAX_PHOTOS = 5;
	private static final int ALBUM_LOADER = 0;
	private static final int PHOTO_LOADER = 1;

	/**
	 * The camera tile is a drawable-backed item that is only ever added to the Gallery view.
	 * GALLERY has a null id, so selecting it loads photos with no bucket filter. OTHER is never
	 * passed to the loader: choosing it opens the document picker instead.
	 */
	private static final PhotoItem CAMERA = new PhotoItem(R.drawable.camera_thumbnail);
	private static final PhotoAlbum GALLERY = new PhotoAlbum(null,
			GogoDroidApplication.getApp().getString(R.string.gallery));
	private static final PhotoAlbum OTHER = new PhotoAlbum("-1",
			GogoDroidApplication.getApp().getString(R.string.other));

	ArrayAdapter<PhotoAlbum> mAlbumAdapter;
	Spinner mAlbumSpinner;
	GridView mListView;
	private List<PhotoAlbum> mAlbums;
	private PhotoGalleryAdapter mPhotoAdapter;
	private ArrayList<PhotoItem> mPhotoListItem;
	/**
	 * Index into mAlbums, and so into the spinner, of the album the grid is showing.
	 */
	private int mSelectedAlbum = GALLERY_ID;
	private boolean isReviewMode = false;
	private boolean isTopicPostcard = false;
	private boolean isEditMoment = false;
	/**
	 * Set when a photo arrives before any albums are loaded, so the album loader selects Gallery
	 * instead of the stored index.
	 */
	private boolean mSwitchBackToGallery = false;
	/**
	 * Photo from the camera or picker waiting for the Gallery load to finish, at which point it is
	 * inserted at position 1 and selected.
	 */
	private PhotoItem mPendingPhoto = null;
	TextViewPlus mBottomText;
	Button mNextButton;
	JSONObject mLocation = null;

	Uri mPhotoUri = null;
	String mPhotoPath = null;
	/**
	 * Chosen photos in the order they were picked; Next and the topic-postcard flow read them from
	 * this list, not from the grid's checks.
	 */
	ArrayList<PhotoItem> mCurrentList = new ArrayList<PhotoItem>();

	public static final String REVIEW_MODE = "ReviewMode";

	/**
	 * Review mode fills the selection from MultiPostcardManager's current photos, and Next returns
	 * RESULT_OK to the caller when a location was passed.
	 */
	public static Intent newReviewPhotoInstance(Context context, String location) {
		Intent intent = newPhotoGalleryIntent(context);
		intent.putExtra(REVIEW_MODE, true);
		intent.putExtra("locationinfo", location);
		return intent;
	}

	/**
	 * Topic-postcard mode limits the choice to one photo and goes straight to the customize
	 * screen.
	 */
	public static Intent newTopicPostcardPhotoInstance(Context context, String location) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, PhotoGalleryFragment.class)
				.create();
		intent.putExtra("TopicPostcard", true);
		intent.putExtra("locationinfo", location);
		return intent;
	}

	public static Intent newPhotoGalleryIntent(Context context) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, PhotoGalleryFragment.class)
				.create();
		return intent;
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            // When a cell's check changes before this runs, the check count below already includes
            // the tapped cell.
            PhotoItem item = (PhotoItem) mPhotoAdapter.getItem(pos);

            // Example: five photos chosen, the user taps a sixth; the list size is 5, the item is
            // not in it, so its new check is undone and a toast is shown. Tapping an already
            // chosen photo at the limit only removes it from the list.
            if (mListView.getCheckedItemCount() > MAX_PHOTOS || mCurrentList.size() >= MAX_PHOTOS) {
                if (mCurrentList.contains(item)) {
                    mCurrentList.remove(item);
                } else {
                    mListView.setItemChecked(pos, false);
                    Toast toast = Toast.makeText(getContext(),
                            R.string.too_many_photos, Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                // Position 0 is the camera tile only when Gallery is shown; in other albums it is
                // an ordinary photo.
                if (mSelectedAlbum == GALLERY_ID && pos == 0) {
                    // Launch camera to take a new photo
                    File file = ImageHelper.getPostcardImageFile();
                    // Path and URI are stored in fields, and saved with the instance state,
                    // because the result handler reads them to locate the captured image.
                    mPhotoPath = file.getAbsolutePath();
                    mPhotoUri = ImageHelper.getUriForPicture(getContext(), file);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                    startActivityForResult(intent, GogoGlobals.TAKE_PHOTO_REQUEST);
                    // The camera tile is unchecked at once so it never counts toward the selection
                    // or the limit.
                    mListView.setItemChecked(pos, false);
                } else {
                    // In topic-postcard mode a tap on a photo opens the customize screen right
                    // away with that photo.
                    if (isTopicPostcard && mListView.getCheckedItemCount() > 0) {
                        PhotoItem pi = (PhotoItem) mPhotoAdapter.getItem(pos);
                        customizePostcard(pi.getFullImageUri());
                    }

                    // Keeps the topic-postcard selection to a single item: any other chosen photo
                    // is dropped and only the tapped cell stays checked.
                    if (isTopicPostcard && mCurrentList.size() > 0 && !mCurrentList.contains(item)) {
                        mCurrentList.clear();
                        mListView.clearChoices();
                        mListView.setItemChecked(pos, true);
                    }

                    // Toggles membership so a second tap on the same photo deselects it.
                    if (mCurrentList.contains(item)) {
                        mCurrentList.remove(item);
                    } else {
                        mCurrentList.add(item);
                    }

                    updateNextButton();
                }
            }
        }
    };

	View.OnClickListener mNextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doNext();
		}
	};

	private LoaderManager.LoaderCallbacks<List<PhotoAlbum>> mAlbumLoader = new LoaderManager.LoaderCallbacks<List<PhotoAlbum>>() {

		@Override
		public Loader<List<PhotoAlbum>> onCreateLoader(int id, Bundle args) {
			return new PhotoAlbumLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<List<PhotoAlbum>> loader,
				List<PhotoAlbum> data) {
			// Rebuilds the list in place because the spinner adapter wraps this same list.
			// Example: three loaded albums give five entries, Gallery at 0 and Other at 4.
			mAlbums.clear();
			mAlbums.addAll(data);
			mAlbums.add(0, GALLERY);
			mAlbums.add(OTHER);
			// The spinner exists only once the view has been created; without it the index is
			// applied later by setSpinnerAdapter.
			if (mAlbumSpinner != null) {
				mAlbumSpinner.setSelection(mSwitchBackToGallery ? 0
						: mSelectedAlbum);
				mSwitchBackToGallery = false;
			}
			mAlbumAdapter.notifyDataSetChanged();
		}

		@Override
		public void onLoaderReset(Loader<List<PhotoAlbum>> loader) {
			mAlbums.clear();
			mAlbumAdapter.notifyDataSetChanged();
		}

	};

	private LoaderManager.LoaderCallbacks<List<PhotoItem>> mPhotoLoader = new LoaderManager.LoaderCallbacks<List<PhotoItem>>() {

		@Override
		public Loader<List<PhotoItem>> onCreateLoader(int id, Bundle args) {
			// A null bucket id makes the loader return the whole gallery.
			String bucketId = null;
			if (args != null) {
				bucketId = args.getString(BUCKET_ID);
			}
			return new PhotoGalleryLoader(getActivity(), bucketId);
		}

		@Override
		public void onLoadFinished(Loader<List<PhotoItem>> loader,
				List<PhotoItem> data) {
			// Clears checks because positions change with the new data; they are restored from
			// mCurrentList in the posted runnable below.
			mListView.clearChoices();
			mPhotoListItem.clear();
			if (mSelectedAlbum == GALLERY_ID) {
				mPhotoListItem.add(CAMERA);
			}
			mPhotoListItem.addAll(data);
			if (mSelectedAlbum == GALLERY_ID) {
				// Chosen photos with no bucket id that the loader did not return are reinserted at
				// position 1 so they stay visible and checkable; the pending photo is inserted
				// last and so ends up at position 1 ahead of them.
				for (PhotoItem item : mCurrentList) {
					if (item.getBucketId() == null
							&& !mPhotoListItem.contains(item)) {
						mPhotoListItem.add(NEW_ID, item);
						mPhotoAdapter.notifyDataSetChanged();
					}
				}
				if (mPendingPhoto != null) {
					mPhotoListItem.add(NEW_ID, mPendingPhoto);
				}
			}
			mPhotoAdapter.notifyDataSetChanged();
			// Posted so the grid has taken the new data before checks are set by position.
			mListView.post(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentList.size() > 0) {
                        for (int i = 0; i < mPhotoAdapter.getCount(); i++) {
                            PhotoItem item = (PhotoItem) mPhotoAdapter.getItem(i);
                            if (mCurrentList.contains(item)) {
                                mListView.setItemChecked(i, true);
                            }
                        }
                    }

                    if (mSelectedAlbum == GALLERY_ID) {
                        // The pending photo now sits at position 1, so it is added to the
                        // selection and checked there, then cleared so later loads do not add it
                        // again.
                        if (mPendingPhoto != null
                                && !mCurrentList.contains(mPendingPhoto)) {
                            mCurrentList.add(mPendingPhoto);
                            mListView.setItemChecked(NEW_ID, true);
                        }
                        mPendingPhoto = null;
                    }

                    updateNextButton();
                }
            });
		}

		@Override
		public void onLoaderReset(Loader<List<PhotoItem>> loader) {
			mPhotoListItem.clear();
			mPhotoAdapter.notifyDataSetChanged();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the lists, adapters and pending photo across configuration
		// changes; the saved bundle covers recreation after the process is gone.
		setRetainInstance(true);

		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {
			isReviewMode = bundle.getBoolean(REVIEW_MODE, false);
			isTopicPostcard = bundle.getBoolean("TopicPostcard", false);
			mLocation = JsonUtils.createJSONObject(bundle
					.getString("locationinfo"));
		}

		// Adapters are built before the loaders start, because the callbacks write into the same
		// lists these adapters wrap and notify them.
		mPhotoListItem = new ArrayList<PhotoItem>();
		mPhotoAdapter = new PhotoGalleryAdapter(getActivity(),
				R.layout.photo_thumbnail, mPhotoListItem);
		mAlbums = new ArrayList<PhotoAlbum>();
		mAlbumAdapter = new ArrayAdapter<PhotoAlbum>(getActivity(),
				R.layout.toolbar_spinner_item, android.R.id.text1, mAlbums);
		mAlbumAdapter
				.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);

		Bundle albumBundle = null;
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable(SAVED_PHOTO_URI);
			mPhotoPath = savedInstanceState.getString(SAVED_PHOTO_PATH);
			// Restores the selection and album, and passes the saved bucket id as the loader
			// argument so the grid shows the same album as before.
			mCurrentList = savedInstanceState
					.getParcelableArrayList(SAVED_SELECTED_PHOTOS);
			mSelectedAlbum = savedInstanceState.getInt(SAVED_FOLDER);
			String bucketId = savedInstanceState.getString(SAVED_BUCKET_ID);
			if (bucketId != null) {
				albumBundle = new Bundle();
				albumBundle.putString(BUCKET_ID, bucketId);
			}
		} else if (isReviewMode) {
			// In review mode with no saved state, the selection starts as the photos already held
			// by MultiPostcardManager.
			List<MultiPostcardManager.PostcardData> oldList = MultiPostcardManager.getInstance()
					.getPhotos();
			mCurrentList = new ArrayList<PhotoItem>();
			for (MultiPostcardManager.PostcardData data : oldList) {
				mCurrentList.add(data.getPhotoItem());
			}
		}
		getLoaderManager().initLoader(ALBUM_LOADER, null, mAlbumLoader);
		getLoaderManager().initLoader(PHOTO_LOADER, albumBundle, mPhotoLoader);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.photo_gallery_fragment,
				container, false);
		View albumList = inflater.inflate(R.layout.toolbar_spinner, container,
				false);
		mAlbumSpinner = (Spinner) albumList.findViewById(R.id.toolbar_spinner);

		// The album spinner is shown as the action bar's custom view; without an action bar it
		// gets no adapter or listener.
		ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (bar != null) {
			ActionBar.LayoutParams customView = new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			bar.setCustomView(albumList, customView);
			bar.setDisplayShowCustomEnabled(true);
			setSpinnerAdapter();
		}

		mPhotoAdapter.setContext(getActivity());
		mBottomText = (TextViewPlus) rootView.findViewById(R.id.bottom_text);
		mNextButton = (Button) rootView.findViewById(R.id.next_button);

		mListView = (GridView) rootView.findViewById(android.R.id.list);
		mListView.setAdapter(mPhotoAdapter);
		mListView.setOnItemClickListener(mItemClickListener);

		mNextButton.setOnClickListener(mNextClickListener);

		if (isTopicPostcard) {
			mBottomText.setText(R.string.choose_postcard_education);
		}
		// Posted so the button state is set after the view is laid out, using whatever selection
		// was restored in onCreate.
		mBottomText.post(new Runnable() {
            @Override
            public void run() {
                updateNextButton();
            }
        });

		// After recreation, reattach the loaders so the gallery and selection are shown again
		if (savedInstanceState != null) {
			String bucketId = savedInstanceState.getString(SAVED_BUCKET_ID);
			Bundle albumBundle = null;
			if (bucketId != null) {
				albumBundle = new Bundle();
				albumBundle.putString(BUCKET_ID, bucketId);
			}
			getLoaderManager().initLoader(ALBUM_LOADER, null, mAlbumLoader);
			getLoaderManager().initLoader(PHOTO_LOADER, albumBundle, mPhotoLoader);
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVED_PHOTO_URI, mPhotoUri);
		outState.putString(SAVED_PHOTO_PATH, mPhotoPath);
		// A topic-postcard photo still pending is moved into the selection and Gallery is chosen,
		// so after restore the Gallery load shows it as checked.
		if (isTopicPostcard && mPendingPhoto != null) {
			mCurrentList.add(mPendingPhoto);
			mSelectedAlbum = 0;
		}
		outState.putParcelableArrayList(SAVED_SELECTED_PHOTOS, mCurrentList);
		outState.putInt(SAVED_FOLDER, mSelectedAlbum);
		// The bucket id is saved only once albums have loaded; it comes from the entry at
		// mSelectedAlbum and is null for Gallery.
		if (mAlbumAdapter.getCount() > 0) {
			outState.putString(SAVED_BUCKET_ID, mAlbumAdapter.getItem(
					mSelectedAlbum).getId());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = getActivity();

		switch (requestCode) {
		case GogoGlobals.CHOOSE_IMAGE_REQUEST:
		case GogoGlobals.TAKE_PHOTO_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				Uri imageUri = null;
				// For camera results on API levels above 23 the URI is built from the saved file
				// path; otherwise ImageHelper derives it from the result intent, with the saved
				// URI as its fallback.
				if (requestCode == GogoGlobals.TAKE_PHOTO_REQUEST && Build.VERSION.SDK_INT > 23)
				{
					imageUri = Uri.parse(mPhotoPath);
				} else {

					imageUri = ImageHelper.getImageUri(data, mPhotoUri);
				}
				if (imageUri != null) {
					ContentResolver cr = activity.getContentResolver();
					// The MIME type comes from the resolver first, then from the file extension.
					// Example: a resolver type of image/jpeg passes the check below, while
					// video/mp4 shows the invalid-image toast.
					String strMimeType = cr.getType(imageUri);

					if (strMimeType == null) {
						String extension = MimeTypeMap
								.getFileExtensionFromUrl(imageUri.toString());
						if (extension != null) {
							MimeTypeMap mime = MimeTypeMap.getSingleton();
							strMimeType = mime
									.getMimeTypeFromExtension(extension);
						}
					}

					if (strMimeType != null) {
						strMimeType = strMimeType.toLowerCase();
					}

					if (strMimeType == null || !strMimeType.contains("image")) {
						Toast toast = Toast.makeText(
								activity,
								getString(R.string.postcard_image_invalid),
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						Location location = ImageHelper.getImageLocation(
								getContext(), imageUri);
						// An image with no location of its own is tagged with the app's current
						// location.
						if (location == null) {
							GogoDroidApplication app = GogoDroidApplication
									.getApp();
							ImageHelper.setImageLocation(app.mCurrentLocation,
									imageUri);
						}

						// Camera results carry no data URI, so the file is scanned first and the
						// media URI from the scan is used, with the file URI used if the scan
						// gives none.
						if (data == null || data.getData() == null) {
							final Uri fallbackUri = imageUri;
							MediaScannerConnection.scanFile(getContext(),
									new String[]{imageUri.getPath()},
											// Array of files to be scanned
									null, // MIME types of the files - null means all types
									new MediaScannerConnection.OnScanCompletedListener() {
										@Override
										public void onScanCompleted(String path, final Uri uri)
										{
											// The scan callback may arrive off the main thread,
											// and the grid and lists must be changed on the UI
											// thread. The main looper takes it even while the
											// retained fragment has no activity.
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													if (uri == null)
													{
														addPhotoUri(fallbackUri);
													} else {
														addPhotoUri(uri);
													}
												}
											});
										}
									});
						} else {
							addPhotoUri(imageUri);
						}
					}
				}
			}
			break;
		case GogoGlobals.CUSTOMIZE_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				// The customize screen's result is passed up unchanged to whoever opened this
				// screen.
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			}
			break;
		case GogoGlobals.CLOSE_WHEN_FINISHED:
			// RESULT_OK from the follow-up screen closes this one too; any other result in
			// topic-postcard mode clears the choice so the user can pick again.
			if (resultCode == Activity.RESULT_OK) {
				activity.finish();
			} else if (isTopicPostcard) {
				// Clear the current selection
				mCurrentList.clear();
				updateNextButton();
				mListView.clearChoices();
				mPhotoAdapter.notifyDataSetChanged();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Adds a new camera or picker photo to the selection, either at once or, when another album is
	 * shown, deferred as the pending photo.
	 */
	private void addPhotoUri(Uri imageUri) {
		PhotoItem newItem = new PhotoItem(imageUri, imageUri);
		if (mSelectedAlbum == GALLERY_ID && mPhotoAdapter != null
				&& mPhotoAdapter.getCount() >= NEW_ID) {
			mPhotoListItem.add(NEW_ID, newItem);
			mPhotoAdapter.notifyDataSetChanged();
			if (isTopicPostcard) {
				mCurrentList.clear();
				mListView.clearChoices();
			} else {
				// Every existing cell from position 1 onward moves down by one, so its check has
				// to move too. The loop runs from the highest key downward so a moved check is not
				// shifted twice: with 1 and 2 checked, 2 goes to 3 first, then 1 goes to 2. False
				// entries in the snapshot are skipped.
				SparseBooleanArray items = mListView.getCheckedItemPositions()
						.clone();
				for (int i = items.size(); i > 0; i--) {
					if (items.valueAt(i - 1)) {
						int pos = items.keyAt(i - 1);
						mListView.setItemChecked(pos + 1, true);
						mListView.setItemChecked(pos, false);
					}
				}
			}
			mListView.setItemChecked(NEW_ID, true);
			mCurrentList.add(newItem);
			updateNextButton();
		} else {
			// Choosing Gallery in the spinner triggers a reload through the selection listener; if
			// no albums exist yet the flag makes the album loader choose Gallery when it finishes.
			if (mAlbumSpinner.getCount() > 0) {
				mAlbumSpinner.setSelection(0);
			} else {
				mSwitchBackToGallery = true;
			}

			mPendingPhoto = newItem;
			if (isTopicPostcard && mCurrentList.size() > 0) {
				mCurrentList.clear();
			}
		}

		if (isTopicPostcard) {
			customizePostcard(imageUri);
		}
	}

	private void setSpinnerAdapter() {
		mAlbumSpinner.setAdapter(mAlbumAdapter);
		mAlbumSpinner.setSelection(mSelectedAlbum);
		mAlbumSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int pos, long l) {
						// Ignoring the already selected index means the callback from the initial
						// setSelection, and from the reset after opening the picker, does nothing.
						if (pos != mSelectedAlbum) {
							PhotoAlbum album = mAlbumAdapter.getItem(pos);
							if (album == OTHER) {
								// Other opens the system picker for a single image and the spinner
								// is reset, so Other never stays selected; the chosen file arrives
								// as CHOOSE_IMAGE_REQUEST.
								Intent albumIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
								albumIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
								albumIntent.setType("image/*");
								albumIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(
										albumIntent,
										GogoGlobals.CHOOSE_IMAGE_REQUEST);
								mAlbumSpinner.setSelection(mSelectedAlbum);
							} else {
								// Any other album restarts the photo loader, passing its bucket id
								// when it has one and no arguments for Gallery.
								mSelectedAlbum = pos;
								String id = album.getId();
								if (id == null) {
									getLoaderManager().restartLoader(
											PHOTO_LOADER, null, mPhotoLoader);
								} else {
									Bundle bundle = new Bundle();
									bundle.putString(BUCKET_ID, id);
									getLoaderManager().restartLoader(
											PHOTO_LOADER, bundle, mPhotoLoader);
								}
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
	}

	private void doNext() {
		if (isTopicPostcard) {
			// In topic-postcard mode Next is only visible with exactly one chosen photo, so this
			// is that photo.
			PhotoItem pi = mCurrentList.get(0);
			customizePostcard(pi.getFullImageUri());
		} else {
			MultiPostcardManager postcardMgr = MultiPostcardManager
					.getInstance();
			postcardMgr.setPhotos(mCurrentList);
			// With no location passed in, a search screen is opened next; its RESULT_OK closes
			// this screen through CLOSE_WHEN_FINISHED.
			if (mLocation == null) {
				GogoDroidApplication app = GogoDroidApplication.getApp();
				Intent intent = GlobalSearchFragment.getSearchIntent(
						getContext(), 3,
						app.mIsCurrentLocation, app.getSplashRegionId(), null);
				startActivityForResult(intent, GogoGlobals.CLOSE_WHEN_FINISHED);
			} else {
				if (isReviewMode) {
					Activity activity = getActivity();
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
		}
	}

	private void updateNextButton() {

		// Topic postcards need exactly one photo; otherwise any non-empty selection shows Next.
		if (isTopicPostcard) {
			mNextButton.setVisibility(mCurrentList.size() == 1 ? View.VISIBLE
					: View.GONE);
		} else {
			mNextButton.setVisibility(mCurrentList.size() == 0 ? View.GONE
					: View.VISIBLE);
		}
	}

	private void customizePostcard(Uri imageUri) {
		// Sends the passed location as a JSON string with the image; the customize screen's result
		// comes back as CLOSE_WHEN_FINISHED.
		Intent intent = CustomizeFragment.newTopicPostcardCustomizeInstance(
				getActivity(), mLocation.toString(), imageUri);
		startActivityForResult(intent, GogoGlobals.CLOSE_WHEN_FINISHED);

	}
}
