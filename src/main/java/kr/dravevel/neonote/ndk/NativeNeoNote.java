package kr.dravevel.neonote.ndk;

/**
 * NDK 로 작성한 네이티브 함수
 */
public class NativeNeoNote {

    static {
        // Runs once when the class loads; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("nativeNeoNote");
    }

    public native static byte[] getDraveVelProfilePassword();
}
