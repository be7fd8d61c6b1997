/*
 * Caches up to 150 images loaded through IconBank by slot index, counting each one's width times
 * height against a budget of 500000 and evicting the least recently used image to make room before
 * loading. Width and height are read lazily, with -1 marking a slot whose size is not yet known.
 * init must run before any lookup, and MainMidlet's constructor calls it. A failed load returns a
 * shared 1x1 placeholder and frees about 10% of the budget in use.
 */
import javax.microedition.lcdui.Image;

final class ImageCache {
    /**
     * Measured in pixels (width times height), the same unit as usedBytes.
     */
    private static int budget = 500000;
    private static Image[] images;
    private static int[] lastUsed;
    private static short[] widths;
    private static short[] heights;
    private static int[] scratch = new int[4];
    private static Image placeholder;
    private static int missCount = 0;
    private static int usedBytes = 0;
    private static int useCounter = 0;

    static int getWidth(int idx) {
        // A width of -1, set by init, means the size has not been read yet.
        if (widths[idx] < 0) {
            loadMetrics(idx);
        }
        return widths[idx];
    }

    static int getHeight(int idx) {
        if (widths[idx] < 0) {
            loadMetrics(idx);
        }
        return heights[idx];
    }

    private static void loadMetrics(int idx) {
        IconBank.readMetrics(idx, scratch);
        widths[idx] = (short) scratch[0];
        heights[idx] = (short) scratch[1];
    }

    static Image getImage(int idx) {
        Image cached = images[idx];
        if (cached != null) {
            // useCounter acts as a recency stamp: a higher value means more recently used, and
            // evictOne removes the lowest.
            lastUsed[idx] = useCounter++;
            return cached;
        }
        loadMetrics(idx);
        int needed = widths[idx] * heights[idx];
        // With 480000 used and 40000 needed, the target is 460000, so images are evicted until
        // usage is at or below that.
        int target = budget - needed;
        while (usedBytes > target && usedBytes > 0) {
            evictOne();
        }
        cached = IconBank.loadImage(idx, null);
        images[idx] = cached;
        if (cached == null) {
            // Loading failed: free some memory and hand out the blank image
            target = 90 * usedBytes / 100;
            while (usedBytes > target && usedBytes > 0) {
                evictOne();
            }
            lastUsed[idx] = useCounter++;
            ++missCount;
            return placeholder;
        }
        // Only successful loads add to usedBytes, which keeps it in step with what evictOne
        // subtracts.
        usedBytes += needed;
        lastUsed[idx] = useCounter++;
        return cached;
    }

    // Drops the least recently used image
    private static void evictOne() {
        int oldest = Integer.MAX_VALUE;
        int victim = -1;
        for (int i = 0; i < 150; i++) {
            if (images[i] != null && lastUsed[i] < oldest) {
                oldest = lastUsed[i];
                victim = i;
            }
        }
        // No image is cached, so there is nothing to free.
        if (victim < 0) return;
        usedBytes -= widths[victim] * heights[victim];
        images[victim] = null;
        System.gc();
    }

    static void init() {
        placeholder = Image.createImage(1, 1);
        images = new Image[150];
        lastUsed = new int[150];
        widths = new short[150];
        heights = new short[150];
        for (int i = 0; i < 150; i++) {
            images[i] = null;
            lastUsed[i] = 0;
            widths[i] = -1;
            heights[i] = -1;
        }
    }
}
