// Purpose: Fixed-point math helper functions used by the AI system.
//          Provides integer trigonometry, vector utilities, and geometric
//          algorithms.
public final class FixedMath {

    // Sine lookup table — sine values for 0-89 degrees, scaled by 256, stored as unsigned bytes
    public static final byte[] SINE_TABLE = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74,
        79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125,
        -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79,
        -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39,
        -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13,
        -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1};

    // Arc-cosine lookup table — maps index to angle in degrees
    public static final int[] ARC_COS_TABLE = new int[]{180, 167, 162, 158, 155, 152, 150, 147, 145, 143, 141, 139, 137, 135, 133, 131, 130, 128, 126, 125, 123, 122, 120, 119, 117, 116, 114, 113, 112, 110, 109, 108, 106, 105, 104, 102, 101, 100, 98, 97, 96, 95, 93, 92, 91, 89, 88, 87, 86, 84, 83, 82, 81, 79, 78, 77, 75, 74, 73, 71, 70, 69, 67, 66, 65, 63, 62, 60, 59, 57, 56, 54, 53, 51, 49, 48, 46, 44, 42, 40, 38, 36, 34, 32, 29, 27, 24, 21, 17, 12, 0};

    // Square-root lookup table — square roots of 0-255, scaled by 16, stored as unsigned bytes
    public static final byte[] SQRT_TABLE = new byte[]{0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89,
        90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
        123, 124, 125, 126, -128, -128, -127, -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112,
        -112, -111, -110, -109, -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98, -97, -96, -96, -95, -94, -93,
        -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, -84, -83, -83, -82, -81, -80, -80, -79, -78, -78, -77, -76, -75, -75, -74,
        -73, -73, -72, -71, -71, -70, -69, -69, -68, -67, -67, -66, -65, -64, -64, -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57,
        -56, -55, -55, -54, -53, -53, -52, -52, -51, -50, -50, -49, -48, -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, -42, -41, -41,
        -40, -39, -39, -38, -38, -37, -37, -36, -35, -35, -34, -34, -33, -32, -32, -31, -31, -30, -30, -29, -29, -28, -27, -27, -26, -26,
        -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18, -17, -16, -16, -15, -15, -14, -14, -13, -13, -12, -12,
        -11, -11, -10, -10, -9, -9, -8, -8, -7, -7, -6, -6, -5, -5, -4, -4, -3, -3, -2, -2, -1};

    // Reusable scratch vectors to avoid allocations in hot paths
    private static final int[] scratchA = new int[2];
    /**
     * Shared by lineIntersect, so that method is not reentrant and must not run from two threads
     * at once.
     */
    private static final int[] scratchB = new int[2];
    private static final int[] scratchC = new int[2];

    // Clamp value to [-1024, 1024] fixed-point range
    public static final int clamp(int value) {
        if (value < -1024) {
            value = -1024;
        } else if (value > 1024) {
            value = 1024;
        }
        return value;
    }

    // Fixed-point sine using the lookup table
    public static final int sin(int degrees) {
        boolean negate = false;
        boolean flip = false;

        // A negative angle is mirrored and its sign flipped at the end, since sine is odd; for
        // example sin(-30) returns the negative of sin(30).
        if (degrees < 0) {
            degrees = -degrees;
            flip = true;
        }

        if (degrees >= 360) {
            degrees %= 360;
        }

        // Angles in 181..359 map to 360 - angle with the sign flipped, and 91..180 then fold onto
        // 0..89 by symmetry.
        if (degrees > 180) {
            degrees = 360 - degrees;
            negate = true;
        }

        if (degrees > 90 && degrees <= 180) {
            degrees = 180 - degrees;
        }

        // After folding the angle lies in 0..90. Table bytes past 127 are stored negative, so they
        // go through unsignedByte; sin(90) itself is 256 because the table stops at 89.
        int result = degrees < 90 ? unsignedByte(SINE_TABLE[degrees]) : 1 << 8;

        if (negate) {
            result *= -1;
        }
        if (flip) {
            result *= -1;
        }
        // Shifting the 0..256 table scale left by 2 gives the 1024 fixed-point scale used
        // everywhere else, so sin(90) returns 1024.
        return result << 2;
    }

    // Cosine via sine: cos(x) = sin(x + 90)
    public static final int cos(int degrees) {
        // Adding 90 can push the angle past 360, which sin reduces by modulo.
        return sin(degrees + 90);
    }

    // Inverse cosine — returns angle in degrees from a cosine value
    public static final int angleFromCos(int cosineVal) {
        // The clamped input -1024..1024 maps onto index 0..90. For example 1024 gives 90 - 0 = 90
        // (angle 0), 0 gives 90 - (1024*90 >> 11) = 45, and -1024 gives 0 (angle 180).
        int index = 90 - ((1024 - FixedMath.clamp(cosineVal)) * 90 >> 11);
        return ARC_COS_TABLE[index];
    }

    // Integer square root using lookup table and Newton-Rhapson iterations
    public static final int sqrt(int value) {
        boolean skipRefinement = false;
        boolean singleRefinement = false;
        if (value < 0) {
            // A negative input has no root and returns 65535 as a sentinel.
            return 65535;
        }

        // Fast path for small values
        if (value < 256) {
            // The table holds the root times 16, so shifting right by 4 gives the integer root;
            // for example 100 reads 160, and 160 >> 4 = 10.
            return unsignedByte(SQRT_TABLE[value]) >> 4;
        }

        int guess;

        // Two-step lookup to approximate the square root
        if (value < 65536) {
            // Medium range: use direct table lookups of increasing precision
            if (value < 4096) {
                if (value < 1024) {
                    // Each band picks a shift so the table index stays in 0..255 and rescales the
                    // root to match. For example 1000 >> 2 = 250 reads about 253, 253 >> 3 = 31,
                    // plus 1 gives 32, and the final check trims that to 31.
                    guess = (unsignedByte(SQRT_TABLE[value >> 2]) >> 3) + 1;
                } else {
                    guess = (unsignedByte(SQRT_TABLE[value >> 4]) >> 2) + 1;
                }
            } else if (value < 16384) {
                guess = (unsignedByte(SQRT_TABLE[value >> 6]) >> 1) + 1;
            } else {
                guess = unsignedByte(SQRT_TABLE[value >> 8]) + 1;
            }
            // Inputs below 65536 use the table guess as it stands; only the final overshoot check
            // adjusts it.
            skipRefinement = true;
        } else if (value < 16777216) {
            // Larger range: shift down progressively
            if (value < 1048576) {
                if (value < 262144) {
                    // Above 65536 the table guess is coarse, so it is scaled up here and refined
                    // by Newton steps below.
                    guess = unsignedByte(SQRT_TABLE[value >> 10]) << 1;
                } else {
                    guess = unsignedByte(SQRT_TABLE[value >> 12]) << 2;
                }
            } else if (value < 4194304) {
                guess = unsignedByte(SQRT_TABLE[value >> 14]) << 3;
            } else {
                guess = unsignedByte(SQRT_TABLE[value >> 16]) << 4;
            }
            singleRefinement = true;
        } else {
            if (value < 268435456) {
                if (value < 67108864) {
                    guess = unsignedByte(SQRT_TABLE[value >> 18]) << 5;
                } else {
                    guess = unsignedByte(SQRT_TABLE[value >> 20]) << 6;
                }
            } else if (value < 1073741824) {
                guess = unsignedByte(SQRT_TABLE[value >> 22]) << 7;
            } else {
                guess = unsignedByte(SQRT_TABLE[value >> 24]) << 8;
            }
        }

        // Refine the initial guess using one or two Newton-Rhapson iterations
        if (!skipRefinement) {
            // One Newton step averages guess and value/guess, with +1 rounding up. The shift binds
            // after the additions, so this is (guess + 1 + value/guess) / 2.
            guess = guess + 1 + value / guess >> 1;
            if (!singleRefinement) {
                guess = guess + 1 + value / guess >> 1;
            }
        }

        // Ensure the result does not overshoot
        if (guess * guess > value) {
            --guess;
        }
        return guess;
    }

    // Solve quadratic equation roots: ax^2 + bx + c = 0, result written to r[0], r[1]
    public static final boolean solveRoots(int[] r, int a, int b, int c) {
        boolean found = false;
        if (a == 0) {
            // Inputs are pre-shifted by 5 to keep products within int range; the linear case bx +
            // c = 0 gives one root, written to both slots.
            if ((b >>= 5) == 0) {
                return false;
            }
            r[1] = -(c <<= 5) / b;
            r[0] = r[1];
            return true;
        }
        // Both terms use operands shifted right by 5, so the discriminant is b^2 - 4ac scaled down
        // by 1024 and stays inside int for larger inputs.
        int discriminant = ((b >> 5) * (b >> 5)) - (((a >> 5) * (c >> 5)) << 2);
        if (discriminant >= 0) {
            found = true;
            // Shifting the root left by 5 restores the scale of b before the roots are formed.
            discriminant = sqrt(discriminant) << 5;
            // The << 10 binds after the addition, so (-b ± root) is scaled by 1024 before the
            // division by 2a, which puts the roots in fixed point.
            r[0] = ((-b) + discriminant << 10) / (a << 1);
            r[1] = ((-b) - discriminant << 10) / (a << 1);
        }
        return found;
    }

    // Set vector to origin (0, 0)
    public static final void zero(int[] v) {
        v[1] = 0;
        v[0] = 0;
    }

    // Set vector to (x, y)
    public static final void set(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    // Copy vector: r = a
    public static final void copy(int[] r, int[] a) {
        r[0] = a[0];
        r[1] = a[1];
    }

    // Add vectors: r = a + b
    public static final void add(int[] r, int[] a, int[] b) {
        r[0] = a[0] + b[0];
        r[1] = a[1] + b[1];
    }

    // Subtract vectors: r = a - b
    public static final void subtract(int[] r, int[] a, int[] b) {
        r[0] = a[0] - b[0];
        r[1] = a[1] - b[1];
    }

    // Scale vector by factor (fixed-point): r = a * s / 1024
    public static final void scale(int[] r, int[] a, int s) {
        // Fixed-point multiply: the product is shifted right by 10 to remove the extra 1024 factor
        // that s carries.
        r[0] = (a[0] * s) >> 10;
        r[1] = (a[1] * s) >> 10;
    }

    // Divide vector by integer: r = a * 1024 / divisor
    public static final void divide(int[] r, int[] a, int divisor) {
        // Fixed-point divide; a divisor of 0 throws ArithmeticException.
        r[0] = (a[0] << 10) / divisor;
        r[1] = (a[1] << 10) / divisor;
    }

    // Rotate vector by angle (degrees): r = a rotated by angleDeg
    public static final void rotate(int[] r, int[] a, int angleDeg) {
        if (angleDeg != 0) {
            int s = FixedMath.sin(angleDeg);
            int c = FixedMath.cos(angleDeg);
            int x = a[0];
            // x is read first so the result stays correct when r and a are the same array.
            r[0] = ((x * c) >> 10) - ((a[1] * s) >> 10);
            r[1] = ((x * s) >> 10) + ((a[1] * c) >> 10);
        } else {
            r[0] = a[0];
            r[1] = a[1];
        }
    }

    // Normalize vector to unit length: r = a / length(a)
    public static final void normalize(int[] r, int[] a) {
        int len = FixedMath.length(a);
        if (len != 0) {
            // For a zero vector, divide would divide by zero, so the else branch writes (0, 0)
            // instead.
            FixedMath.divide(r, a, len);
        } else {
            r[1] = 0;
            r[0] = 0;
        }
    }

    // Transform vector by a 2x2 matrix: result = matrix * vector
    public static final void transform(int[] r, int[] m, int[] v) {
        int x = v[0];
        r[0] = ((m[0] * x) >> 10) + ((m[1] * v[1]) >> 10);
        r[1] = ((m[2] * x) >> 10) + ((m[3] * v[1]) >> 10);
    }

    // Compute length of vector: sqrt(x^2 + y^2)
    public static final int length(int[] v) {
        // Each component is shifted down by 5 so the squares stay within int range; the result is
        // shifted back up, so the length is accurate only to about 32 units.
        int x = v[0] >> 5;
        int y = v[1] >> 5;
        return FixedMath.sqrt(x * x + y * y) << 5;
    }

    // Dot product of two vectors (fixed-point): (a.x*b.x + a.y*b.y) >> 10
    public static final int dot(int[] a, int[] b) {
        return ((a[0] * b[0]) >> 10) + ((a[1] * b[1]) >> 10);
    }

    // Signed angle between two vectors in degrees [-180, 180]
    public static final int angleBetween(int[] a, int[] b) {
        boolean shrinkA = false;
        boolean shrinkB = false;
        int ax = a[0];
        int ay = a[1];
        int bx = b[0];
        int by = b[1];
        // Large vectors are shrunk in place by 1024 to keep the squares in length() within range,
        // and restored below from the values saved here.
        if (Math.abs(a[0]) > 512000 || Math.abs(a[1]) > 512000) {
            a[0] >>= 10;
            a[1] >>= 10;
            shrinkA = true;
        }
        if (Math.abs(b[0]) > 512000 || Math.abs(b[1]) > 512000) {
            b[0] >>= 10;
            b[1] >>= 10;
            shrinkB = true;
        }
        int angleA = FixedMath.angleOf(a);
        int angleB = FixedMath.angleOf(b);
        int delta = angleB - angleA;
        // The difference is wrapped so it never leaves the range -179..179.
        if (delta <= -180) {
            delta += 360;
        } else if (delta >= 180) {
            delta -= 360;
        }
        if (shrinkA) {
            a[0] = ax;
            a[1] = ay;
        }
        if (shrinkB) {
            b[0] = bx;
            b[1] = by;
        }
        return delta;
    }

    // Get the angle of a vector in degrees [0, 360)
    public static final int angleOf(int[] v) {
        int[] normalised = new int[2];
        FixedMath.normalize(normalised, v);
        // acos of the normalised x gives 0..180; a negative y mirrors the angle into the lower
        // half.
        int angle = FixedMath.angleFromCos(normalised[0]);
        if (v[1] < 0 && angle != 0) {
            angle = 360 - angle;
        }
        return angle;
    }

    // Line intersection of ab and cd — returns false if the lines are parallel.
    // Writes the fixed-point intersection parameters along ab and cd to o[0], o[1]
    public static final boolean lineIntersect(int[] o, int[] a, int[] b, int[] c, int[] d) {
        boolean intersects = false;
        scratchA[0] = b[0] - a[0];
        scratchA[1] = b[1] - a[1];
        scratchB[0] = d[0] - c[0];
        scratchB[1] = d[1] - c[1];

        int denom = ((scratchA[0] * scratchB[1]) >> 10) - ((scratchA[1] * scratchB[0]) >> 10);
        if (denom != 0) {
            scratchC[0] = c[0] - a[0];
            scratchC[1] = c[1] - a[1];
            // The reciprocal of denom is held in fixed point, so each parameter costs one multiply
            // rather than a division.
            int factor = (1 << 10) * (1 << 10) / denom;
            o[0] = ((((scratchC[0] * scratchB[1]) >> 10) - ((scratchC[1] * scratchB[0]) >> 10)) * factor) >> 10;
            o[1] = ((((scratchC[0] * scratchA[1]) >> 10) - ((scratchC[1] * scratchA[0]) >> 10)) * factor) >> 10;
            intersects = true;
        }
        return intersects;
    }

    // Set a 4-element array
    public static final void setVector4(int[] v, int x, int y, int z, int w) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
        v[3] = w;
    }

    // Cross product of three points — positive if c is left of a-b
    public static final int cross(int[] a, int[] b, int[] c) {
        return ((b[0] - a[0]) * (c[1] - a[1]) >> 10) - ((c[0] - a[0]) * (b[1] - a[1]) >> 10);
    }

    // Winding number test — counts how many times the polygon winds around a point
    public static final int windingNumber(int[] point, int[][] polygon, int numPoints) {
        int winding = 0;

        for (int i = 0; i < numPoints; i++) {
            // The last edge wraps back to vertex 0, closing the polygon.
            int next = i + 1 < numPoints ? i + 1 : 0;

            // An upward crossing with the point to the left adds one and a downward crossing with
            // the point to the right subtracts one; a nonzero total means the point is inside.
            if (polygon[i][1] <= point[1]) {
                if (polygon[next][1] > point[1] && FixedMath.cross(polygon[i], polygon[next], point) >= 0) {
                    ++winding;
                }
            } else if (polygon[next][1] <= point[1] && FixedMath.cross(polygon[i], polygon[next], point) <= 0) {
                --winding;
            }
        }
        return winding;
    }

    // Convert signed byte to unsigned int in range [0, 255]
    public static final int unsignedByte(byte b) {
        // Adding 256 moves a negative byte into 0..255; for example -128 becomes 128.
        return (b + 256) % 256;
    }
}
