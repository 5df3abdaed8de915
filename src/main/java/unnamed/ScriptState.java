package unnamed;

/** Download-start notice state: the IOIOScript to tell, and whether it is told only once. */
public class ScriptState {
    public boolean runOnce;
    public boolean hasRun;
    public Object script;
}
