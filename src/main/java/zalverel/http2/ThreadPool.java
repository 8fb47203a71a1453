/*
 * One shared static executor for background work.
 */
package zalverel.http2;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
    /**
     * Three core threads stay alive; SynchronousQueue holds no tasks, so each execute with no idle
     * thread starts a new one, without limit. Threads beyond the core exit after 600 idle seconds.
     */
    public static ThreadPoolExecutor executor = new ThreadPoolExecutor( 3
            , Integer.MAX_VALUE
            , 600
            , TimeUnit.SECONDS
            , new SynchronousQueue<Runnable>());

    public static void execute( Runnable cmd )
    {
        executor.execute(cmd);
    }

    public static ThreadPoolExecutor getExecutor()
    {
        return executor;
    }
}
