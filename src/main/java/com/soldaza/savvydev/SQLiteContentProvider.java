package com.soldaza.savvydev;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    /** The holder for the per-thread transaction state */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
