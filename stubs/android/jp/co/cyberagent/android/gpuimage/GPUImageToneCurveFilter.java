// Stand-in for GPUImage 1.x's GPUImageToneCurveFilter, for the app's GogoImageToneCurveFilter
// (a tone-curve filter with its own fragment shader). The stand-in renderer applies no curve, so
// the curve file (Photoshop .acv) is only read through and closed.
package jp.co.cyberagent.android.gpuimage;

import java.io.IOException;
import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {
    public GPUImageToneCurveFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    public void setFromCurveFileInputStream(InputStream input) {
        try {
            byte[] buffer = new byte[4096];
            while (input.read(buffer) != -1) {
                // nothing to keep
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
