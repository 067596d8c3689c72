package com.belranor.ling.dialogloading;

/** A button of a prompt, handed to PromptButtonListener.onClick. */
public class PromptButton {
}
