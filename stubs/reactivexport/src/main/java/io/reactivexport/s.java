/* Stand-in for the shaded RxJava (io.reactivexport) that no registry serves: hands on to RxJava 2. */
package io.reactivexport;

/** Receives the single result or the error (RxJava's SingleEmitter / SingleObserver). */
public interface s<T> {
    void onSuccess(T value);

    void onError(Throwable error);
}
