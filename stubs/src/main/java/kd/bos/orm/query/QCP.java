/*
 * Stand-in for the platform (kd.bos): the comparison operators of QFilter.
 */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
