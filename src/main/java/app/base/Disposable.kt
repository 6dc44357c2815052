/*
 * Lets an object release what it holds through a single dispose call.
 */
package app.base

interface Disposable {
    fun dispose()
}
