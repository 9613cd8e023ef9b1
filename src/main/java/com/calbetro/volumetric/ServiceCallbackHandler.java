/*
 * Callback pair reporting whether an operation succeeded or failed.
 */
package com.calbetro.volumetric;

public interface ServiceCallbackHandler {
  
  void success();
  void failure();

}
