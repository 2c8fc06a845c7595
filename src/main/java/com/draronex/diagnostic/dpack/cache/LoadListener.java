/*
 * Callbacks that loadCache fires when a package load starts and completes.
 */
package com.draronex.diagnostic.dpack.cache;

public interface LoadListener {
   void onLoadComplete();

   void onLoadStart();
}
