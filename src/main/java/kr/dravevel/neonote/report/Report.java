/*
 * A plain record of one report whose public snake_case fields match the keys that toMap writes, so
 * the Firebase database mapper can read and write it field by field. @IgnoreExtraProperties makes
 * reads skip stored keys that have no matching field. The empty constructor serves that mapper,
 * and the full constructor fills every field in one call.
 */
package kr.dravevel.neonote.report;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Report {

    public String app_name;
    public String app_version;
    public int book;
    public String file_url;
    public String mac;
    public int owner;
    public int page;
    public String platform;
    public int section;
    public long timestamp;

    /**
     * The Firebase mapper needs a no-argument constructor to build the object before it sets the
     * fields.
     */
    public Report(){

    }

    public Report(String appName, String appVersion, int book, String fileUrl, String mac, int owner, int page, String platform, int section, long timestamp) {
        this.app_name = appName;
        this.app_version = appVersion;
        this.book = book;
        this.file_url = fileUrl;
        this.mac = mac;
        this.owner = owner;
        this.page = page;
        this.platform = platform;
        this.section  = section;
        this.timestamp = timestamp;
    }

    @Exclude
    public Map<String, Object> toMap() {

        // Each key is spelled exactly like its field, and the int and long values are boxed, so
        // the map matches what the mapper writes.
        HashMap<String, Object> result = new HashMap<>();
        result.put("app_name", app_name);
        result.put("app_version", app_version);
        result.put("book", book);
        result.put("file_url", file_url);
        result.put("mac", mac);
        result.put("owner", owner);
        result.put("page", page);
        result.put("platform", platform);
        result.put("section", section);
        result.put("timestamp", timestamp);

        return result;
    }
}
