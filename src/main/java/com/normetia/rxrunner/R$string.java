/*
 * Holds the resource id of the cancel button label on task notifications.
 */
package com.normetia.rxrunner;

public final class R$string
{
    public static final int dialog_button_cancel = 2131887238;
}
