/*
 * A single-value enum; callers pass ONLY_STORE wherever an observe mode is asked for.
 */
package com.veldenix.shared.multiplayer.data

/**
 * How the rooms are observed; ONLY_STORE keeps the fetched rooms in the store.
 */
enum class ObserveRoomsStatus {
    ONLY_STORE
}
