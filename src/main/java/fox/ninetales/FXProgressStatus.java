/*
 * Lists how a progress task ends, success or failure, each optionally with restart, and gives each
 * a fixed integer code through value().
 */
package fox.ninetales;

public enum FXProgressStatus {
    /**
     * 完成
     */
    SUCCESS(0),
    /**
     * 完成并重启
     */
    SUCCESS_RESTART(1),
    /**
     * 失败
     */
    FAIL(2),
    /**
     * 失败并重启
     */
    FAIL_RESTART(3);

    private final int value;

    FXProgressStatus(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
