/*
 * Base type giving dialogs empty show and hide hooks to override.
 */
package app.dialog

abstract class BaseDialog {
    open fun onShow() {}
    open fun onHide() {}
}
