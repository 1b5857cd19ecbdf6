/*
 * Runs RPC callbacks and server-initiated calls on one shared, bounded thread pool. Results and
 * errors become CallbackTasks. Server notifications and requests pass through dispatch, which
 * finds the ServerNotifyService registered for the method name and replies through a PacketSender.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcCallExecutor {

	private static Logger logger = LoggerFactory.getLogger(CallbackTask.class);

	/**
	 * Volatile, so the double-checked lock in getInstance never hands out a partly built instance.
	 */
	private static volatile RpcCallExecutor instance = null;
	private static int maxPoolSize = 20;
	private ThreadPoolExecutor executor;
	private BlockingQueue<Runnable> workQueue;
	RejectedTaskHandler rejectHandler = new RejectedTaskHandler();

	protected HashMap<String, ServerNotifyService> methodHandlers = new HashMap<String, ServerNotifyService>();

	public static RpcCallExecutor getInstance() {
		if (instance == null) {
			synchronized (RpcCallExecutor.class) {
				if (instance == null) {
					instance = new RpcCallExecutor();
				}
			}
		}
		return instance;
	}

	private RpcCallExecutor() {
		initExecutor();
	}

	public void initExecutor() {
		// Core size is the smaller of 5 and maxPoolSize, which is 5 with the default of 20.
		int coreSize = 5 > maxPoolSize ? maxPoolSize : 5;
		this.workQueue = new ArrayBlockingQueue<Runnable>(maxPoolSize);
		// Idle threads above the core size die after 10 seconds. Once all 20 threads are busy and
		// the 20-slot queue is full, further tasks go to RejectedTaskHandler, which only logs
		// them, so they never run.
		executor = new ThreadPoolExecutor(coreSize, maxPoolSize, 10 * 1000,
				TimeUnit.MILLISECONDS, workQueue, rejectHandler);
	}

	/**
	 * Maps each method name the service reports to that service. A later service claiming the same
	 * name replaces the earlier one.
	 */
	public void registerService(ServerNotifyService obj) {
		ArrayList<String> methodNames = obj.getRpcMethods();
		for (String method : methodNames) {
			methodHandlers.put(method, obj);
		}
	}

	public void submitResponse(RpcCallback callback, byte[] result) {
		CallbackTask task = new CallbackTask(callback, null, result);
		this.executor.execute(task);
	}

	public void submitError(RpcCallback callback, RpcException2 e) {
		CallbackTask task = new CallbackTask(callback, e);
		this.executor.execute(task);
	}

	public void notifyClient(LogicConnection conn, Packet msg) {
		logger.info("notify call from server ClientRpcMsg:", msg);
		this.dispatch(conn, msg);
	}

	public void requestClient(LogicConnection conn, Packet msg) {
		logger.info("request from server ClientRpcMsg:", msg);
		this.dispatch(conn, msg);
	}

	protected void dispatch(final LogicConnection connection, final Packet message) {
		CallbackTask task = new CallbackTask(new RpcCallback() {

			@Override
			public void onResponse(byte[] result, Object extra) {
				// 只处理命令类型 2 和 0 的消息
				if (message.getCmdType() == 2 || message.getCmdType() == 0) {

					ServerNotifyService service = methodHandlers.get(message
							.getMethod());
					PacketSender sender = new PacketSender(connection, message);
					if (service == null) {
						logger.error("Unknown method:" + message.getMethod()
								+ " notify from server");
						// The error is sent back only when the sender reports a plain type;
						// otherwise nothing is sent.
						if (sender.isPlainType()) {
							sender.sendError(new RpcException(
									RpcException.CODE_504, "Unknown method:"
											+ message.getMethod()));
						}
						return;
					}

					try {
						service.doNotify(message.getMethod(), sender);
					} catch (RpcException e) {
						if (sender.isPlainType()) {
							sender.sendError(e);
						}
					} catch (Exception e) {
						logger.info(
								"doWork method={} Failed With Exception",
								message.getMethod(), e);
						if (sender.isPlainType()) {
							sender.sendError(new RpcException(
									RpcException.CODE_500,
									"client request error"));
						}
					}
				}
			}

			// Never reached through dispatch, because the task is built without an error and so
			// always calls onResponse.
			@Override
			public void onError(RpcException2 e) {
				logger.info("won't be here notify call from server ClientRpcMsg:",
						message);
			}
		}, message.getExtraHead(), message.getData());

		this.executor.execute(task);
	}

	class RejectedTaskHandler implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable runnable,
				ThreadPoolExecutor executor) {
			logger.warn("[client] maxThreadNum:{} rejectedExecution, Runnable:{} executor:", maxPoolSize, runnable, executor);
		}
	}

	/**
	 * A task carries either an error or a result. A non-null error selects onError; otherwise
	 * onResponse gets the data. The extra head is stored, but run passes null as the second
	 * argument.
	 */
	class CallbackTask implements Runnable {
		RpcCallback callback;
		private RpcException2 error;
		private byte[] data;
		private byte[] extra;

		public CallbackTask(RpcCallback callback, RpcException2 e) {
			this.callback = callback;
			this.error = e;
		}

		public CallbackTask(RpcCallback callback, byte[] extraHead, byte[] result) {
			this.callback = callback;
			this.data = result;
			this.extra = extraHead;
		}

		@Override
		public void run() {
			try {
				if (this.error == null){
					callback.onResponse(data, null);
				}else{
					callback.onError(error);
				}
			} catch (Throwable e) {
				logger.error("run callback error, throw:", e);
			}
		}
	}

}
