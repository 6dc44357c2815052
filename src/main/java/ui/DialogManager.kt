package ui

/** The type of ServiceManager.dialogManager, which nothing sets or reads. */
interface DialogManager
