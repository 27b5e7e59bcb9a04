/*
 * Stand-in for the platform (kd.bos): an out parameter.
 */
package kd.bos.dataentity;

public class RefObject<T> {

    public T value;
}
