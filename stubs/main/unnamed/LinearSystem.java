// Stand-in for ConstraintLayout's solver LinearSystem: the methods that unnamed.GuidelineWidget calls.
package unnamed;

public interface LinearSystem {
    int getObjectVariableValue(Object anchor);

    SolverVariable createObjectVariable(Object anchor);

    void addEquality(SolverVariable a, SolverVariable b, int margin, int strength);

    void addGreaterThan(SolverVariable a, SolverVariable b, int margin, int strength);

    EquationRow createRow();

    void addConstraint(EquationRow row);
}
