/*
 * Mutable holder of three public int fields, with no behaviour of its own.
 */
package com.zenmebex.internal;

public class FolderMeta {
    public int index;
    public int current;
    public int status;
}
