package app.ai.minimax

/**
 * The computer player of the 9x11 board: DeepScorer's windows cover it.
 */
internal class Strategy9x11(game: Board) : DeepScorer(game)
