/* Stand-in for the shaded RxJava (io.reactivexport) that no registry serves: hands on to RxJava 2. */
package io.reactivexport.disposables;

public interface Disposable {
    void dispose();
}
