// Stand-in for GPUImage 1.x's GPUImageMultiplyBlendFilter (the image times the second one).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageMultiplyBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageMultiplyBlendFilter() {
        super(null);
    }
}
