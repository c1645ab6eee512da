/*
 * Mutable record of one pen log entry, holding section, owner, book, page, position, force,
 * timings and error codes as public fields set directly by callers.
 */
package kr.dravevel.neonote.model;

public class LogInfo {
    public long time_pen = 0;
    public int errorType = 0;
    public int section = -1;
    public int owner = -1;
    public int book = -1;
    public int page = -1;
    public float X = -1;
    public float Y = -1;
    public int force = 0;
    public int imgBright = 0;
    public long time_exp = 0;
    public long time_NDAC = 0;
    public int lable_count = 0;
    public int errorCode_NDAC = -1;
    public int classType = -1;
    public String extra = "";

    public LogInfo() {
    }
}
