package rx.extension;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * A countdown: after initialDelay, emits count, count - 1, ... 0, one value per period, then
 * completes.
 */
public class RxCountDown {

    public static Observable<Integer> countdown(long initialDelay, long period, TimeUnit unit, final int count) {
        return Observable.interval(initialDelay, period, unit)
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long tick) {
                        return count - tick.intValue();
                    }
                })
                .take(count + 1);
    }
}
