package com.cyveria;

/**
 * Ids of request types and share platforms run from 1; index is id - 1.
 */
final class RequestIds {

    private RequestIds() {
    }

    static boolean matches(int id, int other) {
        return id == other;
    }

    static int toIndex(int id) {
        return id - 1;
    }

    /**
     * The ids 1 to count, in order.
     */
    static int[] copyIds(int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++)
            ids[i] = i + 1;
        return ids;
    }
}
