/*
 * Holds app-wide pen defaults, two debug paints, and lookup tables that map a raw pen pressure
 * from 0 to 255 to a drawing factor. getInstance builds the single instance, and its constructor
 * fills the tables. The static getters read through the mPressureFactor and mPressureFactorStrong
 * references, which initPressureRecalculatorFactors, setPressureFactor and modifyFactor repoint at
 * different tables. modifyFactor samples a cubic Bezier through ComputeBezier and
 * PointOnCubicBezier, then resamples it into a 256-entry table. Both references are null until
 * initPressureRecalculatorFactors has run, so getInstance or that method must be called before the
 * getters.
 */
package kr.dravevel.neonote.renderer.global;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import kr.dravevel.neonote.renderer.structure.NColor;
import kr.dravevel.sdk.util.NLog;

public class GlobalValue {

    public static final int MAX_STROKE_POINTS = 1024;
    private static GlobalValue instance = null;

    /**
     * Selects which curve initPressureRecalculatorFactors writes into the strong F110 table. It is
     * read only while the tables are built, so a change takes effect on the next call to that
     * method.
     */
    public static int lineProfile = 5;

    /**
     * Each table has 256 entries, one per pressure value from 0 to 255; the two unsized references
     * below point at one of them and start as null.
     */
    private static float[] mPressureFactor_F100e = new float[256];
    private static float[] mPressureFactorStrong_F100e = new float[256];
    private static float[] mPressureFactor_F110 = new float[256]; // normal
    private static float[] mPressureFactorStrong_F110 = new float[256]; //dense
    private static float[] mPressureFactor;
    private static float[] mPressureFactorStrong;
    private static float[] mModifyPressureFactor = new float[256];

    /**
     * Shared sample buffer for modifyFactor; its length fixes the 2000 samples taken along the
     * curve, and modifyFactor's class lock keeps two callers from filling it at once.
     */
    private static PointF[] pCurve = new PointF[2000];

    public int gPenType = 0;
    public int gPenThickness = 1;
    public int gColor = NColor.BLACK.getPaintColor();
    public int gPenAlpha = 255;

    public Paint mDebugLinePaint = new Paint();
    public Paint mDebugCirclePaint = new Paint();

    private GlobalValue() {
        // Overrides the field initializer, so a new instance starts with pen type 1, not 0.
        gPenType = 1;
        gPenThickness = 1;
        gColor = NColor.BLACK.getPaintColor();

        initDrawingFactors();
        initPressureRecalculatorFactors();
    }

    /**
     * Points the normal lookup at the identity F110 table, while the strong lookup keeps the
     * strong F110 table.
     */
    public void setPressureFactor() {
        mPressureFactor = mPressureFactor_F110;
        mPressureFactorStrong = mPressureFactorStrong_F110;
    }

    /**
     * pressure must be 0 to 255, otherwise the array access throws ArrayIndexOutOfBoundsException.
     */
    public static float getPressureFactor(int pressure) {
        return mPressureFactor[pressure];
    }

    public static float getPressureFactorStrong(int pressure) {
        return mPressureFactorStrong[pressure];
    }

    public static void initPressureRecalculatorFactors() {
        for (int i = 0; i < 256; i++) {

            int k = i;

            // F100e
            float content = 1.0f;
            // Step table, for example k=150 falls in the below-165 band, giving 0.5 and a stored
            // factor of (int)(0.5*255)=127.
            if (k < 60) {
                content = 0.1f;
            } else if (k < 100) {
                content = 0.2f;
            } else if (k < 120) {
                content = 0.3f;
            } else if (k < 140) {
                content = 0.4f;
            } else if (k < 165) {
                content = 0.5f;
            } else if (k < 180) {
                content = 0.7f;
            } else if (k < 190) {
                content = 0.8f;
            } else {
                content = 0.95f;
            }
            // Square-root curve, for example i=100 gives 160 and i=255 gives about 255.5.
            mPressureFactorStrong_F100e[i] = (float) Math.sqrt(i) * 16;
            mPressureFactor_F100e[i] = (int) (content * 255);

            // Base strong curve, which the lineProfile branches below replace for profiles 1 to 6;
            // with integer division, k=90 gives 180/3=60.
            if (k < 50) {
                mPressureFactorStrong_F110[i] = 30;
            } else {
                mPressureFactorStrong_F110[i] = (2 * k) / 3;
            }

            if (lineProfile == 1) {
                if (k * 2 > 255) mPressureFactorStrong_F110[i] = 255;
                else mPressureFactorStrong_F110[i] = (k * 2);

            } else if (lineProfile == 2) {
                if (k < 50) {
                    mPressureFactorStrong_F110[i] = 50;
                } else {
                    mPressureFactorStrong_F110[i] = k;
                }

            } else if (lineProfile == 3) {
                if (k < 50) {
                    mPressureFactorStrong_F110[i] = 25;
                } else {
                    mPressureFactorStrong_F110[i] = (k / 2);
                }

            } else if (lineProfile == 4) {
                if (k < 50) {
                    mPressureFactorStrong_F110[i] = 100;
                } else {
                    mPressureFactorStrong_F110[i] = (k * 2);
                }

            } else if (lineProfile == 5) {
                // Default profile, for example k=0 gives 30, k=100 gives 80 and k=255 gives
                // 127+30=157.
                mPressureFactorStrong_F110[i] = (k / 2) + 30;
            } else if (lineProfile == 6) {
                mPressureFactorStrong_F110[i] = ((2 * k) / 3) + 30;
            }

            // Normal F110 is the identity, so a pressure of 200 yields 200.
            mPressureFactor_F110[i] = k;        //	  normal
        }
        // Both references end on the strong F110 table, so the normal and strong getters return
        // the same values until setPressureFactor or modifyFactor runs.
        mPressureFactor = mPressureFactorStrong_F110;
        mPressureFactorStrong = mPressureFactorStrong_F110;
    }

