// Stand-in for the absent platform: splits a list into batches and hands each batch on.
package kd.bos.base.utils;

import java.util.List;
import java.util.function.Consumer;

public final class BaseBatchHandler {

    private static final int DEFAULT_BATCH_SIZE = 1000;

    private BaseBatchHandler() {
    }

    public static <T> void handle(List<T> list, Consumer<List<T>> handler) {
        handle(list, DEFAULT_BATCH_SIZE, handler);
    }

    public static <T> void handle(List<T> list, int batchSize, Consumer<List<T>> handler) {
        if (list == null) {
            return;
        }
        int size = Math.max(1, batchSize);
        for (int from = 0; from < list.size(); from += size) {
            handler.accept(list.subList(from, Math.min(list.size(), from + size)));
        }
    }
}
