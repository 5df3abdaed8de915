/*
 * Callbacks for a transition starting, ending, or being cancelled.
 */
package unnamed;

public interface TransitionListener {
    void onTransitionStart(TransitionInfo transitionInfo);

    void onTransitionEnd(TransitionInfo transitionInfo);

    void onTransitionCancel();

}
