// Stand-in for GPUImage 1.x's GPUImage (gpuimage-library 1.x is not served; 2.x has other names
// and needs OpenGL ES): no GPU renderer, so the filtered image is a copy of the image given.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
    }

    public Bitmap getBitmapWithFilterApplied() {
        return image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, true);
    }
}
