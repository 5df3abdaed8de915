// Stand-in for ConstraintLayout's solver row, as unnamed.SolverVariable updates its dependents.
package unnamed;

public interface Row {
    void updateFromVariable(SolverVariable variable, boolean removeFromDefinition);

    void updateFromRow(Row row, boolean removeFromDefinition);
}
