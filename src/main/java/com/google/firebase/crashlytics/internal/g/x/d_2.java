package com.google.firebase.crashlytics.internal.g.x;

import android.util.JsonReader;

/** Singleton parser that delegates to {@link h_2#t}. */
final class d_2 implements h_2.a_2 {
  private static final d_2 a = new d_2();

  private d_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader reader) {
    // Catching Throwable also covers errors, which rethrow passes along unchanged.
    try {
      return h_2.t(reader);
    } catch (Throwable thrown) {
      // The throw keyword is needed because the compiler cannot see that rethrow never returns.
      throw rethrow(thrown);
    }
  }

  /** Rethrows the given throwable unchanged, including checked exceptions. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
