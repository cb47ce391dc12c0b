package com.zalreza.gogodroid.postcards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ViewHelper;
import com.zalreza.utilities.ui.TextViewPlus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Static helpers that render a photo into a postcard bitmap and prepare it for submission; the
 * constructor is private, so all access is static.
 */
public final class PostcardUtils {

	// --------------------------------------------------------------------------------

	/**
	 *  This class can not be instantiated.
	 */
    private PostcardUtils() {
    }
    
	// --------------------------------------------------------------------------------

    /**
     * The result state of the user selecting no filter
     */
    public static final int FILTER_NONE = 0;

    /**
     * The result state of the user selecting Ultra 
     */
    public static final int FILTER_ULTRA = 1;

    /**
     * The result state of the user selecting Sunlit
     */
    public static final int FILTER_SUNLIT = 2;

    /**
     * The result state of the user selecting Lush
     */
    public static final int FILTER_LUSH = 3;

    /**
     * The result state of the user selecting 70's
     */
    public static final int FILTER_70S = 4;

    /**
     * The result state of the user selecting POP
     */
    public static final int FILTER_POP = 5;

    /**
     * The result state of the user selecting VOYAGER
     */
    public static final int FILTER_VOYAGER = 6;
    
    /**
     * The filter constants continue the same numbering; each value is matched in the switch of
     * ApplyFilter, and any value with no case there falls to the no-filter layout.
     */
    public static final int FILTER_PX680 = 7;
    public static final int FILTER_POLAROID = 8;
    public static final int FILTER_PORTA = 9;
    public static final int FILTER_PROVIA = 10;
    public static final int FILTER_SENSA = 11;
    public static final int FILTER_VELVIA = 12;

    // --------------------------------------------------------------------------------

	public static final int MAX_SELECTED_POSTCARDS = 5;

    // --------------------------------------------------------------------------------

    /**
     * the results should includes 'full size' data (4 times larger than small)
     * This should be used to produce the postcard that is sent to the server.
     */
    public static final int PURPOSE_SEND = 1;

    /**
     * the results should include smaller data (a value of 1/4 size is used for this
     * This should be used to produce the smaller-sized file suitable for displaying
     * on the UI
     */
    public static final int PURPOSE_DISPLAY = 2;
    
	// --------------------------------------------------------------------------------

    /**
     * The long side of a 4 by 3 
     */
    public static final int SIDE_LONG = 1024; 

    /**
     * The short side of a 4 by 3 
     */
    public static final int SIDE_SHORT = 768;

	// --------------------------------------------------------------------------------


	/**
	 * the key in the preferences for the checkbox setting for saving 
	 * the original photo if it was taken with the camera on this device
	 */
	private static final String SAVE_ORIGINAL_PHOTO = "save_original_photo";
        
    /**
     * @return the value of the 'save original photo?' checkbox
     */
    public static  boolean getSaveOriginalPhoto() {
        // Defaults to true, so the original photo is kept until the user clears the checkbox.
        GogoDroidApplication app = GogoDroidApplication.getApp();
        return app.getBooleanPreference(SAVE_ORIGINAL_PHOTO, true);
    }
    
