/* Stand-in for the shaded RxJava (io.reactivexport) that no registry serves: hands on to RxJava 2. */
package io.reactivexport.disposables;

public interface Disposable {
    void dispose();

    boolean isDisposed();

    /** Wraps an RxJava 2 disposable. */
    static Disposable of(io.reactivex.disposables.Disposable disposable) {
        return new Disposable() {
            @Override public void dispose() { disposable.dispose(); }
            @Override public boolean isDisposed() { return disposable.isDisposed(); }
        };
    }
}
