package com.nortetix.shared;

public class ExceptionUtils {
    /**
     * Throws t as it is, checked or not, without declaring it. The return type only lets callers
     * write {@code throw ExceptionUtils.rethrowUnchecked(e)}; nothing is ever returned.
     */
    public static RuntimeException rethrowUnchecked(Throwable t) {
        throw ExceptionUtils.<RuntimeException>sneakyThrow(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
