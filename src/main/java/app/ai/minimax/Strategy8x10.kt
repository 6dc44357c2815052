package app.ai.minimax

/**
 * The computer player of the 8x10 board: ShallowScorer's windows cover it.
 */
internal class Strategy8x10(game: Board) : ShallowScorer(game)
