package net.vallara.autopilot.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerProvider;
import net.vallara.autopilot.core.call.handlers.CallHandlerTable;
import net.vallara.autopilot.core.module.AccountManager;

/**
 * The SDK's entry point, used only through call(); the data methods below are stubs. onCreate
 * starts the SDK and builds the registries on the main thread.
 */
public class AutopilotProvider extends ContentProvider {

    /**
     * Built from the first non-null context and kept.
     */
    private static Uri cachedUri = null;

    private final Object lock = new Object();
    private volatile AccountManager accountManager;

    public static Uri getUri(Context context) {
        if (cachedUri != null) {
            return cachedUri;
        }
        if (context == null) {
            return Uri.EMPTY;
        }
        // Must match the authority this provider is registered under.
        String authority = context.getPackageName() + ".net.vallara.autopilot.core.AutopilotProvider";
        cachedUri = Uri.parse("content://" + authority);
        return cachedUri;
    }

    @Override
    public boolean onCreate() {
        AutopilotCore.initialize(getContext());
        accountManager = new AccountManager(getContext());
        return true;
    }

    /**
     * An unknown method, and a handler's null reply, give an empty Bundle: a null reply makes
     * ProviderUtils.callProvider call again.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        if (context == null || accountManager == null) {
            return null;
        }
        CallHandlerProvider<? extends CallHandler> provider = CallHandlerTable.get(method);
        if (provider == null) {
            return new Bundle();
        }
        CallHandler handler = provider.provide(context, accountManager);
        Bundle result;
        if (handler.isSynchronous()) {
            synchronized (lock) {
                result = handler.handle(extras);
            }
        } else {
            result = handler.handle(extras);
        }
        return result != null ? result : new Bundle();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
