/*
 * Variable in a linear solver that tracks which Rows reference it. Rows register through
 * addDependent and leave through removeDependent; resolve fixes the variable's constant and asks
 * each row to fold it in, while removeDependents asks each row to substitute another row, and both
 * then empty the list. reset returns the object to a blank state for reuse.
 */
package unnamed;

import java.util.Arrays;

public class SolverVariable {
    public float constant;
    public int index = -1;
    public int nextIndex = -1;
    public int type;
    public static int nextId = 1;
    public boolean used;
    public int state = 0;

    public boolean updated = false;
    public float[] values = new float[9];
    public float[] scratch = new float[9];
    public Row[] dependents = new Row[16];
    public int dependentCount = 0;
    public int generation = 0;

    /**
     * A row already present is ignored, so each row is listed at most once; when the array is full
     * it doubles, 16 to 32 and so on.
     */
    public final void addDependent(Row row) {
        for (int i = 0; i < dependentCount; i++) {
            if (dependents[i] == row) {
                return;
            }
        }
        if (dependentCount >= dependents.length) {
            dependents = Arrays.copyOf(dependents, dependents.length * 2);
        }
        dependents[dependentCount] = row;
        dependentCount++;
    }

    public SolverVariable(int type) {
        this.type = type;
    }

    public final void removeDependent(Row row) {
        int count = dependentCount;
        for (int i = 0; i < count; i++) {
            if (dependents[i] == row) {
                // Shifts later entries left to keep their order; the old last slot keeps its
                // reference until overwritten.
                for (int j = i; j < count - 1; j++) {
                    dependents[j] = dependents[j + 1];
                }
                dependentCount--;
                return;
            }
        }
    }
    @Override
    public String toString() {
        return "" + index;
    }
    public void reset() {
        // Type becomes 5 rather than the constructor's value; scratch is zeroed while values is
        // left as it is.
        this.type = 5;
        state = 0;
        index = -1;
        nextIndex = -1;
        constant = 0;
        updated = false;
        for (int i = 0; i < dependentCount; i++) {
            dependents[i] = null;
        }
        dependentCount = 0;
        generation = 0;
        used = false;
        Arrays.fill(scratch, 0);
    }
    /**
     * Fixes this variable to the given value and updates every row that depends on it.
     * @param system the solver; not used here
     * @param value the value of the variable
     */
    public void resolve(LinearSystem system, float value) {
        this.constant = value;
        this.updated = true;
        int count = dependentCount;
        for (int i = 0; i < count; i++) {
            // remove itself from all and add the constant
            dependents[i].updateFromVariable(this, false);
        }
        // The count is cleared without nulling the slots, so later addDependent calls overwrite
        // them.
        dependentCount = 0;
    }
    public final void removeDependents(Row row) {
        int count = dependentCount;
        for (int i = 0; i < count; i++) {
            dependents[i].updateFromRow(row, false);
        }
        dependentCount = 0;
    }
}
