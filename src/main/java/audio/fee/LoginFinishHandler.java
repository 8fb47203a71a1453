/*
 * Receives the login result that JumpLoginTask requested and records it on the task. It tells an
 * OrderCallback, then either restarts the order as a new task or cancels it.
 */
package audio.fee;

import zalverel.account.LoginHelper;

class LoginFinishHandler implements LoginHelper.LoginResultListener {
    private final JumpLoginTask jumpTask;

    public LoginFinishHandler(JumpLoginTask jumpTask) {
        this.jumpTask = jumpTask;
    }

    @Override
    public void onFinish(boolean isLoginSuccess) {
            if (isLoginSuccess) {
                jumpTask.task.loginResult = true;
                if (jumpTask.task.callback instanceof OrderCallback) {
                    ((OrderCallback) jumpTask.task.callback).onLoginFinish(jumpTask.task);
                }
                // After a successful login, an order that still needs payment is restarted.
                // Otherwise it is cancelled.
                if (jumpTask.helper.isPaidRequired(jumpTask.task)) {

                    // A new task is built rather than reusing the old one. Beyond the constructor
                    // arguments, only url and loginResult carry over, and it is marked finished
                    // and unpaid with retryCount -1 before being set as current with 0.
                    DownloadTask2 request = new DownloadTask2(jumpTask.task.sequence,
                            jumpTask.task.isBatch, jumpTask.task.bookId,
                            jumpTask.task.chapterIds, jumpTask.task.source,
                            jumpTask.task.taskType, jumpTask.task.callback);
                    request.url = jumpTask.task.url;
                    request.retryCount = -1;
                    request.isPaid = false;
                    request.isFinished = true;
                    request.loginResult=true;
                    jumpTask.helper.setCurrentOrder(request, 0);
                } else {
                    ClubFeeHelper.getInstance().cancelOrder(jumpTask.task.key);
                }
            } else {
                // On a failed login, the callback is told first and the order is then always
                // cancelled.
                jumpTask.task.loginResult = false;
                if (jumpTask.task.callback instanceof OrderCallback) {
                    ((OrderCallback) jumpTask.task.callback).onLoginFinish(jumpTask.task);
                }

                ClubFeeHelper.getInstance().cancelOrder(jumpTask.task.key);
            }
    }

}
