/*
 * Serializable display options read by the notification service: finish text and button, cancel
 * button, and whether errors are shown.
 */
package com.normetia.rxrunner;

import java.io.Serializable;

public class TaskUiHints implements Serializable
{
    public String finishedMessage = null;
    public String finishedButtonText = null;
    public String finishedButtonUrl = null;
    public boolean showCancelButton = false;
    public boolean showErrorMessages = true;
}
