package com.galmeren.bluetoothspp.rewrite;

/**
 * Page change animations a {@link JazzyViewPager} can apply.
 */
public enum TransitionEffect {
	/** Plain sliding, no extra transformation. */
	Standard,
	/** Pages turn like the outside faces of a cube. */
	CubeOut
}
