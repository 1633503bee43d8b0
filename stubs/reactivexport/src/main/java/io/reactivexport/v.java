/* Stand-in for the shaded RxJava (io.reactivexport) that no registry serves: hands on to RxJava 2. */
package io.reactivexport;

/** A source of one result (RxJava's SingleSource). */
public interface v<T> {
    void subscribe(s<? super T> observer);
}
