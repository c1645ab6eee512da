/*
 * Reduces the dots in a pen stroke by Douglas–Peucker simplification, optionally preceded by a
 * radial-distance pass, treating x, y and force together as a 3-D point. Simplify picks the path
 * from highestQuality, which the constructor sets to true. Both passes mark kept indices in an
 * Integer array, where null means dropped. They then copy the kept dots, with their timestamps,
 * into a shell made by copyNNStroke. Inputs under two dots, and results of two or fewer dots, come
 * back as null.
 */
package kr.dravevel.neonote.util;

import java.util.ArrayList;

import kr.dravevel.neonote.model.NNStroke;

public class SimplifyUtility {

    public static SimplifyUtility simplify;
    static float NONE_WEIGHT[] = new float[]{
            1.0f};
    static float GAUSSIAN_5_WEIGHT[] = new float[]{0.5351392f, 0.19155316f, 0.035877228f};
    static float GAUSSIAN_11_WEIGHT[] = new float[]{0.19795297f, 0.1733138f, 0.11814154f, 0.064504854f,
            0.02902761f, 0.011035718f};
    /**
     * Only the center weight and one side are stored. Index 0 is the center and each later entry
     * applies on both sides, which is why the constructor doubles them when summing.
     */
    static float SAVITZKY_GOLAY_5_WEIGHT[] = new float[]{17.0f, 12.0f, -3.0f};
    static float SAVITZKY_GOLAY_11_WEIGHT[] = new float[]{89.0f, 84.f, 69.0f, 44.0f, 9.0f, -36.0f};
    private boolean highestQuality;
    private float tolerance;
    Filter kernel;
    int length;
    float[] weight;

    /**
     * Worked example: {17, 12, -3} sums to 17 + 2*12 + 2*(-3) = 35 and becomes about {0.486,
     * 0.343, -0.086}. The static array is changed in place, so a second construction finds a sum
     * of 1 and leaves it essentially unchanged.
     */
    public SimplifyUtility() {
        highestQuality = true;    //최상의 품질로
        tolerance = 0.30f;    // tolerance가 높을 수록 더 많은 points가 합쳐짐
        kernel = Filter.KERNEL_GAUSSIAN_5;
        length = 3;
        weight = SAVITZKY_GOLAY_5_WEIGHT;

        // normalize the symmetric kernel so that its weights sum to 1
        float sum = weight[0];
        for (int i = 1; i < length; i++) {
            sum += 2 * weight[i];
        }
        float inv = 1.0f / sum;
        for (int i = 0; i < length; i++) {
            weight[i] *= inv;
        }
    }


    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static SimplifyUtility getInstance() {

        if (simplify == null) {
            simplify = new SimplifyUtility();
        }

        return simplify;
    }

    /**
     * Squared distances are compared against the squared tolerance so no square roots are needed;
     * 0.30 gives 0.09. When the radial pass returns null, SimplifyDouglasPeucker returns null for
     * it.
     */
    public NNStroke Simplify(NNStroke Stroke) {
        if (Stroke == null || Stroke.dot_count < 2)
            return null;

        float sqTolerance = tolerance * tolerance;
        if (highestQuality)
            return SimplifyDouglasPeucker(Stroke, sqTolerance);
        else
            return SimplifyDouglasPeucker(SimplifyRadialDistance(Stroke, sqTolerance), sqTolerance);
    }

    /**
     * Iterative Douglas–Peucker. Each pass finds the dot farthest from the segment first–last. If
     * that dot lies beyond the tolerance, it is kept and both halves are queued on the stack as
     * index pairs.
     */
    private NNStroke SimplifyDouglasPeucker(NNStroke Stroke, float sqTolerance) {
        if (Stroke == null) return null;

        int len = Stroke.dot_count;
        Integer[] markers = new Integer[len];

        Integer first = 0;
        Integer last = len - 1;

        float maxSqDist;
        float sqDist;
        int index = 0;

        ArrayList<Integer> stack = new ArrayList<Integer>();
        NNStroke newPoints = copyNNStroke(Stroke);

        // Both endpoints are always kept, so any simplified stroke starts and ends where the input
        // did.
        markers[first] = markers[last] = 1;

        while (last != null) {
            maxSqDist = 0;

            for (int i = first + 1; i < last; i++) {
                sqDist = GetSquareSegmentDistance(Stroke, i, first, last);

                if (sqDist > maxSqDist) {
                    index = i;
                    maxSqDist = sqDist;
                }
            }

            // Example: dots (0,0), (1,0.5), (2,0) with equal force. The middle dot projects to
            // (1,0) at squared distance 0.25, which exceeds 0.09, so it is kept and both halves
            // are processed.
            if (maxSqDist > sqTolerance) {
                markers[index] = 1;

                // Pairs are pushed as first,last, so popping yields last then first; the right
                // half [index,last] is processed next.
                stack.add(first);
                stack.add(index);
                stack.add(index);
                stack.add(last);
            }

            // When the stack is empty, both bounds become null and the loop ends.
            if (stack.size() > 0) {
                last = stack.get(stack.size() - 1);
                stack.remove(stack.size() - 1);
            } else {
                last = null;
            }


            if (stack.size() > 0) {
                first = stack.get(stack.size() - 1);
                stack.remove(stack.size() - 1);
            } else {
                first = null;
            }
        }

        int resLen = 0;
        for (int i = 0; i < len; i++) {
            if (markers[i] != null) {
                resLen++;
            }
        }
        int k = 0;
        // A 2-dot input always ends here with null, as does any stroke that keeps only its
        // endpoints.
        if (resLen > 2) {
            newPoints.dot_count = resLen;
            newPoints.mX = new float[newPoints.dot_count];
            newPoints.mY = new float[newPoints.dot_count];
            newPoints.mForce = new short[newPoints.dot_count];
            newPoints.mTS = new long[newPoints.dot_count];

            for (int i = 0; i < len; i++) {
                if (markers[i] != null) {

                    newPoints.mX[k] = Stroke.mX[i];
                    newPoints.mY[k] = Stroke.mY[i];
                    newPoints.mForce[k] = Stroke.mForce[i];
                    newPoints.mTS[k] = Stroke.mTS[i];

                    k++;
                }
            }
        } else {
            return null;
        }

        return newPoints;
    }


