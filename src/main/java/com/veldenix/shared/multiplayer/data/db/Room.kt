package com.veldenix.shared.multiplayer.data.db

/**
 * An online room as stored on the server.
 */
class Room
