// Stand-in for GPUImage 1.x's GPUImageGaussianBlurFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGaussianBlurFilter extends GPUImageFilter {
    public GPUImageGaussianBlurFilter(float blurSize) {
    }
}
