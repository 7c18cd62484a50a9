/*
 * Decorates RxJava's Retrofit call adapter factory to give special error handling to calls
 * returning an Observable of DataResult. The inner factory first decides whether it handles a
 * return type at all. For an Observable whose response type has DataResult as its raw class, the
 * returned adapter lifts the inner observable through an operator that turns an HTTP 400 error
 * into a DataResult parsed from the error body. It then flatMaps every result through
 * DataResultFlatMap. All other adapters are passed through unchanged.
 */
package retrofit2;

import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.rx.DataResultFlatMap;
import com.google.gson.extension.GsonFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.exceptions.OnErrorNotImplementedException;
import rx.functions.Func1;

public class BGRxJavaCallAdapterFactory extends CallAdapter.Factory {
    /**
     * Delegate that does the actual Call-to-Observable adaptation; this class only wraps the
     * adapters it returns.
     */
    protected RxJavaCallAdapterFactory innerCallAdapterFactory;

    public BGRxJavaCallAdapterFactory() {
        innerCallAdapterFactory = RxJavaCallAdapterFactory.create();
    }

    /**
     * Scheduler variant, where the inner factory subscribes calls on the given scheduler.
     */
    public BGRxJavaCallAdapterFactory(Scheduler scheduler) {
        innerCallAdapterFactory = RxJavaCallAdapterFactory.createWithScheduler(scheduler);
    }

    @Override
    public CallAdapter<?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        final CallAdapter<?> superCallAdapter = innerCallAdapterFactory.get(returnType, annotations, retrofit);
        // Null means the inner factory does not handle this return type, so Retrofit moves on to
        // its next factory.
        if (superCallAdapter == null) return superCallAdapter;

        // Reads the type argument of the adapter class's first generic interface to find out which
        // reactive type it produces. Only adapters that produce rx.Observable are wrapped.
        String callAdapterGeneric = Utils.getRawType(getParameterUpperBound(0, (ParameterizedType) superCallAdapter.getClass().getGenericInterfaces()[0])).getCanonicalName();
        if ("rx.Observable".equals(callAdapterGeneric)) {
           Type dataResultType= superCallAdapter.responseType();
           // Raw class of the body type, for example DataResult for DataResult<User>. It also
           // serves later as the Gson target when a 400 error body is parsed.
           final Class<?> responseClass = getRawType(dataResultType);
            if(DataResult.class.equals(responseClass)){

                return  new CallAdapter<Observable<?>>(){
                    @Override public Type responseType() {
                        return superCallAdapter.responseType();
                    }

                    @SuppressWarnings("unchecked")

                    @Override
                    public <R> Observable<?> adapt(Call<R> call) {
                        Observable<DataResult<?>> observable = (Observable<DataResult<?>>) superCallAdapter.adapt(call);
                        // Every DataResult, including one rebuilt from a 400 body, goes through
                        // DataResultFlatMap, which decides what the subscriber finally receives.
                        Func1<DataResult<?>, Observable<?>> dataResultFlatMap = new DataResultFlatMap();
                            // The lifted operator passes items and completion straight through and
                            // only inspects errors.
                            return observable.lift(new Observable.Operator<DataResult<?>, DataResult<?>>() {
                                public Subscriber<? super DataResult<?>> call(final Subscriber<? super DataResult<?>> subscriber) {
                                    return new Subscriber<DataResult<?>>() {
                                        public void onCompleted() {
                                            subscriber.onCompleted();
                                        }

                                        public void onError(Throwable e) {
                                            if (e instanceof HttpException) {
                                                HttpException httpException = ((HttpException)e);
                                                // a 400 response still carries a DataResult in its error body
                                                if(httpException.code() == 400){
                                                    try {
                                                        DataResult<?> result = (DataResult<?>) GsonFactory.getGson().fromJson(httpException.response().errorBody().string(), responseClass);
                                                        subscriber.onNext(result);
                                                    } catch (OnErrorNotImplementedException ex) {
                                                        throw ex;
                                                    } catch (Throwable ex) {
                                                        // If reading or parsing the body fails, the original
                                                        // HttpException is forwarded, not the parse error.
                                                        subscriber.onError(e);
                                                        return;
                                                    }
                                                    // After the parsed result is emitted, the 400 error
                                                    // is not forwarded and the stream is completed.
                                                    subscriber.onCompleted();
                                                    return;
                                                }
                                            }
                                            // Any other error, including HTTP codes other than
                                            // 400, is forwarded unchanged.
                                            subscriber.onError(e);
                                            return;
                                        }

                                        public void onNext(DataResult<?> result) {
                                            subscriber.onNext(result);
                                        }
                                    };
                                }
                            }).flatMap(dataResultFlatMap);
                    }
                };
            }
        }

        // Non-Observable adapters, and Observables of other body types, are returned as the inner
        // factory made them.
        return  superCallAdapter;
    }


}
