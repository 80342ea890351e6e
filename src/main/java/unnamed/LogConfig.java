/*
 * Holds the single global log level. It is read statically and stays null until assigned.
 */
package unnamed;

/**
 * At DEBUG, SdkLogger tags each line with its calling method and line; unset, it uses its plain tag.
 */
public class LogConfig {

    public static LogLevel level;
}
