package fox.ninetales;

/**
 * Progress sink for one task; rates are doubles and the task ends through done, success or cancel.
 */
public interface FXProgressContext {
    /**
     * 报告进度
     *
     * @param rate 进度
     */
    void work(double rate);

    /**
     * 报告进度
     *
     * @param name 任务名称
     * @param rate 进度
     */
    void work(String name, double rate);

    /**
     * 任务名称
     */
    void setName(String workName);

    FXProgressContext[] distribute(int[] rates);

    FXProgressContext[] distribute(int n);

    /**
     * 任务完成
     *
     * @param status see {@link FXProgressStatus}
     */
    void done(FXProgressStatus status);

    void success();

    void cancel();
}
