package kr.dravevel.neonote.model;

import java.util.Arrays;

/**
 * 스토로크 클래스, NNDot 복수개로 이루어지 스토로크
 */
public final class NNStroke {

    /**
     * 스토로크 타입 기본
     */
    public static final int STROKE_TYPE_NOMAL = 0x0;
    /**
     * 스토로크 타입 펜
     */
    public static final int STROKE_TYPE_PEN = 0x1;
    /**
     * 스토로크 타입 형광펜
     */
    public static final int STROKE_TYPE_HIGHLIGHT = 0x2;
    public static final int STROKE_TYPE_DELIMITER = 0x64;

    /**
     * 스토로크 아이디
     */
    public long _id;
    public long page_id;
    public int notebook_type;
    public int page_number;
    public int type;
    public int mColor;
    public int mThickness;
    public int dot_count;
    public float[] mX;
    public float[] mY;
    public short[] mForce;
    public long[] mTS;
    public long ts_dot_start;
    public long ts_dot_end;
    public boolean isDelete = false;
    public boolean isSoftwareCalibration = false;

    /**
     * 스토로크 생성자 startIdx부터 endIdx 까지 기록합니다.
     *
     * @param id       아이디
     * @param thick    두께
     * @param color    색상
     * @param x        위치 정보 x
     * @param y        위치 정보 y
     * @param force    위치 정보 필압
     * @param time     위치 정보 시간
     * @param startIdx 위치 정보 시작 인덱스
     * @param endIdx   위치 정보 끝 인덱스
     * @param type     타입
     */
    public NNStroke(long id, int thick, int color, float[] x, float[] y, short[] force, long[] time, int startIdx, int endIdx, int type) {

        this._id = id;
        this.mThickness = thick;
        this.mColor = color;
        // endIdx is exclusive: startIdx=2, endIdx=5 keeps indices 2, 3 and 4, so dot_count=3.
        this.dot_count = endIdx - startIdx;
        // copyOfRange throws if startIdx exceeds endIdx or the array length, and pads with zeros
        // when endIdx runs past the array's end.
        this.mX = Arrays.copyOfRange(x, startIdx, endIdx);
        this.mY = Arrays.copyOfRange(y, startIdx, endIdx);
        this.mForce = Arrays.copyOfRange(force, startIdx, endIdx);
        this.mTS = Arrays.copyOfRange(time, startIdx, endIdx);

        // With no dots, ts_dot_start and ts_dot_end stay 0.
        if (this.dot_count > 0) {
            ts_dot_start = this.mTS[0];
            ts_dot_end = this.mTS[dot_count - 1];
        }

        isDelete = false;

        this.type = type;
    }

    /**
     * 스트로크 생성자. startIdx 부터 endIdx 까지 기록합니다. 타입은 기본으로 정의 됩니다.
     *
     * @param thick    두께
     * @param color    색상
     * @param x        위치 정보 x
     * @param y        위치 정보 y
     * @param force    위치 정보 필압
     * @param time     위치 정보 시간
     * @param startIdx 위치 정보 시작 인덱스
     * @param endIdx   위치 정보 끝 인덱스
     */
    public NNStroke(int thick, int color, float[] x, float[] y, short[] force, long[] time, int startIdx, int endIdx) {
        // Uses id -1 and STROKE_TYPE_NOMAL.
        this(-1, thick, color, x, y, force, time, startIdx, endIdx, STROKE_TYPE_NOMAL);
    }

    /**
     * 스트로크 생성자, startIdx 부터 endIdx 까지 기록합니다.
     *
     * @param thick    두께
     * @param color    색상
     * @param x        위치 정보 x
     * @param y        위치 정보 y
     * @param force    위치 정보 필압
     * @param time     위치 정보 시간
     * @param startIdx 위치 정보 시작 인덱스
     * @param endIdx   위치 정보 끝 인덱스
     * @param type     타입
     */
    public NNStroke(int thick, int color, float[] x, float[] y, short[] force, long[] time, int startIdx, int endIdx, int type) {

        // Same as the full constructor with id -1.
        this(-1, thick, color, x, y, force, time, startIdx, endIdx, type);
    }


    /**
     * 스트로크를 복사합니다.
     *
     * @return 스트로크 복사본
     */
    @Override
    public NNStroke clone() {

        // Copies indices 0 to dot_count, so the clone owns fresh arrays. page_id, page_number and
        // isDelete are not carried over, and the end timestamps are rebuilt from mTS.
        NNStroke cloneStroke = new NNStroke(this._id, this.mThickness, this.mColor, this.mX, this.mY, this.mForce, this.mTS, 0, this.dot_count, this.type);
        cloneStroke.isSoftwareCalibration = this.isSoftwareCalibration;
        cloneStroke.notebook_type = this.notebook_type;


        return cloneStroke;
    }
}
