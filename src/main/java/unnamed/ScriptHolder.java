package unnamed;

/** Holds the ScriptState that a ScriptRunnable reads when it runs. */
public class ScriptHolder {
    public Object state;
}
