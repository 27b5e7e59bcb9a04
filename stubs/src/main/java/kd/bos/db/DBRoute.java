/*
 * Stand-in for the platform (kd.bos): a database route. The stand-in has one database, so every
 * route leads to it.
 */
package kd.bos.db;

public class DBRoute {

    private final String key;

    private DBRoute(String key) {
        this.key = key;
    }

    public static DBRoute of(String key) {
        return new DBRoute(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
