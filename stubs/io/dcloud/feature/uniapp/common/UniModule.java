package io.dcloud.feature.uniapp.common;

/** Stand-in for the uni-app runtime: the base of a native module that the runtime creates. */
public abstract class UniModule {
}
