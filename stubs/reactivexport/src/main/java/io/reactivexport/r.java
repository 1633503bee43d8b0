/* Stand-in for the shaded RxJava (io.reactivexport) that no registry serves: hands on to RxJava 2. */
package io.reactivexport;

import io.reactivex.Single;
import io.reactivexport.functions.n;

/** A single result (RxJava's Single). */
public final class r<T> implements v<T> {
    private final Single<T> single;

    private r(Single<T> single) {
        this.single = single;
    }

    /** just */
    public static <T> r<T> a(T item) {
        return new r<>(Single.just(item));
    }

    /** create */
    public static <T> r<T> a(t<T> source) {
        return new r<>(Single.create(emitter -> source.subscribe(new s<T>() {
            @Override public void onSuccess(T value) { emitter.onSuccess(value); }
            @Override public void onError(Throwable error) { emitter.tryOnError(error); }
        })));
    }

    /** observeOn */
    public r<T> a(Scheduler scheduler) {
        return new r<>(single.observeOn(scheduler.scheduler));
    }

    /** flatMap */
    public <R> r<R> a(n<? super T, ? extends v<? extends R>> mapper) {
        return new r<>(single.flatMap(value -> from(mapper.apply(value))));
    }

    /** map */
    public <R> r<R> c(n<? super T, ? extends R> mapper) {
        return new r<>(single.map(mapper::apply));
    }

    /** onErrorReturnItem */
    public r<T> b(T item) {
        return new r<>(single.onErrorReturnItem(item));
    }

    @Override
    public void subscribe(s<? super T> observer) {
        single.subscribe(observer::onSuccess, observer::onError);
    }

    @SuppressWarnings("unchecked")
    private static <T> Single<T> from(v<? extends T> source) {
        if (source instanceof r) return ((r<T>) source).single;
        return Single.create(emitter -> source.subscribe(new s<T>() {
            @Override public void onSuccess(T value) { emitter.onSuccess(value); }
            @Override public void onError(Throwable error) { emitter.tryOnError(error); }
        }));
    }
}
