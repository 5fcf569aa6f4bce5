/*
 * Adds reporting calls to Report; error, warning and exception return a SetLocation whose setters
 * each return a SetLocation, so location details such as file and line can be chained after the
 * call.
 */
package aQute.service.reporter;

public interface Reporter extends Report {
    public interface SetLocation {

        SetLocation file(String file);

        SetLocation header(String header);

        SetLocation context(String context);

        SetLocation method(String method);

        SetLocation line(int line);

        SetLocation reference(String reference);
    }

    SetLocation error(String string, Object... args);

    SetLocation warning(String string, Object... args);

    void trace(String string, Object... args);

    void progress(float progress, String format, Object ... args);

    SetLocation exception(Throwable t, String string, Object... args);

    boolean isPedantic();
}
