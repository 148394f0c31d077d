// Stand-in for Forge's net.minecraftforge.common.util.Lazy: a memoising supplier.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

/**
 * Forge also offers Lazy.concurrentOf, a thread-safe variant; this stub does not.
 */
public interface Lazy<T> extends Supplier<T> {
    static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>() {
            private Supplier<T> source = supplier;
            private T value;

            @Override
            public T get() {
                if (source != null) {
                    value = source.get();
                    source = null;
                }
                return value;
            }
        };
    }
}
