package com.lanravex.android.remote;

import java.util.ArrayList;

/**
 * Pool of reusable objects made by createObject. reserve hands out an entry, release takes it back.
 */
abstract class RectPool {
    static class Entry {
        private final Object object;

        Entry(Object object) {
            this.object = object;
        }

        Object get() {
            return object;
        }
    }

    private final ArrayList<Entry> free = new ArrayList<>();

    protected abstract Object createObject();

    Entry reserve() {
        if (free.isEmpty()) {
            return new Entry(createObject());
        }
        return free.remove(free.size() - 1);
    }

    void release(Entry entry) {
        free.add(entry);
    }
}
