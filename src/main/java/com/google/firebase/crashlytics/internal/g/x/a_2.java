package com.google.firebase.crashlytics.internal.g.x;

import android.util.JsonReader;

/** Singleton parser that delegates to {@link h_2#k}. */
final class a_2 implements h_2.a_2 {
  private static final a_2 a = new a_2();

  private a_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader reader) {
    try {
      return h_2.k(reader);
    } catch (Throwable thrown) {
      // rethrow always throws, so this throw exists only to satisfy the compiler's flow analysis.
      throw rethrow(thrown);
    }
  }

  /** Rethrows the given throwable unchanged, including checked exceptions. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call, so callers need no throws clause.
    throw (T) thrown;
  }
}
