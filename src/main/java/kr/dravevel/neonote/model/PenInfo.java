package kr.dravevel.neonote.model;

/**
 * 펜 정보 클래스 연결 히스토리를 저장하는 때 필요한 데이터를 가집니다.
 */
public class PenInfo {
    /**
     * String fields start empty rather than null; size and protocolVersion start at 1.
     */
    public String macAddress = "";
    public String penName = "";
    public String modelName = "";
    public long connectTime = 0;
    public String colorHistory = "";
    public int colorIndex = 0;
    public int size = 1;
    public String password = "";
    public int protocolVersion = 1;
}
