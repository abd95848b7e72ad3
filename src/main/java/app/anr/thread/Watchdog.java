package app.anr.thread;

/**
 * Skeleton: the ANR issue gives it behaviour.
 */
public class Watchdog extends Thread {

    public AnrChecker anrChecker;

    public Watchdog setAnrChecker(AnrChecker anrChecker) {
        this.anrChecker = anrChecker;
        return this;
    }

    public interface AnrChecker {
        boolean check();
    }
}
