/*
 * Listener with one no-argument method, called when touch scrolling starts.
 */
package unnamed;

/**
 * A list touch handler that is told when the user starts scrolling the list by touch.
 */
public interface TouchScrollHandler {
	void onTouchScroll();
}
