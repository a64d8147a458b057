/*
 * Builds the scheduled thread pool behind the taskScheduler bean and exposes the same pool through
 * getScheduledExecutor. The pool size comes from the server.threads setting, which defaults to 8.
 */
package nl.allemex.pt;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import nl.allemex.pt.utils.Util;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

@Configuration
public class ExecutorConfig
{
    private int                  threadCount;
    private ScheduledExecutorService executor;

    public ExecutorConfig()
    {
        // NumberUtils.toInt returns 0 for a value that is not an integer.
        threadCount = NumberUtils.toInt(Util.getApplicationValueOrDefault("server.threads", "8"));
    }

    @Bean(name = "taskScheduler")
    public TaskScheduler taskScheduler()
    {
        // Threads are named evmero-0, evmero-1 and so on.
        ThreadFactory factory = new ThreadFactoryBuilder().setNameFormat("evmero-%d").build();

        executor = Executors.newScheduledThreadPool(threadCount, factory);

        return new ConcurrentTaskScheduler(executor);
    }

    /**
     * Returns null until taskScheduler() has run, since that call creates the pool.
     */
    public ScheduledExecutorService getScheduledExecutor()
    {
        return executor;
    }
}
