/*
 * Buffers items in an unbounded blocking deque and starts a dedicated worker thread from its
 * constructor to run the subclass's consume loop. enqueue is the producer side and can be called
 * from any thread.
 */
package app.radar.queue;

import app.device.util.Logger;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * 队列观察者，收到新的消息时放入队列中，worker 线程阻塞等待消息，消息带回之后逻辑类消费处理
 */
public abstract class QueueObserver<D> extends Observable<D> {

    public LinkedBlockingDeque<D> queue;

    public Thread worker;


    public QueueObserver() {
        queue = new LinkedBlockingDeque<D>();
        startWorker();
    }


    public void enqueue(D data) {
        try {
            queue.put(data);
            Logger.debug("缓存日志 " + queue.size() + "  observable " + isEnabled());
        } catch (InterruptedException e) {
            Logger.logException(e);
        }
    }

    /**
     * 消费，子类实现
     */
    public abstract void consume();


    /**
     * 启动 worker 线程
     */
    public final void startWorker() {

        Logger.logDebug("QueueObserver", "开启消费线程，已经缓存数据 count=" + queue.size());

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                consume();
            }
        });

        // The name uses the runtime subclass, so a subclass named LogWorker runs on
        // Radar-LogWorker-Thread; an anonymous subclass has an empty simple name.
        worker.setName("Radar-" + this.getClass().getSimpleName() + "-Thread");
        worker.start();

    }

}
