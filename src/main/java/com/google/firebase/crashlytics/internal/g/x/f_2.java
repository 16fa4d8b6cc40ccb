package com.google.firebase.crashlytics.internal.g.x;

import android.util.JsonReader;

/** Singleton parser that delegates to {@link h_2#q}. */
final class f_2 implements h_2.a_2 {
  private static final f_2 a = new f_2();

  private f_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader reader) {
    try {
      // Whatever h_2.q throws, including checked exceptions, propagates unchanged to the caller.
      return h_2.q(reader);
    } catch (Throwable thrown) {
      // rethrow never returns, so this throw is never reached at runtime.
      throw rethrow(thrown);
    }
  }

  /** Rethrows the given throwable unchanged, including checked exceptions. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
