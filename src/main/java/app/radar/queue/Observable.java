/*
 * Holds a volatile enabled flag, so a change made from any thread is seen by a subclass's worker
 * loop before its next round.
 */
package app.radar.queue;

/**
 * 消息订阅抽象类
 */
public abstract class Observable<D> implements Observer<D> {

    public volatile boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

}
