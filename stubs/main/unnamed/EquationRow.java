// Stand-in for ConstraintLayout's solver ArrayRow: the variables of an equation with their weights.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class EquationRow {
    public final Map<SolverVariable, Float> variables = new HashMap<>();
}
