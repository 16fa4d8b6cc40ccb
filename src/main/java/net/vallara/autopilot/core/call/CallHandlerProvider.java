package net.vallara.autopilot.core.call;

import android.content.Context;

import net.vallara.autopilot.core.module.AccountManager;

/**
 * Creates the handler for one provider method.
 */
public interface CallHandlerProvider<T extends CallHandler> {

    T provide(Context context, AccountManager accountManager);
}
