/*
 * Lets callers ask whether target stepping and auto-follow switches are allowed, each action
 * paired with its own check.
 */
package com.normetia.viewranger.navigation;

public interface IPathNavigator {

    boolean canResetAutoFollow();
    void resetAutoFollow();
    boolean canStepTargetForward();
    void stepTargetForward();
    boolean canStepTargetBackward();
    void stepTargetBackward();
    boolean canSwitchAutoFollowOff();
    boolean canSwitchAutoFollowOn();
    void setEnableAutoFollow(boolean enable);
    
}
