/*
 * Looks up one top-level field of an account's app info and returns it under EXTRA_KEY_SP_VALUE,
 * but only in a debuggable app. The app info is turned into text with toString, parsed as a JSON
 * object, and the named field is read from it. Booleans, numbers and strings are copied into the
 * Bundle with a matching type. Any other value, any failed lookup, or a non-debuggable app gives
 * null. Unlike the other handlers here, it reports itself as not synchronous.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerFactory;
import net.vallara.autopilot.utils.AppUtils;

public class SharedPreferenceHandler extends CallHandlerFactory<CallHandler> {

    @Override
    public CallHandler createHandler(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {

            @Override
            public Bundle handle(Bundle bundle) {
                // The debuggable check comes first, so in a non-debuggable app every call returns
                // null without reading the bundle.
                if (AppUtils.isDebuggable(context) && bundle != null) {
                    String accountId = bundle.getString("EXTRA_KEY_ACCOUNT_ID");
                    ModuleRegistry registry = getAccountManager().getRegistry(ModuleName.forName(accountId));
                    if (registry == null) {
                        return null;
                    }

                    String key = bundle.getString("EXTRA_KEY_SP_KEY");
                    AppInfoModule appInfoModule = registry.getComponent(AppInfoModule.class);
                    if (appInfoModule == null || TextUtils.isEmpty(key)) {
                        return null;
                    }

                    // This step depends on the app info's toString producing JSON. A null from
                    // parseJsonObject ends the call.
                    JsonObject jsonObject = JsonHelper.parseJsonObject(appInfoModule.getAppInfo().toString());
                    if (jsonObject == null) {
                        return null;
                    }

                    JsonElement jsonElement = jsonObject.get(key);
                    if (jsonElement == null) {
                        return null;
                    }

                    JsonPrimitive primitive;

                    try {
                        // Gson throws here for JSON objects, arrays and JSON null, and the catch
                        // turns each of those into a null reply.
                        primitive = jsonElement.getAsJsonPrimitive();
                    } catch (Exception ex) {
                        return null;
                    }

                    Bundle result = new Bundle();
                    if (primitive.isBoolean()) {
                        result.putBoolean("EXTRA_KEY_SP_VALUE", primitive.getAsBoolean());
                    } else if (primitive.isNumber()) {
                        // Every number is stored as a double, so an int field of 3 reads back as
                        // 3.0, and very large longs can lose precision.
                        result.putDouble("EXTRA_KEY_SP_VALUE", primitive.getAsNumber().doubleValue());
                    } else if (primitive.isString()) {
                        result.putString("EXTRA_KEY_SP_VALUE", primitive.getAsString());
                    } else {
                        return null;
                    }
                    return result;
                }
                return null;
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public boolean isSynchronous() {
                return false;
            }
        };
    }

}
