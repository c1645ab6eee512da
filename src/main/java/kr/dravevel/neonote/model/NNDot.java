package kr.dravevel.neonote.model;

/**
 * 닷 클래스 이 클래스는 드로잉 과정에서 사용됩니다.
 */
public final class NNDot {

    public float x = 0.0f;
    public float y = 0.0f;
    public int force = 0;
    public long timestamp;

    public NNDot() {
    }

    /**
     * 닷을 생성합니다
     *
     * @param x         코드 X
     * @param y         코드 Y
     * @param x_2       소수 X
     * @param y_2       소수 Y
     * @param force     필압
     * @param timestamp 현재 시간
     */
    public NNDot(int x, int y, int x_2, int y_2, int force,
                 long timestamp) {
        this.x = (float) x + ((float) x_2 / 100f);
        this.y = (float) y + ((float) y_2 / 100f);
        this.force = force;
        this.timestamp = timestamp;
    }

    public NNDot(long timestamp, float x, float y, int force) {
        this.x = x;
        this.y = y;
        this.force = force;
        this.timestamp = timestamp;
    }


    /**
     * 닷의 X 코드를 얻습니다
     *
     * @return X 코드
     */
    public float getX() {
        return x;
    }

    /**
     * 닷의 Y 코드를 얻습니다
     *
     * @return Y 코드
     */
    public float getY() {
        return y;
    }

    /**
     * 닷의 필압을 얻습니다
     *
     * @return 필압
     */
    public int getForce() {
        return force;
    }

    /**
     * 닷의 타임스탬프를 얻습니다
     *
     * @return 타임스탬프
     */
    public long getTimestamp() {
        return timestamp;
    }


    /**
     * 닷의 원시 좌표를 설정합니다. 소수 부분은 100으로 나누어서 계산합니다.
     *
     * @param intX  정수 X
     * @param intY  정수 Y
     * @param fracX 소수 X
     * @param fracY 소수 Y
     */
    public void setrawCoords(int intX, int intY, int fracX, int fracY) {
        x = (float) intX + ((float) fracX / 100f);
        y = (float) intY + ((float) fracY / 100f);
    }

    public void setrawCoords(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * 닷의 필압을 설정합니다.
     *
     * @param force 원시 필압
     */
    public void setForce(int force) {
        this.force = force;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses only the fields equals compares, so equal dots hash alike; timestamp is ignored.
        // Example: x=1.5, y=2.5, force=10 gives 200.
        return (int) ((x + y) * 5 * force);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof NNDot)) {
            return false;
        }

        NNDot rhs = (NNDot) o;

        // check for equality of fields that determine uniqueness
        return rhs.x == this.x && rhs.y == this.y && rhs.force == this.force;
    }

}
