package unnamed;

public final class Threads {
    /**
     * Starts a named thread. The mask tells which of Kotlin's thread() arguments were left at
     * their defaults; the bit of value 2 clear means isDaemon was given as true.
     */
    public static Thread start(String name, Runnable block, int defaultMask) {
        Thread thread = new Thread(block, name);
        thread.setDaemon((defaultMask & 2) == 0);
        thread.start();
        return thread;
    }
}
