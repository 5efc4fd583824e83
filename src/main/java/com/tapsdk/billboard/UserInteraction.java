/*
 * Lets callers react when the billboard panel's close button is pressed.
 */
package com.tapsdk.billboard;

public interface UserInteraction {

    /**
     * 用户点击面板中关闭按钮回调
     */
    void onClose();

}
