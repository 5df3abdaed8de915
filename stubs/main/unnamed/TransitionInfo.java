// Stand-in for the transition that unnamed.TransitionListener's callbacks receive (AndroidX Transition).
package unnamed;

public interface TransitionInfo {
}
