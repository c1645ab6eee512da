package kr.dravevel.neonote.hwr;

/**
 * Used to intercept and handle the progress and result of an analysis request.
 */
public interface AnalyzeResponseHandler {
    /**
     * Returns when request has started
     */
    void onStart();

    /**
     * Returns an Exception to indicate that request has failed
     *
     * @param error the underlying cause of the failure
     */
    void onFailure(Exception error);

    /**
     * Returns when request was canceled manually
     */
    void onCancel();

    /**
     * Returns percent complete
     * @param progress percent complete
     * @return set true to continue, false to cancel request
     */
    boolean onProgress(int progress);


    /**
     * Returns the analysis result
     *
     * @param data HwrResult (Object)
     */
    void onSuccess(HwrResult data);

    /**
     * Returns when request has finished
     */
    void onFinish();
}
