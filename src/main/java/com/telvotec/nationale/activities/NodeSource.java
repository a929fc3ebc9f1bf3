package com.telvotec.nationale.activities;

/**
 * Where tree nodes come from: each node's data is an Entry with its size.
 */
public class NodeSource {
    public static class Entry {
        public long width;
        public long height;

        public Entry(long width, long height) {
            this.width = width;
            this.height = height;
        }
    }
}
