// Stand-in for ConstraintLayout's solver LinearSystem, with the minified method names that
// unnamed.GuidelineWidget calls.
package unnamed;

public interface LinearSystem {
    /** getObjectVariableValue. */
    int o(Object anchor);

    /** createObjectVariable. */
    SolverVariable l(Object anchor);

    /** addEquality. */
    void d(SolverVariable a, SolverVariable b, int margin, int strength);

    /** addGreaterThan. */
    void f(SolverVariable a, SolverVariable b, int margin, int strength);

    /** createRow. */
    EquationRow m();

    /** addConstraint. */
    void c(EquationRow row);
}
