package unnamed;

/**
 * Holds the memory and disk caches and provides math helpers.
 */
public class MathUtil {
    public DiskCache diskCache;
    public AbstractCache memoryCache;

    public MathUtil(FileBrowser owner) {
        // Converts kilobytes to bytes, for example 64 << 10 = 65536.
        memoryCache = new EntryCache(this, SettingsManager.cacheSizeKb << 10);
        diskCache = null;

        if (SettingsManager.hasAnyFileApi) {
            try {
                diskCache = new DiskCache(owner);

                if (SettingsManager.cacheOnFile && SettingsManager.cacheDir.length() > 0) {
                    diskCache.load();
                } else {
                    diskCache.disabled = true;
                }
            } catch (Exception e) {
                Logger.logException(e, false, "Error while initializing cache");
                diskCache = null;
            }
        }
    }

    /**
     * Adds an entry to the memory cache
     */
    public final void put(CacheEntry item) {
        memoryCache.put(item);
    }

    public MathUtil() {
    }

    /**
     * Compute arctangent in radians for X
     * range -Infinity to Infinity
     * result range -PI/2 to PI/2 radians
     *
     * @param x
     * @return arctangent in radians
     */
    public static double atan(double x) {
        boolean neg = false;
        boolean inv = false;
        int reps = 0;

        if (x < 0) {
            x = -x;
            neg = true;
        }

        // Use identity for tangents greater that one
        if (x > 1) {
            // atan(x) = pi/2 - atan(1/x); the subtraction is undone at the end.
            x = 1.0 / x;
            inv = true;
        }

        // Use sum identity for tangents of sums to reduce x to less than PI / 12 = 15 degrees
        while (x > 0.2617993877991494) {
            // tan(a - pi/6) = (x*sqrt(3) - 1) / (x + sqrt(3)). Each pass removes 30 degrees. For x
            // = 0.5, one pass gives about -0.06, and -0.06 + pi/6 ≈ 0.4636 = atan(0.5).
            x = (x * 1.7320508075688772 - 1.0) * (1.0 / (x + 1.7320508075688772));
            reps++;
        }

        double result;
        {
            double x2, c;

            // Rational approximation for small x; at x = 0, c is 1.0, so the result is close to x.
            c = 0.55913709;
            x2 = x * x;
            c = c / (x2 + 1.4087812);
            c = (c + 0.60310579) - x2 * 0.05160454;
            result = c * x;
        }

        // Represent x as the sum of one 30 degree pi/6 lump removed by the sum identity
        while (reps > 0) {
            result += 0.5235987755982988;
            reps--;
        }

        if (inv) {
            result = 1.5707963267948966 - result;
        }

        if (neg) {
            result = -result;
        }

        return result;
    }

    /**
     * Returns a series approximation of the natural logarithm of x.
     * Only valid if x is positive.
     *
     * @param x
     * @return log(x)
     */
    private static double lnPositiveSeries(double x) {
        if (!(x > 0.0)) {
            return Double.NaN;
        }

        double result = 0.0;
        int iterations;

        // Doubles x until it passes 1; the step back below leaves x in (0.5, 1]. For x = 0.1 this
        // ends at 0.8 with iterations = 3, and ln(0.1) = ln(0.8) - 3 ln 2 ≈ -2.302.
        for (iterations = 0; x > 0.0 && x <= 1.0; iterations++) {
            x *= 2.0;
        }
        iterations--;
        x /= 2.0;// This ensures a small value

        // ln(x) = 2 * atanh(y) with y = (x-1)/(x+1). x becomes y², so expX steps through odd
        // powers of y, giving 25 terms.
        x = (x - 1) / (x + 1);

        double expX = x;
        double baseX = x;
        x *= baseX;

        for (long i = 1; i < 50; i += 2) {
            result += expX / i;

            // x^i
            expX *= x;
        }
        result *= 2;

        // Represent x as 2^n * p
        for (int i = 0; i < iterations; i++) {
            result += -0.6931471805599453;
        }

        return result;
    }

    /**
     * Returns a slow natural logarithm.
     * Uses a series to compute the value of log(x)
     *
     * @param x
     * @return log(x)
     */
    public static double ln(double x) {
        // Zero, negative and NaN inputs all give NaN.
        if (!(x > 0.0)) {
            return Double.NaN;
        }

        // Don't compute anything for 1.0
        if (x == 1.0) {
            return 0.0;
        }

        // Return log(x) = -log(1 / x)
        if (x > 1.0) {
            return -lnPositiveSeries(1.0 / x);
        }

        // Compute the normal value 
        return lnPositiveSeries(x);
    }

    /**
     * Converts degrees to radians
     *
     * @param x
     * @return radians x
     */
    public static double toRadians(double x) {
        return (x * 3.141592653589793) / 180.0;
    }
}
