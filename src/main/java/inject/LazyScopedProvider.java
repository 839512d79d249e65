/*
 * Caches the first object the wrapped provider returns and hands back that same object on every
 * later get. lazyOf returns an instance of this class unchanged instead of wrapping it twice.
 */
package inject;

import provider.Provider;

public final class LazyScopedProvider implements Provider {
  private static final Object UNINITIALIZED = new Object();
  private volatile Object value = UNINITIALIZED;
  private volatile Provider delegate;

  private LazyScopedProvider(Provider provider) {
    this.delegate = provider;
  }

  public static Provider lazyOf(Provider provider) {
    Checks.checkNotNull(provider);
    if (provider instanceof LazyScopedProvider) {
      return provider;
    }
    return new LazyScopedProvider(provider);
  }

  private static Object resolveResult(Object current, Object fresh) {
    if (current != UNINITIALIZED) {
      if (current != fresh) {
        throw new IllegalStateException(
            "Scoped provider was invoked recursively returning different results: "
                + current
                + " & "
                + fresh
                + ". This is likely due to a circular dependency.");
      }
      return fresh;
    }
    return fresh;
  }

  @Override
  public Object get() {
    final Object localCache = this.value;
    // Double-checked locking: once the value is set, the volatile read skips the lock, and the
    // second read under the lock keeps two threads from both calling the delegate.
    if (localCache == UNINITIALIZED) {
      Object freshFetch;
      synchronized (this) {
        freshFetch = this.value;
        if (freshFetch == UNINITIALIZED) {
          freshFetch = delegate.get();
          // A reentrant get on this thread may store a value first; resolveResult throws unless
          // both are the same object.
          value = resolveResult(value, freshFetch);
          delegate = null;
        }
      }
      return freshFetch;
    }
    return localCache;
  }
}
