package org.ralmeza.network;

/**
 * Callbacks for the progress and outcome of a network operation
 */
public interface NetworkListener {

    /**
     * Called when the number of transferred bytes changes.
     */
    public void onRunningStateChanged(long current, long total);

    /**
     * Called when the operation fails.
     */
    public void onRunningFailed(String errorMessage, boolean disconnect);

    /**
     * Called with the result when the operation succeeds.
     */
    public void onRunningFinished(Object obj);
}
