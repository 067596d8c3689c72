/*
 * Callback that receives the PromptButton whose click fired it.
 */
package com.belranor.ling.dialogloading;

/**
 * 提示框的按钮事件
 */
public interface PromptButtonListener {
    void onClick(PromptButton promptButton);
}
