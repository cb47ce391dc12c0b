/*
 * Bitmap helpers for RenderScript blurring, GPUImage filtering and reduced-size decoding. The GPU
 * methods read a fragment shader from a raw resource and may draw a drawable resource into an
 * overlay the input's size. They then build a GPUImage filter and pass it to getFilteredBitmap.
 * They take their context from GogoDroidApplication.getApp() rather than a parameter, so that must
 * return a live application. The decoders read bounds first, pick inSampleSize with
 * calculateInSampleSize, then decode again.
 */
package com.zalreza.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.postcards.GogoImageToneCurveFilter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public final class GogoImageUtils {
    /**
     * Used by the two-argument fastBlur; the intrinsic accepts radii above 0 up to 25.
     */
    private final static float DEFAULT_BLUR_RADIUS = 13;

    private GogoImageUtils() {
    }

    public static Bitmap fastBlur(Context context, Bitmap bitmap) {
        return fastBlur(context, bitmap, DEFAULT_BLUR_RADIUS);
    }

    /**
     * Blurs in place: the result is copied back into sentBitmap, which is returned, so the
     * caller's bitmap changes. The U8_4 element means four 8-bit channels per pixel, as in
     * ARGB_8888. A radius outside 0 to 25 throws, the exception is only printed, and the bitmap
     * comes back unchanged.
     */
    public static Bitmap fastBlur(Context context, Bitmap sentBitmap, float radius) {
        RenderScript rs = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur script = null;
        try {
            rs = RenderScript.create(context);

            input = Allocation.createFromBitmap(rs, sentBitmap);
            output = Allocation.createTyped(rs, input.getType());
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            script.setRadius(radius);
            script.setInput(input);
            script.forEach(output);
            output.copyTo(sentBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null)
                input.destroy();
            if (output != null)
                output.destroy();
            if (script != null)
                script.destroy();
            if (rs != null)
                rs.destroy();
        }

        return sentBitmap;
    }

    /**
     * null cannot bind to the int parameter, so this resolves to the Bitmap overload and its
     * single-input branch.
     */
    public static Bitmap applyResourceFilterToBitmap(Bitmap bmInput, int fragmentShaderID) {
        return applyResourceFilterToBitmap(bmInput, null, fragmentShaderID);
    }

    public static Bitmap applyResourceFilterToBitmap(Bitmap bmInput, int blendLayerID, int fragmentShaderID) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        Bitmap bmOverlay = getOverlayBitmapFromResources(app, bmInput, blendLayerID);
        return applyResourceFilterToBitmap(bmInput, bmOverlay, fragmentShaderID);
    }

    /**
     * With no overlay it builds a single-input GPUImageFilter with a pass-through vertex shader;
     * otherwise a GPUImageTwoInputFilter gets bmOverlay as its second texture. If the resource
     * cannot be read or the read returns no bytes, the shader stays empty and bmInput is returned
     * as given.
     */
    public static Bitmap applyResourceFilterToBitmap(Bitmap bmInput, Bitmap bmOverlay, int fragmentShaderID) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        GPUImageFilter imageFilter;
        String fragmentShader = "";
        try {
            InputStream file = app.getResources().openRawResource(fragmentShaderID);
            // The buffer is sized from available() and filled by one read, decoded with the
            // platform default charset.
            byte[] fragBuffer = new byte[file.available()];
            if (file.read(fragBuffer) > 0)
                fragmentShader = new String(fragBuffer);

            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!fragmentShader.isEmpty()) {
            if (bmOverlay == null) {
                // The fragment shader must declare the varying under the same name,
                // textureCoordinate, for GLSL to link them.
                String vertexShader = "attribute vec4 position;\n"
                        +       "attribute vec4 inputTextureCoordinate;\n"
                        + " \n"
                        + "varying vec2 textureCoordinate;\n"
                        + " \n"
                        + "void main()\n"
                        + "{\n"
                        + "    gl_Position = position;\n"
                        + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                        + "}";


                imageFilter = new GPUImageFilter(vertexShader, fragmentShader);
            } else {
                GPUImageTwoInputFilter twoFilter = new GPUImageTwoInputFilter(fragmentShader);
                twoFilter.setBitmap(bmOverlay);
                imageFilter = twoFilter;
            }

            bmInput = getFilteredBitmap(app, bmInput, imageFilter);
        }

        return bmInput;
    }

    /**
     * Multiplies the input with the drawable stretched to its size. There is no empty-shader
     * fallback here, so a missing drawable resource throws from ContextCompat.getDrawable.
     */
    public static Bitmap applyBlendFilterToBitmap(Bitmap bmInput, int blendLayerID) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        Bitmap bmOverlay = getOverlayBitmapFromResources(app, bmInput, blendLayerID);
        GPUImageMultiplyBlendFilter imageFilter = new GPUImageMultiplyBlendFilter();
        imageFilter.setBitmap(bmOverlay);
        return getFilteredBitmap(app, bmInput, imageFilter);
    }

    /**
     * The curve resource is opened and applied only once the shader text is non-empty. An
     * unreadable shader returns bmInput without reading the curve file.
     */
    public static Bitmap applyCurveFilterToBitmap(Bitmap bmInput, int curveFileID, int fragmentShaderID) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        GogoImageToneCurveFilter imageFilter;
        String fragmentShader = "";
        try {
            InputStream file = app.getResources().openRawResource(fragmentShaderID);
            byte[] fragBuffer = new byte[file.available()];
            if (file.read(fragBuffer) > 0)
                fragmentShader = new String(fragBuffer);

            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!fragmentShader.isEmpty()) {
            imageFilter = new GogoImageToneCurveFilter(fragmentShader);

            InputStream curveFile = app.getResources().openRawResource(curveFileID);
            imageFilter.setFromCurveFileInputStream(curveFile);

            bmInput = getFilteredBitmap(app, bmInput, imageFilter);
        }

        return bmInput;
    }

    public static Bitmap applyBlurFilterToBitmap(Bitmap bmInput, float blurSize) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        GPUImageGaussianBlurFilter imageFilter = new GPUImageGaussianBlurFilter(blurSize);
        return getFilteredBitmap(app, bmInput, imageFilter);
    }

    /**
     * A new GPUImage per call keeps image and filter state from carrying over between calls.
     */
    private static Bitmap getFilteredBitmap(GogoDroidApplication app, Bitmap bmInput, GPUImageFilter imageFilter) {
        GPUImage ourImage = new GPUImage(app);
        ourImage.setImage(bmInput);
        ourImage.setFilter(imageFilter);

        return ourImage.getBitmapWithFilterApplied();
    }

    // draws the drawable resource into a bitmap of the input's size
    private static Bitmap getOverlayBitmapFromResources(GogoDroidApplication app, Bitmap bmInput, int blendLayerID) {
        // The drawable is stretched to the input's bounds whatever its own size or aspect. For an
        // 800 by 600 input it covers exactly 800 by 600 pixels, and ARGB_8888 keeps its
        // transparency for the blend.
        Drawable dr = ContextCompat.getDrawable(app, blendLayerID);
        Bitmap bmOverlay = Bitmap.createBitmap(
                bmInput.getWidth(),
                bmInput.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvasOverlay = new Canvas(bmOverlay);
        dr.setBounds(0, 0, bmInput.getWidth(), bmInput.getHeight());
        dr.draw(canvasOverlay);

        return bmOverlay;
    }

    // reqwidth/height is an approximation
    public static Bitmap loadBitmapWithSize(Context context, Uri filePath, int reqWidth, int reqHeight, boolean bRaw) {
        // Decodes down-sampled toward reqWidth by reqHeight, or at full size when bRaw is set,
        // then rotates by 180, 90 or 270 degrees for orientation values 3, 6 and 8. Returns null
        // when filePath is null or no stream opens, even after the retry.
        ContentResolver cr = context.getContentResolver();
        InputStream in = null;
        Bitmap bmResult = null;

        if (filePath != null) {
            int orientation = ImageHelper.getImageOrientation(context, filePath);
            // -1 means no rotation; any orientation other than 3, 6 or 8 leaves it, and the angle
            // > 0 check skips rotating.
            int angle = -1;

            switch (orientation) {
                case 3:
                    angle = 180;
                    break;

                case 6:
                    angle = 90;
                    break;

                case 8:
                    angle = 270;
                    break;
            }

            // on a SecurityException, retry with '%' escaped in the uri
            Uri fixedFilePath = filePath;
            try {
                in = cr.openInputStream(filePath);
            } catch (FileNotFoundException e) {
                ImageHelper.sendUriToCrashlytics(filePath, "loadBitmapWithSize FileNotFoundException");
                e.printStackTrace();
            } catch (SecurityException e) {
                ImageHelper.sendUriToCrashlytics(filePath, "loadBitmapWithSize SecurityException");
                Uri finalFilePath = filePath;
                String file = finalFilePath.toString();
                // Uri.encode gives "%25", so an existing "%3A" becomes "%253A". fixedFilePath
                // keeps this form so the later reopen uses the URI that worked.
                file = file.replace("%", Uri.encode("%"));
                try {
                    fixedFilePath = Uri.parse(file);
                    in = cr.openInputStream(fixedFilePath);
                } catch (FileNotFoundException e2) {
                    ImageHelper.sendUriToCrashlytics(filePath, "loadBitmapWithSize SecurityException FileNotFoundException");
                    e.printStackTrace(); // yes we want to print the original exception
                } catch (SecurityException e2) {
                    ImageHelper.sendUriToCrashlytics(filePath, "loadBitmapWithSize SecurityException SecurityException");
                    e.printStackTrace(); // yes we want to print the original exception
                }
            }

            if (in != null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();

                if (!bRaw) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);

                    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                }

                // Cleared in both modes; with bRaw the options stay default, a full-size decode at
                // inSampleSize 1.
                options.inJustDecodeBounds = false;

                // The bounds pass consumed the stream, so it is closed and reopened from
                // fixedFilePath for the pixel decode.
                try {
                    in.close();
                    in = cr.openInputStream(fixedFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (in != null) {
                    bmResult = BitmapFactory.decodeStream(in, null, options);

                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // For orientation 6 a 4000 by 3000 decode becomes 3000 by 4000; the true flag
                    // filters the resampling.
                    if (angle > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(angle);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(
                                bmResult,
                                0,
                                0,
                                bmResult.getWidth(),
                                bmResult.getHeight(),
                                matrix,
                                true);

                        bmResult.recycle();
                        System.gc();

                        bmResult = rotatedBitmap;
                    }
                }
            }
        }

        return bmResult;
    }

    /**
     * Uses only the smaller side when either side exceeds the request, rounding to nearest. For
     * 4000 by 3000 at 1000 by 1000: round(3000 / 1000) = 3, which the decoder lowers to a power of
     * two, 2. For 2000 by 400 it is round(0.4) = 0, treated as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resID, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resID, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resID, options);
    }

    /**
     * True only when a read-mode descriptor opens and closes. A null descriptor,
     * FileNotFoundException (an IOException) or IllegalStateException gives false, while a
     * SecurityException reaches the caller.
     */
    public static boolean doesUriFileExist(ContentResolver cr, Uri uri) {
        AssetFileDescriptor afd = null;
        try {
            afd = cr.openAssetFileDescriptor(uri, "r");
            if (afd != null) {
                afd.close();
                return true;
            }
        } catch (IllegalStateException | IOException e) {
            return false;
        }

        return false;
    }
}
