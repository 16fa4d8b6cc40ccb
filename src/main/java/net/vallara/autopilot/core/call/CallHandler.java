package net.vallara.autopilot.core.call;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.module.AccountManager;

/**
 * One provider call. Priority 0 marks a pure query, 1 a call that changes state; synchronous
 * handlers run under the provider's lock.
 */
public abstract class CallHandler {

    private final Context context;
    private final AccountManager accountManager;

    public CallHandler(Context context, AccountManager accountManager) {
        this.context = context;
        this.accountManager = accountManager;
    }

    public abstract Bundle handle(Bundle bundle);

    public abstract int getPriority();

    public abstract boolean isSynchronous();

    public Context getContext() {
        return context;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }
}
