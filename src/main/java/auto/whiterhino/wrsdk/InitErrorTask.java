/*
 * Runnable that passes an init exception's message to the host's onError; WRSdk posts it to the
 * main thread's Handler.
 */
package auto.whiterhino.wrsdk;

public final class InitErrorTask implements Runnable
{
    public final WRSdk.InitCallback callback;
    public final Exception error;

    public InitErrorTask(WRSdk.InitCallback callback, Exception error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        callback.onError(error.getMessage());
    }
}
