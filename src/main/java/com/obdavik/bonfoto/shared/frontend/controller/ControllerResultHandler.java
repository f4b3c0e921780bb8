package com.obdavik.bonfoto.shared.frontend.controller;

/**
 * Written in Java so that Kotlin controllers may take the result as ControllerResult or
 * ControllerResult?.
 */
public interface ControllerResultHandler {
    void onResult(ControllerResult result);
}
