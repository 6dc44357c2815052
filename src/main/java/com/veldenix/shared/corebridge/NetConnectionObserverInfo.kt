package com.veldenix.shared.corebridge

/**
 * A network-state observer registered with the service: tag names the observer, isConnected holds
 * the last state reported and onChanged receives each new one.
 */
class NetConnectionObserverInfo<T>(val tag: T, var isConnected: Boolean, val onChanged: (Boolean) -> Unit)
