package com.zalreza.gogodroid.postcards;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Tone-curve filter that runs the postcard frame's own fragment shader (a raw resource) over the
 * curves read from a Photoshop .acv file with setFromCurveFileInputStream.
 */
public class GogoImageToneCurveFilter extends GPUImageToneCurveFilter {

    public GogoImageToneCurveFilter(String fragmentShader) {
        super(fragmentShader);
    }
}
