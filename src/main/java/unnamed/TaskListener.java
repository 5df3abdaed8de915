package unnamed;

/** Receives the result of a background task; code 4 is a find, 8 a find backwards, 16 a replace-all. */
public interface TaskListener {
    void onTaskResult(int code, Object result);
}
