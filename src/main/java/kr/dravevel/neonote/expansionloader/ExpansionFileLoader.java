/*
 * Opens the app's main expansion file from shared storage and serves asset descriptors for entries
 * inside it. The path is built from the package name and the installed version code, so version 12
 * of package p gives /Android/obb/p/main.12.p.obb under external storage. The opened zip is cached
 * in a static field, and each lookup checks again that the file exists. Any failure along the way
 * becomes false or null.
 */
package kr.dravevel.neonote.expansionloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.sdk.util.NLog;

public class ExpansionFileLoader {
    static String             TAG = "[expansionloader/ExpansionFileLoader]";
    /**
     * Stays null until the first open succeeds and is then reused by later calls.
     */
    static ZipResourceFile    expansionFile;

    public static boolean     ExpansionFileLoaderInit() {
        boolean result = true;

        // getVersion 받기 위해
        PackageManager packageManager = NeoNoteApplication.mAppContext.getPackageManager();
        PackageInfo    packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(NeoNoteApplication.mAppContext.getPackageName(), 0);
            String packName = NeoNoteApplication.mAppContext.getPackageName();
            int version = packageInfo.versionCode;
            String filePath = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + packName + "/main." + version + "." + packName + ".obb";
            File AppExpansionFile = new File(filePath);
            // A missing file returns false before the cache is checked, so lookups stop even if a
            // zip was opened earlier.
            if (AppExpansionFile.exists() == false) return false;

            if (expansionFile == null)
                expansionFile = new ZipResourceFile(filePath);
        } catch (PackageManager.NameNotFoundException e) {
            NLog.d(TAG + " NameNotFoundException");
            result = false;
        } catch (IOException e) {
            NLog.d(TAG + " IOException");
            result = false;
        }

        return result;
    }

    public static AssetFileDescriptor getAssetFileDescriptor(String sourceFile, Context context) {
        AssetFileDescriptor fileDescriptor;

        // Opens the expansion file if needed and returns null when it is absent or cannot be read.
        if(!ExpansionFileLoaderInit())
            return null;

        try{
            // Any exception from the lookup becomes null, so callers only ever get a descriptor or
            // null.
            fileDescriptor = expansionFile.getAssetFileDescriptor(sourceFile);
        }catch(Exception e){
            return null;
        }

        if(fileDescriptor == null)
            return null;

        return fileDescriptor;
    }
}
