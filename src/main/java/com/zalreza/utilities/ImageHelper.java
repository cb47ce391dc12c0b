/*
 * Static helpers for the app's images: they build timestamped JPEG paths under the public Pictures
 * folder, turn files into shareable Uris, resolve content and document Uris back to file paths,
 * and read or write EXIF orientation, GPS and time tags. savePostcardToTripAlbum writes the bytes,
 * stamps the EXIF time through setImageTimeStamp, then broadcasts a media scan. getShareImageUri
 * compresses a Bitmap into the cache directory and passes the file to getUriForPicture.
 * getImagePath picks a lookup from the Uri's authority and scheme, and often falls back to
 * getUriData's MediaStore DATA query. The class keeps no state beyond constants, and most failures
 * are logged and come back as null or 0.
 */
package com.zalreza.utilities;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.GpsDirectory;
import com.zalreza.gogodroid.GogoDroidApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class ImageHelper {
    private static final String TAG = "ImageHelper";
    /**
     * The DOCTYPE authorities are the cases getImagePath switches on. FILE_PROVIDER is the
     * authority getUriForPicture passes to FileProvider, and getImagePath recognizes it again on
     * content Uris.
     */
    private static final String IMAGE_DATE_FORMAT = "yyyyMMdd_HHmmss", DOCTYPE_DOWNLOADED = "com.android.providers.downloads.documents", DOCTYPE_EXTERNALSTORAGE = "com.android.externalstorage.documents", DOCTYPE_MEDIA = "com.android.providers.media.documents",
            DOCTYPE_GOOGLEDRIVE = "com.google.android.apps.docs.storage", DOCTYPE_GOOGLEPHOTOS = "com.google.android.apps.photos.content", FILE_PROVIDER = "com.zalreza.gogodroid.cityguide.newyorkcity.fileProvider",
            IMAGE_SHARE_PREFIX = "share_img_";
    /**
     * FOLDER_NAME is the sub-folder of the public Pictures directory that getImageFile and
     * savePostcardToTripAlbum both write into.
     */
    public static final String FOLDER_NAME = "Trip.com", IMAGE_CAPTURE_PREFIX = "postcard_img_", JPG_EXTENSION = ".jpg";

    /**
     * This is the only type getOutputMediaFile turns into a file; any other value gives null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;


    private ImageHelper() {
    }

    /**
     * Returns the Intent's data Uri when there is one, otherwise the given uri, so the result is
     * null only when both are absent.
     */
    public static Uri getImageUri(@Nullable Intent data, @Nullable Uri uri) {
        Uri imageUri;

        if (data != null && data.getData() != null)
            imageUri = data.getData();
        else
            imageUri = uri;

        return imageUri;
    }

    public static boolean isSDPresent() {
        // Only the fully mounted state counts; read-only or missing storage returns false.
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    @Nullable
    public static File getPostcardImageFile() {
        // Returns a path such as Pictures/Trip.com/postcard_img_<yyyyMMdd_HHmmss>.jpg. The file
        // itself is not created.
        return getImageFile(IMAGE_CAPTURE_PREFIX);
    }

    @Nullable
    public static File getImageFile(String strPrefix) {
        // The stamp has one-second resolution, so two calls with the same prefix within one second
        // yield the same path.
        final String timeStamp = new SimpleDateFormat(IMAGE_DATE_FORMAT, Locale.US).format(new Date());
        final File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);

        // The result of mkdirs is ignored: an existing folder and a failed creation look the same
        // here.
        storageDir.mkdirs();

        return new File(storageDir.getAbsolutePath() + File.separator + strPrefix + timeStamp + JPG_EXTENSION);
    }

    public static Uri getUriForPicture(@NonNull Context context, @NonNull File file) {
        final Uri uri;

        if (Build.VERSION.SDK_INT <= 23)
            uri = Uri.fromFile(file);
        else
            uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);

        return uri;
    }

    @Nullable
    public static Uri getShareImageUri(@NonNull Bitmap bitmap) {
        Uri shareUri = null;

        // The cache file is only written when external storage is mounted; otherwise the method
        // returns null.
        final Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

        if (isSDPresent) {
            // The name is made unique by the epoch millisecond, e.g. share_img_1700000000000.jpg,
            // inside the app's cache directory.
            final File file = new File(GogoDroidApplication.getApp().getCacheDir(), IMAGE_SHARE_PREFIX + new Date().getTime() + JPG_EXTENSION);
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (fos != null) {
                final BufferedOutputStream bos = new BufferedOutputStream(fos);
                // The JPEG is written at quality 100, the highest setting, through the buffered
                // stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                try {
                    bos.flush();
                    bos.close();

                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // If flushing or closing fails, the underlying stream is still closed. The Uri
                    // is then built anyway for whatever reached the file.
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }

                shareUri = getUriForPicture(GogoDroidApplication.getApp(), file);
            }
        }

        return shareUri;
    }

    /**
     * Create a timestamped file in the public pictures folder for saving an image
     */
    @Nullable
    private static File getOutputMediaFile(int type) {
        File mediaFile = null;

        final Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

        if (isSDPresent) {
            final File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d(TAG, "failed to create directory");
                    return mediaFile;
                }
            }

            // Create a media file name
            if (type == MEDIA_TYPE_IMAGE) {
                String timeStamp = new SimpleDateFormat(IMAGE_DATE_FORMAT, Locale.US).format(new Date());
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            } else {
                return mediaFile;
            }
        }

        return mediaFile;
    }

    public static void savePostcardToTripAlbum(String strFileName, byte[] imageBytes) {
        final File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);

        storageDir.mkdirs();

        // strFileName is joined as given, so a name that already exists in the album is
        // overwritten.
        final File destinationFile = new File(storageDir.getAbsolutePath() + File.separator + strFileName);

        final BufferedOutputStream bos;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(destinationFile));

            try {
                bos.write(imageBytes, 0, imageBytes.length);
                bos.flush();
            } finally {
                // The stream is closed before the EXIF step because ExifInterface reopens and
                // rewrites the same file.
                bos.close();
            }

            final Uri fileUri = Uri.fromFile(destinationFile);

            GregorianCalendar calNow = new GregorianCalendar();
            Date dateNow = calNow.getTime();

            //Lets save the Image Timestamp
            setImageTimeStamp(dateNow, fileUri);

            //Broadcast the new image, so it can appear in the gallery
            final GogoDroidApplication app = GogoDroidApplication.getApp();
            final Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            mediaScanIntent.setData(fileUri);
            // If writing throws IOException, the catch below skips both the EXIF stamp and this
            // broadcast.
            app.sendBroadcast(mediaScanIntent);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static String getUriData(@NonNull Context context, @Nullable Uri contentUri, @Nullable String selection, @Nullable String[] selectionArgs) {
        final String[] data = {MediaStore.Images.Media.DATA};
        final Cursor cursor = context.getContentResolver().query(contentUri, data, selection, selectionArgs, null);
        String strReturn = null;

        if (cursor != null && cursor.moveToFirst()) {
            try {
                final int columnIndex = cursor.getColumnIndexOrThrow(data[0]);
                strReturn = cursor.getString(columnIndex);
            } catch (IllegalStateException isEx) {
                sendUriToCrashlytics(contentUri, "getUserData IllegalStateException");
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return strReturn;
    }

    @Nullable
    @TargetApi(19)
    public static String getImagePath(@NonNull Context context, @NonNull Uri uri) {
        @Nullable
        String strReturn = null;
        final boolean bKitKat = Build.VERSION.SDK_INT >= 19;
        final String strAuthority = uri.getAuthority();
        final String strScheme = uri.getScheme();

        if (bKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            //Handle document provider Uris
            switch (strAuthority) {
                case DOCTYPE_EXTERNALSTORAGE:
                    // A document id like "primary:DCIM/a.jpg" becomes <external
                    // storage>/DCIM/a.jpg. Ids on other volumes leave the result null.
                    final String[] docIDArray = DocumentsContract.getDocumentId(uri).split(":");

                    if (docIDArray[0].equals("primary"))
                        strReturn = Environment.getExternalStorageDirectory() + "/" + docIDArray[1];
                    break;
                case DOCTYPE_DOWNLOADED:
                    final String strDocID = DocumentsContract.getDocumentId(uri);
                    final Uri contentUri = Uri.parse("content://downloads/public_downloads");
                    // The download document id is read as a number and appended as a row id to the
                    // public downloads Uri before the DATA query.
                    final Uri getUri = ContentUris.withAppendedId(contentUri, Long.valueOf(strDocID));
                    strReturn = getUriData(context, getUri, null, null);
                    break;
                case DOCTYPE_MEDIA:
                    final String sID = DocumentsContract.getDocumentId(uri);
                    // An id like "image:42" is split on ':'; only the "image" type is looked up,
                    // by _id=42 in external images. Other media types return null.
                    final String[] split = sID.split(":");
                    final String type = split[0];

                    if (type.equals("image")) {
                        final Uri imgData = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        final String selection = "_id=?";
                        final String[] arguments = {split[1]};

                        strReturn = getUriData(context, imgData, selection, arguments);
                    }
                    break;
                case DOCTYPE_GOOGLEDRIVE:
                // The drive authority shares the default case, which queries the document Uri
                // itself for its DATA column.
                default:
                    strReturn = getUriData(context, uri, null, null);
                    break;
            }

        } else {
            if (strScheme.equals("content")) {
                if (strAuthority.equals(DOCTYPE_GOOGLEPHOTOS))
                    strReturn = uri.getLastPathSegment();
                else if (strAuthority.equals(FILE_PROVIDER)) {
                    //Uri served through our own File Provider
                    strReturn = uri.getPath();
                } else
                    strReturn = getUriData(context, uri, null, null);
            } else if (strScheme.equals("file")) {
                //Plain file Uri
                strReturn = uri.getPath();
            }
        }

        return strReturn;
    }

    /**
     * Reads the EXIF orientation tag from the first IFD0 directory of the streamed image. A null
     * Uri, no stream, no directory or any exception while reading leaves the result at 0.
     */
    public static int getImageOrientation(@NonNull Context context, @Nullable Uri imageUri) {
        int orientation = 0;

        if (imageUri != null) {
            final ContentResolver cr = context.getContentResolver();
            try {
                final InputStream is = cr.openInputStream(imageUri);

                if (is != null) {
                    final BufferedInputStream bis = new BufferedInputStream(is);
                    try {
                        final Metadata metadata = ImageMetadataReader.readMetadata(bis);
                        final Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

                        if (directory != null)
                            orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    } finally {
                        bis.close();
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, including errors from the metadata reader, is logged at debug
                // level and swallowed.
                Log.d(TAG, e.toString());
            }
        }

        return orientation;
    }

    @Nullable
    public static Location getImageLocation(@NonNull Context context, @Nullable Uri imageUri) {
        @Nullable
        Location photoLocation = null;

        if (imageUri != null) {
            final ContentResolver cr = context.getContentResolver();
            try {
                final InputStream is = cr.openInputStream(imageUri);

                if (is != null) {
                    final BufferedInputStream bis = new BufferedInputStream(is);
                    try {
                        final Metadata metadata = ImageMetadataReader.readMetadata(bis);
                        final GpsDirectory directory = metadata.getFirstDirectoryOfType(GpsDirectory.class);

                        if (directory != null) {
                            final GeoLocation loc = directory.getGeoLocation();

                            // A fix of exactly 0,0 is treated as no location.
                            if (loc.getLatitude() != 0 || loc.getLongitude() != 0) {
                                photoLocation = new Location("CLINTEASTWOOD");
                                photoLocation.setLatitude(loc.getLatitude());
                                photoLocation.setLongitude(loc.getLongitude());
                            }
                        }
                    } finally {
                        bis.close();
                    }
                }
            } catch (Throwable e) {
                Log.d(TAG, e.toString());
            }
        }

        return photoLocation;
    }

    /**
     * Writes GPS latitude, longitude and their N/S and E/W refs into the image's EXIF. The Uri
     * path is used directly as a file path, so the Uri must point at a local file. Errors are
     * logged and the file is left as it was.
     */
    public static void setImageLocation(@Nullable Location location, @Nullable Uri imageUri) {
        if (location != null && imageUri != null) {
            final String strFileName = imageUri.getPath();
            final double lat = location.getLatitude();
            final double lng = location.getLongitude();

            final String strFormattedLat = formatCoordinate(lat);
            final String strFormattedLng = formatCoordinate(lng);
            final String strLatRef = getLatitudeRef(lat);
            final String strLngRef = getLongitudeRef(lng);

            try {
                final ExifInterface exif = new ExifInterface(strFileName);
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, strFormattedLat);
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, strLatRef);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, strFormattedLng);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, strLngRef);
                exif.saveAttributes();
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Stores the date as EXIF DateTime plus the GPS date and time stamps. All three are formatted
     * in the device's default time zone, in the EXIF colon style, e.g. yyyy:MM:dd HH:mm:ss.
     */
    public static void setImageTimeStamp(@Nullable Date date, @Nullable Uri imageUri) {
        if (date != null && imageUri != null) {
            String imagePath = imageUri.getPath();

            SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

            String strFormattedDateTime = sdfDateTime.format(date);
            String strFormattedDate = sdfDate.format(date);
            String strFormattedTime = sdfTime.format(date);

            try {
                ExifInterface exif = new ExifInterface(imagePath);
                exif.setAttribute(ExifInterface.TAG_DATETIME, strFormattedDateTime);
                exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, strFormattedDate);
                exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, strFormattedTime);
                exif.saveAttributes();
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
            }
        }
    }

    /**
     * Converts decimal degrees to the EXIF rational string degrees/1,minutes/1,millis/1000; the
     * sign is dropped here and carried by the ref tags. For example, -73.75 gives abs 73.75,
     * degrees 73, minutes floor(0.75*60)=45 and seconds 2700-2700=0, so "73/1,45/1,0/1000".
     * Seconds are truncated, not rounded, to thousandths.
     */
    public static String formatCoordinate(double coordinate) {
        coordinate = Math.abs(coordinate);

        final int degrees = (int) Math.floor(coordinate);
        final int minutes = (int) Math.floor((coordinate - degrees) * 60.0);
        final double seconds = (coordinate - degrees) * 3600.0 - minutes * 60;
        final int seconds1000 = (int) (seconds * 1000.0);
        final String strFormatted = degrees + "/1," + minutes + "/1," + seconds1000 + "/1000";

        return strFormatted;
    }

    public static String getLatitudeRef(double lat) {
        // Zero and positive latitudes map to "N".
        return lat < 0.0d ? "S" : "N";
    }

    public static String getLongitudeRef(double lng) {
        // Zero and positive longitudes map to "E".
        return lng < 0.0d ? "W" : "E";
    }

    public static void sendUriToCrashlytics(@NonNull Uri uri, @NonNull String function) {
        final String strInfo = "operation: " + function + " uri: " + uri.toString();
        Crashlytics.log(strInfo);
        // The log line is followed by a generic non-fatal exception so that the logged Uri and
        // operation are sent together with a report.
        Crashlytics.logException(new Throwable("Unusual Image URI"));
    }

}
