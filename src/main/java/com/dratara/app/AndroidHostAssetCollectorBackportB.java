package com.dratara.app;

/**
 * Another final class with no members.
 */
public final class AndroidHostAssetCollectorBackportB
{}
