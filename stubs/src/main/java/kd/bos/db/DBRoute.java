/*
 * Stand-in for the platform (kd.bos): a database route. The stand-in has one database, so every
 * route leads to it.
 */
package kd.bos.db;

public class DBRoute {

    /**
     * This stub ignores the key, unlike the platform, whose route depends on it.
     */
    public static DBRoute of(String key) {
        return new DBRoute();
    }
}
