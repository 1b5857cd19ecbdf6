/*
 * Runs submitted tasks on one process-wide pool of five threads, created when the class loads;
 * extra tasks wait in the pool's queue.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor
{
  private static TaskExecutor instance = new TaskExecutor();
  private ExecutorService executor = Executors.newFixedThreadPool(5);

  private TaskExecutor()
  {
  }

  public static TaskExecutor getInstance()
  {
    return instance;
  }

  public void execute(Runnable runnable)
  {
    this.executor.execute(runnable);
  }
}
