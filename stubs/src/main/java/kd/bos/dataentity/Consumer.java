// Stand-in for the host platform: a callback taking one value.
package kd.bos.dataentity;

public interface Consumer<T> {
    void accept(T value);
}
