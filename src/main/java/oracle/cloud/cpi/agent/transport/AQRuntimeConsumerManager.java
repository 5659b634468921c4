/*
 * Tracks how many runtime pollers are running against a configured ceiling, and stores the
 * executors the pollers share. A parent AQRuntimeConsumer asks for capacity each time it receives
 * a message, and the grant is counted at once. Each poller gives its slot back through
 * threadStopNotification when its loop ends. The three executor services are set from outside and
 * only stored here.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.util.CpiUtils;

public class AQRuntimeConsumerManager {
    private static final Logger LOGGER = Logger.getLogger(AQRuntimeConsumerManager.class.getName());

    // Minimal and maximal number of poller threads that can be started.
    private static final int DEFAULT_POLLER_THREADS_NUM = 2;
    private static final int MAX_POLLER_THREADS_NUM = 100;

    // Number of poller threads currently running, updated solely by this manager.
    private AtomicInteger workerThreadsRunning = new AtomicInteger(1);

    // configuredMaxWorkerThreads does not change after it has the initial value.
    private int configuredMaxWorkerThreads;

    // Executor Services
    private ExecutorService executorService;
    
    private ExecutorService endPointExecutorService;
    
    private ExecutorService processorExecutorService;

    public AQRuntimeConsumerManager() {
        // The ceiling is clamped to the range 2 to 100: a configured 0 becomes 2, and 150 becomes
        // 100.
        this.configuredMaxWorkerThreads = CpiUtils.getWorkersThreadCount();
        if (this.configuredMaxWorkerThreads > MAX_POLLER_THREADS_NUM) {
            this.configuredMaxWorkerThreads = MAX_POLLER_THREADS_NUM;
        }

        if (this.configuredMaxWorkerThreads < DEFAULT_POLLER_THREADS_NUM) {
            this.configuredMaxWorkerThreads = DEFAULT_POLLER_THREADS_NUM;
        }
    }
    
    /**
     * Grants at most one poller per call, min(1, ceiling minus running), and adds it to the
     * running count before returning. With ceiling 4 and 3 running, it returns 1 and running
     * becomes 4; the next call returns 0. Being synchronized with threadStopNotification keeps the
     * read, add and set from interleaving.
     */
    public synchronized int getNumberOfWorkerThreadsThatCanBeStarted() {
        int numberOfThreadsThatCanBeStarted = 1;
        final int maxNumberOfThreadsThatCanBeStarted = this.configuredMaxWorkerThreads - this.workerThreadsRunning.get();
        if (maxNumberOfThreadsThatCanBeStarted < numberOfThreadsThatCanBeStarted) {
            numberOfThreadsThatCanBeStarted = maxNumberOfThreadsThatCanBeStarted;
        }
        this.workerThreadsRunning.set(this.workerThreadsRunning.get() + numberOfThreadsThatCanBeStarted);

        return numberOfThreadsThatCanBeStarted;
    }
    
    public synchronized void threadStopNotification() {
        this.workerThreadsRunning.decrementAndGet();
    }
    
    public ExecutorService getAQRuntimeExecutorService() {
        return executorService;
    }

    public void setAQRuntimeExecutorService(final ExecutorService executorService) {
        this.executorService = executorService;
    }
    
    public ExecutorService getAdapterExecutorService() {
        return endPointExecutorService;
    }

    public void setAdapterExecutorService(final ExecutorService endPointExecutorService) {
        this.endPointExecutorService = endPointExecutorService;
    }
    
    public ExecutorService getProcessorExecutorService() {
        return processorExecutorService;
    }

    public void setProcessorExecutorService(final ExecutorService processorExecutorService) {
        this.processorExecutorService = processorExecutorService;
    }

}
