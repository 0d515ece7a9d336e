// Stand-in for the absent platform: a one-argument callback.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {

    void accept(T t);
}