    private void initDrawingFactors() {
        mDebugLinePaint.setStrokeWidth(0.1f);
        mDebugLinePaint.setColor(Color.BLACK);
        mDebugLinePaint.setAlpha(255);
        mDebugLinePaint.setAntiAlias(true);

        mDebugCirclePaint.setColor(Color.RED);
        mDebugCirclePaint.setStyle(Paint.Style.FILL);
        mDebugCirclePaint.setDither(false);
        mDebugCirclePaint.setAntiAlias(true);
        mDebugCirclePaint.setAlpha(110);
    }

    /**
     * create instance for using global value.
     *
     * @return instance of GlobalValue
     */
    public static synchronized GlobalValue getInstance() {
        // Lazy creation under the class lock, so concurrent first calls build the tables only
        // once.
        if (instance == null) {
            instance = new GlobalValue();
        }
        return instance;
    }

    /**
     * user can change scale of pressure.
     * Both middle control points of the curve use the given control position.
     */
    public static synchronized void modifyFactor(int startX, int startY, int ctrlX, int ctrlY, int endX, int endY) {

        // The two middle control points coincide, giving a single bend between the start and end
        // points.
        final PointF[] ctrlPoints = new PointF[4];

        ctrlPoints[0] = new PointF(startX, startY);
        ctrlPoints[1] = new PointF(ctrlX, ctrlY);
        ctrlPoints[2] = new PointF(ctrlX, ctrlY);
        ctrlPoints[3] = new PointF(endX, endY);

        ComputeBezier(ctrlPoints, 2000, pCurve);

        // count is the next table index to fill, and j trails behind as the last sample whose x
        // did not exceed count.
        int count = 0;
        int j = 0;

        for (int i = 0; i < pCurve.length; i++) {
            // The final sample, at t=1 and so at the end point, always sets entry 255.
            if (i == pCurve.length - 1) {
                mModifyPressureFactor[255] = (pCurve[i].y);
                if (mModifyPressureFactor[255] > 255) {
                    mModifyPressureFactor[255] = 255;
                }
            } else {
                // When sample i first passes count on x, whichever of samples j and i lies closer
                // to count supplies the y value. For example, with count=0, sample 0 at x=0 is
                // closer than a sample at x=0.13, so entry 0 takes sample 0's y. At most one entry
                // is written per sample, and count stops at 255.
                if (count < pCurve[i].x) {
                    if (Math.abs(pCurve[j].x - count) > Math.abs(pCurve[i].x - count)) {
                        mModifyPressureFactor[count] = (pCurve[i].y);
                    } else {
                        mModifyPressureFactor[count] = (pCurve[j].y);
                    }
                    // Only values above 255 are clamped; nothing limits values below zero.
                    if (mModifyPressureFactor[count] > 255) {
                        mModifyPressureFactor[count] = 255;
                    }
                    count++;
                    if (count > 255) {
                        count = 255;
                    }
                } else {
                    j = i;
                }
            }
        }

        // Logs each of the 256 entries at debug level.
        for (int i = 0; i < mModifyPressureFactor.length; i++) {
            NLog.d("test mPressureFactor" + i + ":" + mModifyPressureFactor[i]);
        }
        // the normal getter now reads the user's curve
        mPressureFactor = mModifyPressureFactor;
    }

    /**
     * Evaluates the cubic in power form c*t^3 + b*t^2 + a*t + P0. Because c is defined as
     * P3-P0-a-b, t=1 returns P3 and t=0 returns P0.
     */
    private static PointF PointOnCubicBezier(PointF[] pcontrolPoints, float fLinearT) {
        PointF bezierPt = new PointF();

        float a_x = 3 * (pcontrolPoints[1].x - pcontrolPoints[0].x);
        float b_x = 3 * (pcontrolPoints[2].x - pcontrolPoints[1].x) - a_x;
        float c_x = pcontrolPoints[3].x - pcontrolPoints[0].x - a_x - b_x;

        float a_y = 3 * (pcontrolPoints[1].y - pcontrolPoints[0].y);
        float b_y = 3 * (pcontrolPoints[2].y - pcontrolPoints[1].y) - a_y;
        float c_y = pcontrolPoints[3].y - pcontrolPoints[0].y - a_y - b_y;

        float linear_x2 = fLinearT * fLinearT;
        float linear_x3 = linear_x2 * fLinearT;

        bezierPt.x = c_x * linear_x3 + b_x * linear_x2 + a_x * fLinearT + pcontrolPoints[0].x;
        bezierPt.y = c_y * linear_x3 + b_y * linear_x2 + a_y * fLinearT + pcontrolPoints[0].y;

        return bezierPt;
    }

    private static void ComputeBezier(PointF[] pcontrolPoints, int iNumSegments, PointF[] polyLine) {
        float dt; // "t" increment value
        int i;

        // Dividing by iNumSegments-1 makes the last index land on t=1; with 2000 samples, dt is
        // 1/1999. polyLine must hold at least iNumSegments entries.
        dt = 1.0f / (iNumSegments - 1);

        // t runs from 0.0 to 1.0 in equal steps
        for (i = 0; i < iNumSegments; i++) {
            polyLine[i] = PointOnCubicBezier(pcontrolPoints, i * dt);
        }
    }
}
