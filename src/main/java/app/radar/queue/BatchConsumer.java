/*
 * Consumes its queue in batches on the worker thread started by QueueObserver. Each round blocks
 * for one item, drains more up to batchSize, and hands the list to the subclass's process and then
 * to an optional listener. Rounds repeat until the consumer is disabled or the thread is
 * interrupted.
 */
package app.radar.queue;

import app.device.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息队列
 */
public abstract class BatchConsumer<D> extends QueueObserver<D> {


    public BatchListener<D> listener;

    /**
     * 批处理线程 缓存集合
     */
    public List<D> items;


    /**
     * 批量消费池的大小，如果小于等于 0 ，则取消息队列全部数据
     */
    public int batchSize = -1;

    public BatchConsumer() {
        super();
        items = new ArrayList<D>();
    }

    public BatchConsumer(int batchSize) {
        this();
        this.batchSize = batchSize;
    }


    @Override
    public void consume() {

        // Clearing enabled stops the loop only after the current blocking take returns.
        while (isEnabled() && !Thread.currentThread().isInterrupted()) {


            //消息队列
            try {
                //阻塞取一条
                D item = queue.take();

                //加入集合
                items.clear();

                items.add(item);

                //从队列预取数据
                if (batchSize > 0) {
                    if (items.size() < batchSize) {
                        queue.drainTo(items, batchSize - items.size());
                    }
                } else {
                    queue.drainTo(items);
                }

                long startTime = System.currentTimeMillis();

                // The same list object is reused and cleared after each round, so process and the
                // listener must not keep a reference to it.
                Logger.debug("处理日志 " + items.size() + "/" + queue.size());

                //批量处理
                process(items);

                //回调监听器
                notifyListener(items);

                Logger.debug(String.format("---------drain message-queue size:%d ,cacheQueue-size:%d, onProcess time:%d"
                        , items.size(), queue.size(), (System.currentTimeMillis() - startTime)));


                //清理缓存
                items.clear();

            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }

    }


    public abstract void process(List<D> data);


    public void setListener(BatchListener<D> listener) {
        this.listener = listener;
    }

    /**
     * 监听器发送回调消息
     */
    public final void notifyListener(List<D> data) {
        if (listener != null) {
            listener.onBatch(data);
        }
    }

    public interface BatchListener<D> {

        void onBatch(List<D> data);
    }
}