    /**
     * Squared distance from the test dot to the segment in (x, y, force) space. t is the
     * projection parameter: above 1 measures to the last dot, at or below 0 to the first dot.
     */
    private float GetSquareSegmentDistance(NNStroke Stroke, int testPoint, int firstPoint, int lastPoint) {
        float x = Stroke.mX[firstPoint];
        float y = Stroke.mY[firstPoint];
        short z = Stroke.mForce[firstPoint];

        float dx = Stroke.mX[lastPoint] - x;
        float dy = Stroke.mY[lastPoint] - y;
        int dz = Stroke.mForce[lastPoint] - z;

        // When first and last share x and y, no projection is made and the distance is measured to
        // the first dot, even if their forces differ.
        if (dx != 0 || dy != 0) {
            float t = ((Stroke.mX[testPoint] - x) * dx + (Stroke.mY[testPoint] - y) * dy +
                    (Stroke.mForce[testPoint] - z) * dz) / (dx * dx + dy * dy + dz * dz);

            if (t > 1) {
                x = Stroke.mX[lastPoint];
                y = Stroke.mY[lastPoint];
                z = Stroke.mForce[lastPoint];
            } else if (t > 0) {
                x += dx * t;
                y += dy * t;
                // The projected force is truncated toward zero into a short, so a fractional part
                // is lost.
                z = (short) (int) (z + dz * t);
            }
        }

        dx = Stroke.mX[testPoint] - x;
        dy = Stroke.mY[testPoint] - y;
        dz = Stroke.mForce[testPoint] - z;

        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Keeps a dot only when it lies farther than the tolerance from the last kept dot. Example: x
     * = 0, 0.2, 0.4 with equal y and force. 0.2 gives 0.04, not above 0.09, so it is skipped; 0.4
     * gives 0.16, so it is kept.
     */
    private NNStroke SimplifyRadialDistance(NNStroke Stroke, float sqTolerance) {

        Integer prevPoint = 0;
        NNStroke newPoints = copyNNStroke(Stroke);
        Integer[] markers = new Integer[Stroke.dot_count];
        // Pre-marking both ends keeps the final dot even when it is closer than the tolerance to
        // the last kept dot.
        markers[Stroke.dot_count - 1] = markers[0] = 1;
        int k = 0;


        for (int i = 1; i < Stroke.dot_count; i++) {
            Integer point = i;

            if (GetSquareDistance(Stroke, point, prevPoint) > sqTolerance) {
                markers[point] = 1;
                prevPoint = point;
            }
        }

        int len = Stroke.dot_count;
        int resLen = 0;
        for (int i = 0; i < len; i++) {
            if (markers[i] != null) {
                resLen++;
            }
        }

        if (resLen > 2) {
            newPoints.dot_count = resLen;
            newPoints.mX = new float[newPoints.dot_count];
            newPoints.mY = new float[newPoints.dot_count];
            newPoints.mForce = new short[newPoints.dot_count];
            newPoints.mTS = new long[newPoints.dot_count];
            for (int i = 0; i < Stroke.dot_count; i++) {
                if (markers[i] != null) {
                    newPoints.mX[k] = Stroke.mX[i];
                    newPoints.mY[k] = Stroke.mY[i];
                    newPoints.mForce[k] = Stroke.mForce[i];
                    newPoints.mTS[k] = Stroke.mTS[i];
                    k++;
                }
            }
        } else {
            return null;
        }

        return newPoints;
    }

    private float GetSquareDistance(NNStroke Stroke, int idx1, int idx2) {
        float dx = Stroke.mX[idx1] - Stroke.mX[idx2];
        float dy = Stroke.mY[idx1] - Stroke.mY[idx2];
        float dz = Stroke.mForce[idx1] - Stroke.mForce[idx2];
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Copies only the stroke's metadata. The four dot arrays are nulled on the copy, so callers
     * must allocate arrays sized for the kept dots before filling them.
     */
    private NNStroke copyNNStroke(NNStroke para) {
        NNStroke target = new NNStroke(para._id, para.mThickness, para.mColor, para.mX, para.mY, para.mForce, para.mTS, 0, 0, para.type);
        target.mX = null;
        target.mY = null;
        target.mForce = null;
        target.mTS = null;

        return target;
    }

    enum Filter {
        KERNEL_NONE, KERNEL_GAUSSIAN_5, KERNEL_GAUSSIAN_11, KERNEL_SAVITZKY_GOLAY_5,
        KERNEL_SAVITZKY_GOLAY_11, KERNEL_SIZE
    }
}
