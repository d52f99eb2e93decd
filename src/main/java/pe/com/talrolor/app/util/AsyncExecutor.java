/*
 * Executor that starts a new, unpooled thread for each submitted task.
 */
package pe.com.talrolor.app.util;

import java.util.concurrent.Executor;

public class AsyncExecutor implements Executor {
    public AsyncExecutor() {

    }

    @Override
    public void execute(Runnable command) {
        new Thread(command).start();
    }

}
