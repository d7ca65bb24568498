package com.pelletia.woqu.view;

/**
 * Where a refresh was pulled from: TOP (pull down at the top), BOTTOM (pull up at the bottom), or
 * BOTH as a setting that allows either.
 */
public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
