package com.google.firebase.crashlytics.internal.g.x;

import android.util.JsonReader;

/** Singleton parser that delegates to {@link h_2#i}. */
final class c_2 implements h_2.a_2 {
  private static final c_2 a = new c_2();

  private c_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader reader) {
    try {
      // Nothing is wrapped or logged here; the original throwable reaches the caller unchanged.
      return h_2.i(reader);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /** Rethrows the given throwable unchanged, including checked exceptions. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException, which lets checked exceptions pass undeclared.
    throw (T) thrown;
  }
}
