/* Stand-in for the shaded RxJava (io.reactivexport) that no registry serves: hands on to RxJava 2. */
package io.reactivexport;

/** Produces the result into an emitter when subscribed (RxJava's SingleOnSubscribe). */
public interface t<T> {
    void subscribe(s<T> emitter) throws Exception;
}
