package com.weldedor.common.util;

/**
 * Random generator with a few convenience methods.
 */
public class Random extends java.util.Random {
    private static final long serialVersionUID = -8035891720998008701L;

    /**
     * Return true with probability p.
     * @param p (0..1)
     * @return true with probability p
     */
    public boolean nextBoolean(float p) {
        // nextFloat lies in [0, 1), so the bounds are handled first to make 0 mean never and 1
        // mean always.
        if(p <= 0f) {
            return false;
        } else if(p >= 1f) {
            return true;
        } else {
            return nextFloat() <= p;
        }
    }

    /**
     * @param min lower bound
     * @param max upper bound
     * @return return a random int between min and max inclusively.
     * Probability of generating min is the same as max.
     */
    public int nextInt(int min, int max) {
        // Requires max >= min. For example, min 3 and max 5 gives nextInt(3) in 0..2, shifted to
        // 3..5.
        return nextInt(max - min + 1) + min;
    }
}
