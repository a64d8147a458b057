/*
 * Supplies the application's task scheduler: a ConcurrentTaskScheduler over a scheduled pool of 15
 * threads named evmero-0, evmero-1 and so on. The pool is kept in a field so getScheduledExecutor
 * can return it; before taskScheduler has been called that getter returns null.
 */
package nl.allemex.pt;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

@Configuration
public class ExecutorConfig {
    private ScheduledExecutorService executor;

    @Bean(name = "taskScheduler")
    public TaskScheduler taskScheduler() {
        executor = Executors.newScheduledThreadPool(15,
                new ThreadFactoryBuilder()
                    .setNameFormat("evmero-%d")
                    .build());

        return new ConcurrentTaskScheduler(executor);
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return executor;
    }

}
