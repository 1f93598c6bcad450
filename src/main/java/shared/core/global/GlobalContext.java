/*
 * Holds one application Context in a static field, null until assigned.
 */
package shared.core.global;

import android.content.Context;

/**
 * The application's context, for code that has none of its own; UmengApplication sets it.
 */
public class GlobalContext {
    public static Context appContext;
}
