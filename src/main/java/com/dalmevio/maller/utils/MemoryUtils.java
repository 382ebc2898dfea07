/*
 * Sizes a cache as one eighth of the maximum heap, in whole megabytes; a 256 MB heap gives 32.
 */
package com.dalmevio.maller.utils;

public class MemoryUtils {
    public static int getMaxCasheMemoryMb() {
        long result = 1024;
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory >= 4 * 1024) {
            long probe = maxMemory / 8;
            result = probe < result ? result : probe;
        }

        // Integer division truncates, so the 1024-byte floor yields 0 MB.
        int resultMb = (int) (result / (1024 * 1024));
        return resultMb;
    }
}
