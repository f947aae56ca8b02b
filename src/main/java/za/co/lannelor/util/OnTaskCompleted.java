package za.co.lannelor.util;

/**
 * Callback for background tasks that have finished or been cancelled.
 */
public interface OnTaskCompleted {
    /**
     * Called when the background task has completed.
     *
     * @param result resulting data returned by the background task, this could be any type.
     */
    public void onTaskCompleted(final Object result);

    /**
     * Called when the background task has been cancelled.
     */
    public void onTaskCancelled();
}
