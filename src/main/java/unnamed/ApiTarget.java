/*
 * Destinations an ApiRequest can name; ApiHandler always uses SERVER.
 */
package unnamed;

/**
 * The list of the supported connector types
 */
public enum ApiTarget {

    DATABASE,
    SERVER,
    DATABASE_SERVER,
    STUB;
}
