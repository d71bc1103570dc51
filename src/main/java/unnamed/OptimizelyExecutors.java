/*
 * Holds a single static ThreadPoolExecutor, shared by every caller of getExecutor, sized from the
 * processor count and naming its threads with a rising number.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class manages the worker threads
 */
public class OptimizelyExecutors {

    /**
     * With 4 processors the core size is 5 and the maximum is 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "OptimizelyAsyncTask #" + threadNumber.getAndIncrement());
        }
    };


    /**
     * Threads beyond the core size start only once these 64 slots are full, and a task sent when
     * the maximum is busy and the queue is full is rejected.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =
            new LinkedBlockingQueue<Runnable>(64);

    /**
     * Threads above the core size end after one idle second.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1,
            KEEP_ALIVE_TIME_UNIT, POOL_WORK_QUEUE, THREAD_FACTORY);

    public static ThreadPoolExecutor getExecutor() {
        return executor;
    }
}
