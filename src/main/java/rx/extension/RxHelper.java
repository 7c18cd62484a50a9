package rx.extension;

import rx.Observable;

/**
 * Blocking helpers for code that runs on a worker thread.
 */
public class RxHelper {

    /**
     * Subscribes, waits and returns the first value emitted (null when the observable completes
     * without one). An error is thrown here (checked ones wrapped in a RuntimeException).
     */
    public static <T> T getNextFirstResult(Observable<T> observable) {
        return observable.toBlocking().firstOrDefault(null);
    }
}
