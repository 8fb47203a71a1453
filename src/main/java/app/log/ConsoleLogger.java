/*
 * Prints each log call to standard output as [DEBUG][tag]msg, so log("net", "up") prints
 * [DEBUG][net]up.
 */
package app.log;

public class ConsoleLogger extends Logger {

    private String format( String tag, String name,String pID) {
        return String.format("[%s][%s]%s", tag, name ,pID);
    }

    @Override
    public void log(String tag, String msg) {
        System.out.println(format("DEBUG",tag,msg));
    }
}
