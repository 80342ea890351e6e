package unnamed;

/**
 * At DEBUG, SdkLogger tags each line with its calling method and line.
 */
public class LogConfig {

    public static LogLevel level = LogLevel.INFO;
}
