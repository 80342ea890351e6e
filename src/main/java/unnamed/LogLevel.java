/*
 * The log levels the SDK knows; DEBUG is the only one defined.
 */
package unnamed;

public enum LogLevel {
    DEBUG
}
