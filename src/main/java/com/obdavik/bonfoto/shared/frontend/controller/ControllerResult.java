package com.obdavik.bonfoto.shared.frontend.controller;

/**
 * A result one controller hands back to another.
 */
public class ControllerResult {
}
