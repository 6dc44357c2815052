package multiplayer

/** How an update of the online game ended. */
enum class UpdateStatus { CANCELLED }
