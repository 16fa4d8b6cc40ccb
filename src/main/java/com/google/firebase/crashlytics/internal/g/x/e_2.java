package com.google.firebase.crashlytics.internal.g.x;

import android.util.JsonReader;

/** Singleton parser that delegates to {@link h_2#m}. */
final class e_2 implements h_2.a_2 {
  private static final e_2 a = new e_2();

  private e_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader reader) {
    try {
      // Checked exceptions from h_2.m pass through as is, even though a(JsonReader) declares none.
      return h_2.m(reader);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /** Rethrows the given throwable unchanged, including checked exceptions. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so the JVM throws the original object without conversion.
    throw (T) thrown;
  }
}
