/*
 * Callbacks for a boot sequence. They report the start, progress per event with a percentage, an
 * error message, and the final statuses with a percentage.
 */
package fox.ninetales.app.handler;

import fox.ninetales.FXProgressStatus;

public interface BootHandler {

    //启动开始
    void onBootStart();

    //插件流程回调
    void onBootProcess(String eventName,double percentage);

    //插件流程异常
    void onBootException(String exception);

    //插件流程完成
    void onBootFinished(FXProgressStatus[] progressStatuses, double percentage);

}
