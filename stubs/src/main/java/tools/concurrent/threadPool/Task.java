// Stand-in for the maker's tools library: a unit of work run by a ThreadPool.
package tools.concurrent.threadPool;

public abstract class Task implements Runnable {
    public abstract void run();
}
