package com.selvito.androidapi.face;

/**
 * The tracker's preprocessed frame, built by the native engine.
 */
public class NativeImageBuffer {
}
