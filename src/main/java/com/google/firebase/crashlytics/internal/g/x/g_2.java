package com.google.firebase.crashlytics.internal.g.x;

import android.util.JsonReader;

/** Singleton parser that delegates to {@link h_2#q}. */
final class g_2 implements h_2.a_2 {
  private static final g_2 a = new g_2();

  private g_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader reader) {
    try {
      // Checked exceptions from h_2.q escape without wrapping, though a(JsonReader) declares none.
      return h_2.q(reader);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /** Rethrows the given throwable unchanged, including checked exceptions. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException, so no checked exception needs declaring.
    throw (T) thrown;
  }
}
