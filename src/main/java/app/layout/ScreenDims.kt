package app.layout

/**
 * The screen as ScreenLayout.initScreenDims measured it: pixels, diagonal in inches, width / height,
 * density and the pixels-per-inch values the diagonal was computed with.
 */
data class ScreenDims(
	val width: Int,
	val height: Int,
	val diagonal: Float,
	val aspectRatio: Float,
	val density: Float,
	val refWidth: Float,
	val refHeight: Float
)
