package com.google.firebase.crashlytics.internal.g.x;

import android.util.JsonReader;

/** Singleton parser that delegates to {@link h_2#u}. */
final class b_2 implements h_2.a_2 {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader reader) {
    try {
      // Any checked exception from h_2.u leaves this method unwrapped, though a(JsonReader)
      // declares none.
      return h_2.u(reader);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /** Rethrows the given throwable unchanged, including checked exceptions. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast erases to Throwable, so it never fails at runtime.
    throw (T) thrown;
  }
}
