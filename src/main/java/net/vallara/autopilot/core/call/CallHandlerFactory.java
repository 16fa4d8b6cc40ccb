/*
 * Lets a subclass supply handlers by implementing createHandler. provide is final and hands every
 * request on to it, so each provider call asks createHandler again.
 */
package net.vallara.autopilot.core.call;

import android.content.Context;

import net.vallara.autopilot.core.module.AccountManager;

/**
 * Provider whose handlers come from createHandler.
 */
public abstract class CallHandlerFactory<T extends CallHandler> implements CallHandlerProvider<T> {

    public abstract T createHandler(Context context, AccountManager accountManager);

    @Override
    public final T provide(Context context, AccountManager accountManager) {
        return createHandler(context, accountManager);
    }
}
