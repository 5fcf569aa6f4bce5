package se.zenlemex.pulsar.launcher.exported;

/**
 * Holds the exit code the launcher should exit with 
 * (any value other than 0 signals a failure).
 */
public class LauncherExitCode 
{
    /**
     * Starts at 0, so the launcher reports success unless some code sets a failure code.
     */
    private static int exitCode = 0;
    
    /**
     * Static and synchronized, so the last caller from any thread wins.
     */
    public synchronized static void setExitCode(int i_exitCode)
    {
        exitCode = i_exitCode;
    }
    
    public synchronized static int getExitCode()
    {
        return exitCode;
    }
}
