// Stand-in for Forge's LazyOptional: a value that may be absent.
package net.minecraftforge.common.util;

public final class LazyOptional<T> {
    private final T value;

    private LazyOptional(final T value) {
        this.value = value;
    }

    /** A null value gives an empty optional. */
    public static <T> LazyOptional<T> of(final T value) {
        return new LazyOptional<>(value);
    }

    public T orElse(final T other) {
        return value != null ? value : other;
    }
}
