package multiplayer

/** Which part of the online game a report is about. */
enum class RoundType { ROUNDS }
