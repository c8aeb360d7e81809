package com.platform.sdk.core;

/** Access-token provider whose current token can be invalidated. */
public interface InvalidatablePlatformAccessTokenProvider extends PlatformAccessTokenProvider {
  /**
   * A separate subinterface, so plain providers need not support invalidation.
   */
  void invalidate();
}
