/* Stand-in for the shaded RxJava (io.reactivexport) that no registry serves: hands on to RxJava 2. */
package io.reactivexport.functions;

/** A function (RxJava's Function). */
public interface n<T, R> {
    R apply(T t) throws Exception;
}
