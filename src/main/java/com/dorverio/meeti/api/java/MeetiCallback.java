package com.dorverio.meeti.api.java;

/**
 * Called on the request's worker thread. resultString is null when no usable response arrived, or
 * undecrypted text when decryption failed.
 */
public interface MeetiCallback {
    /**
     * Executes when a MeetiAPI has got the result of its request.
     * 
     * @param requestID The request ID which the developer assigned from calling the API function.
     * @param resultString Will be the response received from the MeetiAPI server side.
     */
    void meetiResult(int requestID, String resultString);
}
