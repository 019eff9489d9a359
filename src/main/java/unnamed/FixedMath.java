/*
 * Implements 16.16 fixed-point arithmetic on plain ints: the upper 16 bits hold the whole part and
 * the lower 16 the fraction, so 1.0 is 65536. The constants are built at class load from the
 * conversion helpers, which read no fields, so the order of the declarations does not matter.
 * Multiply and divide widen to long so intermediate products keep their high bits, and both square
 * roots use the digit-by-digit method.
 */
package unnamed;

public class FixedMath {
    public static final int ONE = FixedMath.intToFixed(1);
    public static final int TWO = FixedMath.intToFixed(2);
    public static final int THREE = FixedMath.intToFixed(3);
    public static final int FIVE = FixedMath.intToFixed(5);
    public static final int TEN = FixedMath.intToFixed(10);
    public static final int BYTE_MAX = FixedMath.intToFixed(255);

    public static final int DEG_45 = FixedMath.intToFixed(45);
    public static final int DEG_50 = FixedMath.intToFixed(50);
    public static final int DEG_90 = FixedMath.intToFixed(90);
    public static final int DEG_135 = FixedMath.intToFixed(135);
    public static final int DEG_180 = FixedMath.intToFixed(180);
    public static final int DEG_225 = FixedMath.intToFixed(225);
    public static final int DEG_270 = FixedMath.intToFixed(270);
    public static final int DEG_315 = FixedMath.intToFixed(315);
    public static final int DEG_360 = FixedMath.intToFixed(360);

    /**
     * Fractions are truncated toward zero, so THIRD is 21845 rather than an exact third.
     */
    public static final int HALF = FixedMath.fixedDivideInts(1, 2);
    public static final int THIRD = FixedMath.fixedDivideInts(1, 3);
    public static final int QUARTER = FixedMath.fixedDivideInts(1, 4);
    public static final int EIGHT_TENTHS = FixedMath.fixedDivideInts(8, 10);
    public static final int ONE_TWENTIETH = FixedMath.fixedDivideInts(1, 20);
    public static final int NINETEEN_TWENTIETHS = FixedMath.fixedDivideInts(19, 20);

    public static final int ONE_FIFTH = FixedMath.fixedDivideInts(1, 5);
    public static final int ONE_TENTH = FixedMath.fixedDivideInts(1, 10);
    public static final int ONE_PERCENT = FixedMath.fixedDivideInts(1, 100);
    public static final int ONE_THOUSANDTH = FixedMath.fixedDivideInts(1, 1000);
    public static final int TWO_THIRDS = FixedMath.fixedDivideInts(2, 3);
    public static final int THREE_QUARTERS = FixedMath.fixedDivideInts(3, 4);
    public static final int THREE_FIFTHS = FixedMath.fixedDivideInts(3, 5);
    public static final int THREE_HALVES = FixedMath.fixedDivideInts(3, 2);
    public static final int FIVE_QUARTERS = FixedMath.fixedDivideInts(5, 4);
    public static final int NINE_TENTHS = FixedMath.fixedDivideInts(9, 10);
    // Enemy speed squared: Enemy steps fixedSqrt(baseSpeed >> 1), 20 px/s on each axis.
    public static final int baseSpeed = FixedMath.intToFixed(800);
    public static final int EPSILON = FixedMath.fixedDivideInts(1, 2);
    public static final int TITLE_Y = FixedMath.fixedDivideInts(4, 5);

    /**
     * Indexed by whole degree, 0 to 359; angleIndex expects the first 180 entries of cosTable to
     * fall as the index grows.
     */
    public static int[] sinTable = new int[360];
    public static int[] cosTable = new int[360];

    public static int fixedToInt(int n) {
        return n >> 16;
    }

    public static int intToFixed(int n) {
        return n << 16;
    }

    /**
     * The shift is done in int, so a must stay within ±32767; (1, 4) gives 65536 / 4 = 16384, a
     * quarter.
     */
    public static int fixedDivideInts(int a, int b) {
        return (a << 16) / b;
    }

    public static int fixedRatio(int n1, int n2, int n3) {
        return FixedMath.fixedMultiply(FixedMath.fixedDivideInts(n1, n2), n3);
    }

    /**
     * Here n3 is a whole number: (1, 2, 10) is 32768 times 655360 shifted down 16, giving 327680,
     * which is 5.0.
     */
    public static int fixedRatioScaled(int n1, int n2, int n3) {
        int scale = FixedMath.intToFixed(n3);
        return FixedMath.fixedMultiply(FixedMath.fixedDivideInts(n1, n2), scale);
    }

    /**
     * Long operands keep the full product before the shift drops the extra 16 fraction bits: HALF
     * times THREE is 32768 * 196608 >> 16 = 98304, or 1.5.
     */
    public static int fixedMultiply(long a, long b) {
        return (int) (a * b >> 16);
    }

    public static int fixedDivide(int n1, int n2) {
        return (int) (((long) n1 << 16) / n2);
    }

    // binary search over the first half of the cosine table
    public static int angleIndex(int n) {
        int low = 0;
        int mid = 0;
        int high = 179;
        // A smaller n lies further along the falling table, so the search moves to higher indices.
        // An exact match returns at once; otherwise the last probed index is returned, which is a
        // neighbour of where n would fit.
        while (low <= high) {
            mid = low + high >> 1;
            if (n < cosTable[mid]) {
                low = mid + 1;
                continue;
            }
            if (n <= cosTable[mid]) {
                return mid;
            }
            high = mid - 1;
        }
        return mid;
    }

    /**
     * Only the whole part is rooted and the fraction is dropped: 800.0 gives 28.0, since 28
     * squared is 784. The starting bit, 2^56, lies above any int value, so the first rounds only
     * shift it down.
     */
    public static int fixedSqrt(int n) {
        long root = 0;
        int remainder = n >> 16;
        long bit = 72057594037927936L;
        while (bit != 0) {
            long candidate = root + bit;
            root >>= 1;
            if (candidate <= remainder) {
                remainder = (int) (remainder - candidate);
                root += bit;
            }
            bit >>= 2;
        }
        return (int) (root << 16);
    }

    /**
     * Starts from 2^28, the highest power of four in an int, and yields the floor of the root: 30
     * gives 5.
     */
    public static int intSqrt(int n) {
        long root = 0;
        int remainder = n;
        long bit = 268435456;
        while (bit != 0) {
            long candidate = root + bit;
            root >>= 1;
            if (candidate <= remainder) {
                remainder = (int) (remainder - candidate);
                root += bit;
            }
            bit >>= 2;
        }
        return (int) Math.abs(root);
    }

    public static int fixedSquare(int n) {
        return FixedMath.fixedMultiply(n, n);
    }

    public static int intSquare(int n) {
        return n * n;
    }

    public static int randomAngle() {
        return GameView.nextRandom() >> 15;
    }

    public static int randomFraction() {
        return Math.abs(FixedMath.randomAngle()) >> 15;
    }

    /**
     * The arithmetic shift sign-extends, so this matches n >> 16, the whole part rounded down;
     * lowWord gives the fraction bits, 0 to 65535.
     */
    public static int highWord(int n) {
        return (n & 0xFFFF0000) >> 16;
    }

    public static int lowWord(int n) {
        return n & 0xFFFF;
    }
}
