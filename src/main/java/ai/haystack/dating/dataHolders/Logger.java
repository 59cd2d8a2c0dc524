/*
 * Forwards messages to the Android log. The static helpers i and e log directly, while d and
 * writeLog go through a lazily created single instance that logs at debug level; writeLog adds a
 * "ISM: " prefix and uses the tag "INFO".
 */
package ai.haystack.dating.dataHolders;

import android.util.Log;

public class Logger
{
    static long startTime;
    public static boolean useLogger = false;
    static long stepInterval = System.currentTimeMillis();
    private static Logger instance;

    private Logger()
    {
    }

    public static void setLoggingEnabled(boolean isEnabled)
    {
        useLogger = isEnabled;
    }

    public static Logger singleton()
    {
        if(instance == null)
            instance = new Logger();

        return instance;
    }

    public static void writeLog(String text)
    {
        singleton().write("ISM: " + text);
    }

    public static void i(String tag, String text)
    {
        Log.i(tag, text);
    }

    public static void e(String tag, String text)
    {
        Log.e(tag, text);
    }
    public static void d(String tag, String text)
    {
        singleton().write(tag, text);
    }

    public void write(String tag, String text)
    {
        Log.d(tag, text);
    }

    public void write(String text)
    {
        Log.d("INFO", text);
    }
}