    /**
     * @param bSaveOriginal The value of the 'save original photo?' checkbox
     */
    public static  void setSaveOriginalPhoto(boolean bSaveOriginal) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference(SAVE_ORIGINAL_PHOTO, bSaveOriginal);
    }
    
	// --------------------------------------------------------------------------------

	/**
	 * the key in the preferences for the checkbox setting for saving 
	 * the postcard that was created from the original photo 
	 */
	private static final String SAVE_POSTCARD = "save_postcard";

    /**
     * @return if the postcard that was created from the original photo 
     * should be saved
     */
    public static boolean getSavePostcard() {
        // Defaults to false, unlike the original-photo setting.
        GogoDroidApplication app = GogoDroidApplication.getApp();
        return app.getBooleanPreference(SAVE_POSTCARD, false);
    }
    
    /**
     * @param bSavePostcard If the postcard that was created from the original photo 
     * should be saved
     */
    public static void setSavePostcard(boolean bSavePostcard) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference(SAVE_POSTCARD, bSavePostcard);
    }
    
    // --------------------------------------------------------------------------------

    /**
     * Renders the input bitmap into a postcard using the chosen filter, place name and location
     */
    public static Bitmap ApplyFilter(
    		Context context, 
    		int iFilterType,
    		int iPurpose,
    		String strName, 
    		String strLocation, 
    		Bitmap bmInput) {
    	
    	Bitmap layoutScreen = null;
    	
    	// A null input gives a null result, and PostcardWorkerTask then skips compression and
    	// submission entirely.
    	if(bmInput == null) {
    		return null;
    	}
    	
    	int iWidth;
    	int iHeight;
    	
        // Determine whether the photo is landscape or portrait
    	if(bmInput.getWidth() > bmInput.getHeight()) {
    		// Only a strictly wider photo counts as landscape; a square photo takes the else
    		// branch and gets the 768 x 1024 portrait card.
    		iWidth = PostcardUtils.SIDE_LONG;
    		iHeight = PostcardUtils.SIDE_SHORT;
    	} else {
    		iHeight = PostcardUtils.SIDE_LONG;
    		iWidth = PostcardUtils.SIDE_SHORT;	
    	}
    	
    	// --------------------------------------------------------------------------------

    	boolean bLandscape = false;
    	// bLandscape is taken from the chosen output sides, so it always agrees with the
    	// width/height test above.
    	if(iWidth > iHeight) {
    		bLandscape = true;
    	}

    	// --------------------------------------------------------------------------------

        // Set the XML layout resources and the background images used for the postcard filter
        int iLayoutId = 0;
        int iBackgroundId = 0;
        Bitmap intermediateBitmap = null;
    	// Set the drawable layout resources and background image depending on which filter was chosen
    	switch (iFilterType) {

  		case FILTER_ULTRA:
  			iLayoutId = R.layout.postcard_ultra;
  			intermediateBitmap = GogoImageUtils.applyResourceFilterToBitmap(bmInput, R.raw.new_ultra_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.ultra_landscape;
  			} else {
  				iBackgroundId = R.drawable.ultra_portrait;
  			}
  			break;

  		case FILTER_SUNLIT:
  			iLayoutId = R.layout.postcard_sunlit;
  			intermediateBitmap = GogoImageUtils.applyResourceFilterToBitmap(bmInput, R.raw.new_sunlit_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.sunlit_landscape;
  			} else {
  				iBackgroundId = R.drawable.sunlit_portrait;
  			}
  			break;

  		case FILTER_LUSH:
  			iLayoutId = R.layout.postcard_lush;
  			// Lush hands the shader both the original and a copy blurred with radius 2.0.
  			Bitmap workingBitmapLush = GogoImageUtils.applyBlurFilterToBitmap(bmInput, 2.0f);
  			intermediateBitmap = GogoImageUtils.applyResourceFilterToBitmap(bmInput, workingBitmapLush, R.raw.new_lush_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.t_postcard_landscape;
  			} else {
  				iBackgroundId = R.drawable.t_postcard_portrait;
  			}
  			break;

  		case FILTER_70S:
  			iLayoutId = R.layout.postcard_seventies;
  			intermediateBitmap = GogoImageUtils.applyResourceFilterToBitmap(bmInput, R.raw.new_70s_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.seventies_landscape;
  			} else {
  				iBackgroundId = R.drawable.seventies_portrait;
  			}
  			break;

  		case FILTER_POP:
  			iLayoutId = R.layout.postcard_pop;
  			intermediateBitmap = GogoImageUtils.applyResourceFilterToBitmap(bmInput, R.drawable.postcard_overlay_pop, R.raw.new_pop_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.t_postcard_landscape;
  			} else {
  				iBackgroundId = R.drawable.t_postcard_portrait;
  			}
  			break;
  			
  		case FILTER_PX680:
  			iLayoutId = R.layout.postcard_px680;
  			intermediateBitmap = GogoImageUtils.applyCurveFilterToBitmap(bmInput, R.raw.px680_curve, R.raw.px680_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.t_postcard_landscape;
  			} else {
  				iBackgroundId = R.drawable.t_postcard_portrait;
  			}
  			break;

  		case FILTER_POLAROID:
  			iLayoutId = R.layout.postcard_polaroid;
  			intermediateBitmap = GogoImageUtils.applyCurveFilterToBitmap(bmInput, R.raw.polaroid669_curve, R.raw.polaroid669_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.t_postcard_landscape;
  			} else {
  				iBackgroundId = R.drawable.t_postcard_portrait;
  			}
  			break;

  		case FILTER_PORTA:
  			iLayoutId = R.layout.postcard_porta;
  			intermediateBitmap = GogoImageUtils.applyCurveFilterToBitmap(bmInput, R.raw.potra800_curve, R.raw.potra800_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.t_postcard_landscape;
  			} else {
  				iBackgroundId = R.drawable.t_postcard_portrait;
  			}
  			break;

  		case FILTER_PROVIA:
  			iLayoutId = R.layout.postcard_provia;
  			intermediateBitmap = GogoImageUtils.applyCurveFilterToBitmap(bmInput, R.raw.provia100_curve, R.raw.provia100_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.t_postcard_landscape;
  			} else {
  				iBackgroundId = R.drawable.t_postcard_portrait;
  			}
  			break;

  		case FILTER_SENSA:
  			iLayoutId = R.layout.postcard_sensa;
  			intermediateBitmap = GogoImageUtils.applyCurveFilterToBitmap(bmInput, R.raw.sensa100_curve, R.raw.sensa100_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.t_postcard_landscape;
  			} else {
  				iBackgroundId = R.drawable.t_postcard_portrait;
  			}
  			break;

  		case FILTER_VELVIA:
  			iLayoutId = R.layout.postcard_velvia;
  			intermediateBitmap = GogoImageUtils.applyCurveFilterToBitmap(bmInput, R.raw.velvia100_curve, R.raw.velvia100_shader);
  			if(bLandscape) {
  				iBackgroundId = R.drawable.t_postcard_landscape;
  			} else {
  				iBackgroundId = R.drawable.t_postcard_portrait;
  			}
  			break;

  		case FILTER_VOYAGER:
  			iLayoutId = R.layout.postcard_voyager;
  			if(bLandscape) {
  				iBackgroundId = R.drawable.voyager_border;
  			} else {
  				iBackgroundId = R.drawable.voyager_border_vertical;
  			}
  			
  			// The voyager shader and overlay are applied to the rendered layout further below
  			intermediateBitmap = bmInput.copy(bmInput.getConfig() != null ? bmInput.getConfig() : Bitmap.Config.ARGB_8888, true);

  			break;

  		case FILTER_NONE:
  		default:
  			iLayoutId = R.layout.postcard_no_filter;
  			// Bitmap.getConfig() can return null for formats outside the public configs, so
  			// ARGB_8888 is used as the copy target in that case.
  			if(bmInput.getConfig() == null) {
  				intermediateBitmap = bmInput.copy(Bitmap.Config.ARGB_8888, true);
  			} else {
  	  			intermediateBitmap = bmInput.copy(bmInput.getConfig(), true);
  			}
  			if(bLandscape) {
  				iBackgroundId = R.drawable.t_postcard_landscape;
  			} else {
  				iBackgroundId = R.drawable.t_postcard_portrait;
  			}
  			break;
  		}
    	
    	// --------------------------------------------------------------------------------

    	System.gc();

        // Set up the LayoutInflator to inflate (shock! horror!) our xml layout 
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layoutView = ViewHelper.inflateView(li, iLayoutId, 0);

        // Then set the background image on layout through it's imageView and the background, and set the imageView to live
        ImageView background = (ImageView) layoutView.findViewById(R.id.postcard_frame);
        // Voyager does not put its frame into the ImageView; the same background id is applied
        // later as shader input over the whole rendered card.
        if (background != null && iFilterType != FILTER_VOYAGER) {
            background.setImageResource(iBackgroundId);
        }
        ImageView mainImage = (ImageView) layoutView.findViewById(R.id.postcard_imageview);
        mainImage.setImageBitmap(intermediateBitmap);
        mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The photo view is forced to the exact card size, and CENTER_CROP trims whatever does not
        // match its aspect ratio.
        mainImage.setLayoutParams(new FrameLayout.LayoutParams(iWidth, iHeight));
        
        // And set the strings and the fonts on the postcard 'writing'
        if(iFilterType != FILTER_NONE) {
        		
            // Here we format the strings
        	String strPostcardPlace = strName.trim();
        	
        	if (iFilterType == FILTER_VOYAGER) {
            	// Voyager shows the title on up to two lines, joined with a newline; with one word
            	// or fewer there is no second line.
            	SplitPlaceTitle split = new SplitPlaceTitle(strPostcardPlace);
            	strPostcardPlace = split.first;
            	if(!StringUtils.isNullOrBlank(split.last)) {
            		strPostcardPlace += ("\n" + split.last);
            	}
            	
            	if(StringUtils.isNullOrBlank(strLocation)) {
            		// With no location the separator is hidden, so no divider is drawn above empty
            		// text.
            		FrameLayout separator = (FrameLayout) layoutView.findViewById(R.id.postcard_location_separator);
            		separator.setVisibility(View.GONE);
            	}
        	} else {
        		if(iFilterType == FILTER_POP) {
        			// POP puts the first part of the title in postcard_text and the rest in
        			// postcard_text_2, which is hidden when there is no rest.
        			SplitPlaceTitle split = new SplitPlaceTitle(strPostcardPlace);
        			strPostcardPlace = split.first;
        			TextViewPlus tv2 = (TextViewPlus) layoutView.findViewById(R.id.postcard_text_2);
        			if(StringUtils.isNullOrBlank(split.last)) {
        				tv2.setVisibility(View.GONE);
        			} else {
        				tv2.setText(split.last);
        				tv2.addLetterSpaces();
        				tv2.getBackground().setFilterBitmap(true);

        			}
        		}
        	}
        	        	
        	TextViewPlus text = (TextViewPlus) layoutView.findViewById(R.id.postcard_text);
        	TextViewPlus text2 = (TextViewPlus) layoutView.findViewById(R.id.postcard_location);
			switch(iFilterType) {

			// Chinese text can't be line-broken, so reduce its size to 80% on these styles
			case FILTER_SUNLIT:
			case FILTER_70S:
			case FILTER_SENSA:
				Locale loc = LanguageManager.getSavedLocale();
				// The cap is cut to 80% and truncated to int, e.g. a max size of 45 becomes 36.
				if(loc == Locale.SIMPLIFIED_CHINESE) {
					text.setMaxTextSize((int) (text.getMaxTextSize() * 0.8f));
					if(text2 != null) {
						text2.setMaxTextSize((int) (text2.getMaxTextSize() * 0.8f));
					}
				}
				break;
			case FILTER_PORTA:
			case FILTER_PROVIA:
				// Porta and Provia pad the title with one space on each side, e.g. "Harbor"
				// becomes " Harbor ".
				strPostcardPlace = " " + strPostcardPlace + " ";
				break;
			default:
				break;
		}
        	text.setText(strPostcardPlace);
        	text.addLetterSpaces();
            if(iFilterType == PostcardUtils.FILTER_POP) {
            	text.getBackground().setFilterBitmap(true);
            }
        
        	// Layouts without a location view are allowed; text2 is null-checked everywhere.
        	if(text2 != null) {
        		if(StringUtils.isNullOrBlank(strLocation)) {
        			text2.setVisibility(View.GONE);
        		} else {
        			if(iFilterType == PostcardUtils.FILTER_POP) {
        				text2.getBackground().setFilterBitmap(true);
        			}
        			text2.setText(strLocation);
        			text2.addLetterSpaces();
        		}
        	}
        }
    	
     	// --------------------------------------------------------------------------------


        // Here we actually build the layout screen for output as a bitmap
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(iWidth, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(iHeight, View.MeasureSpec.EXACTLY);
        layoutView.measure(measuredWidth, measuredHeight);
        layoutView.layout(0, 0, layoutView.getMeasuredWidth(), layoutView.getMeasuredHeight());
        
    	System.gc();
        // At ARGB_8888 a 1024 x 768 card takes 1024 * 768 * 4 = 3,145,728 bytes.
        layoutScreen = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        Canvas extCanvas = new Canvas(layoutScreen);

        // Again, to reduce the chance of an out of memory error, we call for current rubbish to be cleared.
    	System.gc();
        layoutView.draw(extCanvas);

        // Our layout and screen are built, so let's clear a bit of memory and return the output
        mainImage.setImageBitmap(null);
        intermediateBitmap.recycle();
        ViewHelper.unbindDrawables(layoutView);
        
        // Finally, for the voyager filter, we do a bit extra work
        if(iFilterType == PostcardUtils.FILTER_VOYAGER) {
            // This runs after the text is drawn, so the Voyager shader and overlay also cover the
            // writing.
            layoutScreen = GogoImageUtils.applyResourceFilterToBitmap(layoutScreen, iBackgroundId, R.raw.new_voyager_shader);
            layoutScreen = GogoImageUtils.applyBlendFilterToBitmap(layoutScreen, R.drawable.postcard_overlay_voyager);
        }
        
        System.gc();
        Runtime.getRuntime().gc();
        
        // --------------------------------------------------------------------------------

        // If our purpose is to create a smaller filtered image for display, we do that processing here.
        if(iPurpose != PostcardUtils.PURPOSE_SEND) {
        	// Any purpose other than PURPOSE_SEND is halved on each side, e.g. 1024 x 768 becomes
        	// 512 x 384, a quarter of the pixels.
        	Bitmap newBitmap = Bitmap.createScaledBitmap(layoutScreen, iWidth / 2, iHeight / 2, false);
        	layoutScreen.recycle();
        	System.gc();
    		layoutScreen = newBitmap;
        }
        
    	return layoutScreen;
    }
    

	// --------------------------------------------------------------------------------
    
    /**
     *  Splits a place title into a first part and the remaining words
     */
    private static class SplitPlaceTitle {
        
    	/**
    	 * first falls back to the whole input and last stays null when there are fewer than two
    	 * words.
    	 */
    	public String first = null;
    	public String last = null;
    	
    	/**
    	 * @param strToSplit
    	 */
    	SplitPlaceTitle(String strToSplit) {
    		// Examples: "A B" gives "A" / "B"; "A B C" gives "A" / "B C"; "A B C D E" gives "A B"
    		// / "C D E". Words are rejoined with single spaces.
    		String[] words = StringUtils.getWords(strToSplit);
    		
    		first = strToSplit;
    		
    		if(words != null && words.length > 1) {
        		int iEnd = 1;

        		first = words[0];
        		
        		if(words.length > 3) {
        			first += (" " + words[1]);
        			iEnd = 2;
        		}

    			// words.length > 1 guarantees index 1 exists, and the two-word first part is taken
    			// only when there are more than 3 words, so index 2 always exists too.
    			last = words[iEnd++];

        		for( ; iEnd < words.length; iEnd++) {
    				last += (" " + words[iEnd]);
    			}
        	}        	
    	}
    }
    
	
	// --------------------------------------------------------------------------------

	public static class PostcardWorkerTask extends AsyncTask<Integer, Void, Void>  {
		
		private Uri mOriginalImage;
		private Bitmap mDecodedImageBitmap;
		private String mPostcardName;
		private String mPostcardPlace;
		private PostcardRequest mRequest;
		
		/**
		 * @param uriOriginalImage The original image as file URI
		 * @param decodedImage The original image as a Bitmap
		 * @param strPostcardName
		 * @param strPostcardPlace
		 */
		public PostcardWorkerTask(Uri uriOriginalImage, 
								  Bitmap decodedImage, 
								  String strPostcardName, 
								  String strPostcardPlace,
								  PostcardRequest request) {
			mOriginalImage = uriOriginalImage;
			mDecodedImageBitmap = decodedImage;
			mPostcardName = strPostcardName;
			mPostcardPlace = strPostcardPlace;
			mRequest = request;
		}
		
		/**
		 * Only the first filter type is used; any further arguments are ignored. A null decoded
		 * bitmap is loaded here from mOriginalImage.
		 */
		@Override
		protected Void doInBackground(Integer... aFilterTypes) {
			// And there can be only one.
	        int iFilterType = aFilterTypes[0];
	        
			if (mDecodedImageBitmap == null) {
				/*
				 * We assume a null value of bmp means that we need to load the image from scratch.
				 */
				if(iFilterType == PostcardUtils.FILTER_NONE) {
					/*
					 *  If we have no filter, we're going to be resizing the input later, so load 'full size'
					 */
					mDecodedImageBitmap = GogoImageUtils.loadBitmapWithSize(GogoDroidApplication.getApp(), mOriginalImage, 0, 0, true);					
				} else {
					// If we have any other filter, we'll be resizing the output so load at the output size
					mDecodedImageBitmap = GogoImageUtils.loadBitmapWithSize(GogoDroidApplication.getApp(), mOriginalImage, PostcardUtils.SIDE_LONG, PostcardUtils.SIDE_SHORT, false);					
				}
			}
			
			GogoDroidApplication app = GogoDroidApplication.getApp();

			// 1.) Create the filtered image
			Bitmap bmFiltered = PostcardUtils.ApplyFilter(app, iFilterType, PostcardUtils.PURPOSE_SEND, mPostcardName, mPostcardPlace, mDecodedImageBitmap);

			
			// 2.) Now we copy the edited image back into an exif-enabled jpeg
			if (bmFiltered != null) {

				// 3.) Convert the image to jpeg format, 85%
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The JPEG is encoded at quality 85 before the bitmap is recycled, and the width
				// and height are read for the same reason.
				bmFiltered.compress(Bitmap.CompressFormat.JPEG, 85, stream);

				// 4.) Remember the size to submit
				int widthToSubmit = bmFiltered.getWidth();
				int heightToSubmit = bmFiltered.getHeight();

				// The decoded input is never recycled here, even if ApplyFilter returned the same
				// object.
				if (bmFiltered != mDecodedImageBitmap) {
					bmFiltered.recycle();
				}
				
				System.gc();

				byte[] byteArray = stream.toByteArray();

				// 5.) clone exif data into stream and remove orientation metadata because the photo should not be rotated anymore
				boolean bDeleteFile = false;
				try {
					String strImagePath = ImageHelper.getImagePath(app, mOriginalImage);
					if(strImagePath != null) {
						if(strImagePath.contains("postcard_img_") && !getSaveOriginalPhoto()) {
							bDeleteFile = true;
						}
						ImageMetadata metadata = Imaging.getMetadata(new File(strImagePath));

						if (metadata != null && metadata instanceof JpegImageMetadata) {
							TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();

							if (exif != null) {
								TiffOutputSet outputSet = exif.getOutputSet();

								// The rendered pixels are already upright and at the card size, so
								// orientation, size and resolution tags copied from the original
								// would contradict the new JPEG.
								outputSet.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
								outputSet.removeField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH);
								outputSet.removeField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH);
								outputSet.removeField(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT);
								outputSet.removeField(TiffTagConstants.TIFF_TAG_XRESOLUTION);
								outputSet.removeField(TiffTagConstants.TIFF_TAG_YRESOLUTION);
								stream.flush();
								stream.close();

								ByteArrayOutputStream ostream = new ByteArrayOutputStream(); 
								ExifRewriter er = new ExifRewriter();
								// updateExifMetadataLossless replaces only the EXIF segment and
								// leaves the compressed image data untouched.
								er.updateExifMetadataLossless(byteArray, ostream, outputSet);
								byteArray = ostream.toByteArray();
							} 
						}
					}
				} catch (ImageReadException e) {
					e.printStackTrace();
				} catch (ImageWriteException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
					mRequest.picture = byteArray;
					mRequest.width = widthToSubmit;
					mRequest.height = heightToSubmit;
					
					if (bDeleteFile) {
						// The file is deleted only after its metadata has been read and the
						// picture bytes are in the request.
						app.getContentResolver().delete(mOriginalImage, null, null);
					}
					
					
					boolean bSavePostcard = false;
					// A postcard is saved only when the setting is on and either a filter was
					// applied or the original photo is being deleted.
					if(getSavePostcard() && iFilterType != PostcardUtils.FILTER_NONE) {
						bSavePostcard = true;
					} else if(getSavePostcard() && bDeleteFile) {
						bSavePostcard = true;
					}
					PostcardService.saveAndSubmitPostcard(app, mRequest, bSavePostcard);
				} 

			return null;
		}
	}
    
}
