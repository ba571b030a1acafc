/*
 * Stand-in for the legacy AdMob SDK, which no registry here serves: only the members that the
 * custom-event adapters in com.ixvinix.pt.adp.mediation call or implement.
 */
package com.google.ads;

/** A banner size in density-independent pixels. */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize IAB_BANNER = new AdSize(468, 60);
    public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);
    public static final AdSize IAB_MRECT = new AdSize(300, 250);
    public static final AdSize IAB_WIDE_SKYSCRAPER = new AdSize(160, 600);

    private final int width;
    private final int height;

    /**
     * Private here, though the SDK's AdSize(int, int) constructor is public, so only the five
     * constants above can be had.
     */
    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the largest of the given sizes that fits inside this one (the first of equal
     * areas), or null when none fits.
     */
    public AdSize findBestSize(AdSize... options) {
        AdSize best = null;
        for (AdSize option : options) {
            if (option.width <= width && option.height <= height
                    && (best == null || option.width * option.height > best.width * best.height)) {
                best = option;
            }
        }
        return best;
    }
}
