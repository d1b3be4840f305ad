/*
 * Holds no state or behaviour, and DialogListener adds no methods.
 */
package com.my.texttomp3.base.ui;

/**
 * Holds DialogListener, the name some screens give the listener of ConfirmDialog.
 */
public class CommonDialog {

    public interface DialogListener extends ConfirmDialog.ConfirmListener {
    }
}
