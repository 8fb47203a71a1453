/*
 * Contract for a socket connection held by a Channel2: setters for configuration, parameters and
 * backoff, lifecycle controls from start to reset, a connected check, and attribute lookup by
 * name.
 */
package app.socket;

import java.util.HashMap;

public interface Connection {

    public void setConfig(HashMap<String, Object> config);
    
    public void setParams(HashMap<String, String> params);
    
    public void setBackoff(int backoff, int timeout);
    
    public boolean isConnected();
    
    public void start();
    
    public void pause();
    
    public void cancel();
    
    public void reset();

    public Object getAttribute(String name);

}
