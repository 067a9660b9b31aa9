/*
 * Drives the app's serial task queues with helper tasks that append their name to a shared log,
 * count how many run at once, and may park on a one-shot latch. Most tests first park a blocking
 * task so later work stays queued, then queue more, open the latch and wait, checking log order,
 * peak concurrency and listener counts. One countDown releases every parked task of a test
 * together.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The serial queues the app's background work runs on: order, head insertion, removal, cancel,
 * destroy and renew, through the app's own task classes and callers.
 */
public class AsyncTaskQueueTest extends TestHost {
	/**
	 * Synchronized because tasks append from worker threads while the test thread reads it.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The 30-second await bounds a test whose latch is never opened.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * running counts tasks inside doInBackground; maxRunning keeps the highest value seen, so 1
	 * means no two tasks overlapped.
	 */
	private final AtomicInteger running = new AtomicInteger();
	private volatile int maxRunning;

	/** Logs its name when it runs; with block set it holds the queue until the gate opens. */
	private QueueAsyncTask task(String name, boolean block) {
		return new QueueAsyncTask() {
			@Override
			protected Void doInBackground(Void... v) {
				// Incremented before logging and decremented after the sleep, so two tasks
				// overlapping in that window would push maxRunning to 2.
				maxRunning = Math.max(maxRunning, running.incrementAndGet());
				log.add(name);
				try {
					if (block)
						gate.await(30, TimeUnit.SECONDS);
					// The short sleep widens the window in which an overlap could be seen.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				running.decrementAndGet();
				return null;
			}
		};
	}

	/**
	 * Bitmap tasks are what addTasks takes; they log and return at once.
	 */
	private BitmapQueueAsyncTask bmpTask(String name) {
		return new BitmapQueueAsyncTask() {
			@Override
			protected Bitmap doInBackground(Void... v) {
				maxRunning = Math.max(maxRunning, running.incrementAndGet());
				log.add(name);
				running.decrementAndGet();
				return null;
			}
		};
	}

	/** A download that reports to counts[finished, canceled, error]. */
	private FileLoadTask load(int[] counts) {
		// In these tests the task is cancelled or dropped while still pending, so its URL is never
		// fetched and only the cancel counter can move.
		FileLoadTask t = new FileLoadTask("GET", "https://app.publisher.example/none", new ByteArrayOutputStream(), null, true);
		t.setFileLoadTaskListener(new TaskListener() {
			@Override
			public void onFinished() { counts[0]++; }
			@Override
			public void onCanceled() { counts[1]++; }
			@Override
			public void onError(int error, String text) { counts[2]++; }
		});
		return t;
	}

	/**
	 * Advances the main looper's clock by ms, sleeps the same real time so workers can finish and
	 * post, then runs whatever they posted.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void runsOneAtATimeInOrderWithBatchAtHead() {
		AsyncTaskQueue q = AsyncTaskQueue.getHelperInstance();
		// Once block is running, every later task has to wait in the queue behind it.
		q.addTask(task("block", true), false);
		waitUntil(() -> log.contains("block"));
		q.addTask(task("A", false), false);
		q.addTask(task("B", false), false);
		// The preview batch of PageSlideView: nulls skipped, put before the queued work in its order.
		q.addTasks(new BitmapQueueAsyncTask[]{bmpTask("X"), null, bmpTask("Y")}, true);
		// Added after the batch, C goes to the tail: block, then X and Y at the head, then A, B,
		// C.
		q.addTask(task("C", false), false);
		gate.countDown();
		waitUntil(() -> log.size() == 6 && running.get() == 0);
		assertEquals(Arrays.asList("block", "X", "Y", "A", "B", "C"), log);
		assertEquals(1, maxRunning);
	}

	@Test
	public void removedPendingTaskNeverRunsAndRemovingRunningIsHarmless() {
		AsyncTaskQueue q = AsyncTaskQueue.getLoadInstance();
		QueueAsyncTask blocker = task("block", true);
		q.addTask(blocker, false);
		waitUntil(() -> log.contains("block"));
		int[] counts = new int[3];
		FileLoadTask pending = load(counts);
		q.addTask(pending, false);
		q.addTask(task("after", false), false);

		// The pending download is cancelled before the gate opens; cancelling the running blocker
		// must not stop the queue from reaching "after".
		pending.cancel();
		blocker.cancel();
		assertEquals("a pending download reports its cancel at once", 1, counts[1]);
		gate.countDown();
		waitUntil(() -> log.contains("after"));
		// Gives any late callback time to arrive before the counts are read.
		idle(100);
		assertEquals("the removed download never ran", Arrays.asList(0, 1, 0), Arrays.asList(counts[0], counts[1], counts[2]));
	}

	@Test
	public void cancelAllCancelsRunningAndDropsPending() {
		boolean[] sawCanceled = {false};
		// Parks on the gate, then records whether it was flagged as cancelled while it waited.
		AsyncTaskQueue.getBitmapRenderInstance().addTask(new BitmapQueueAsyncTask() {
			@Override
			protected Bitmap doInBackground(Void... v) {
				log.add("render");
				try {
					gate.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				sawCanceled[0] = isCanceled();
				return null;
			}
		}, false);
		AsyncTaskQueue.getBitmapRenderInstance().addTask(task("pendingRender", false), false);
		AsyncTaskQueue.getLoadInstance().addTask(task("block", true), false);
		int[] counts = new int[3];
		AsyncTaskQueue.getLoadInstance().addTask(load(counts), false);
		waitUntil(() -> log.contains("render") && log.contains("block"));

		// While render and block are running: the running render task is flagged, pendingRender
		// and the pending download are dropped, so the download reports one cancel.
		AsyncTaskQueue.cancelAll();
		gate.countDown();
		// Queued after cancelAll, "later" shows the load queue still takes new work.
		AsyncTaskQueue.getLoadInstance().addTask(task("later", false), false);
		waitUntil(() -> log.contains("later"));
		idle(100);
		assertTrue("the running task is told to stop", sawCanceled[0]);
		assertFalse(log.contains("pendingRender"));
		assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(counts[0], counts[1], counts[2]));
	}

	@Test
	public void clearingTheAppWaitsForRunningTasksThenQueuesWorkAgain() {
		AsyncTaskQueue.getHelperInstance().addTask(task("block", true), false);
		AsyncTaskQueue.getDatabaseInstance().addTask(task("block2", true), false);
		AsyncTaskQueue.getDatabaseInstance().addTask(task("pending", false), false);
		waitUntil(() -> log.contains("block") && log.contains("block2"));
		int[] cleared = {0};
		// Clearing must wait for both parked tasks; "pending" and work queued meanwhile never run.
		Utils.clearApplicationAsync(new TaskListener() {
			@Override
			public void onFinished() {
				cleared[0]++;
			}
		});
		AsyncTaskQueue.getHelperInstance().addTask(task("whileDestroying", false), false);
		idle(200);
		assertEquals("not cleared while a task still runs", 0, cleared[0]);

		gate.countDown();
		waitUntil(() -> cleared[0] > 0);
		idle(200);
		assertEquals(1, cleared[0]);
		assertFalse(log.contains("pending"));
		assertFalse(log.contains("whileDestroying"));

		// A restart initialises the app again, and its database work runs on the renewed queues.
		Utils.initApplication();
		boolean[] loaded = {false};
		FilesDatabase.getInstance().getFavoritesAsync(new ArrayList<>(), new TaskListener() {
			@Override
			public void onFinished() {
				loaded[0] = true;
			}
		});
		waitUntil(() -> loaded[0]);
	}

	@Test
	public void pdfRenderQueueDestroyedByReaderTakesWorkOnlyAfterRenew() {
		AsyncTaskQueue q = AsyncTaskQueue.getPdfRenderInstance();
		q.addTask(task("block", true), false);
		waitUntil(() -> log.contains("block"));
		int[] destroyed = {0};
		// Destroying the reader view destroys the PDF render queue; its callback waits for the
		// running task to end.
		new PageSlideView(RuntimeEnvironment.getApplication()).destroy(() -> destroyed[0]++);
		q.addTask(task("dropped", false), false);
		idle(100);
		assertEquals(0, destroyed[0]);

		gate.countDown();
		waitUntil(() -> destroyed[0] == 1);
		// Added after the destroy completes, dropped2 is still refused until renew.
		q.addTask(task("dropped2", false), false);
		idle(100);
		q.renew();
		q.addTask(task("renewed", false), false);
		waitUntil(() -> log.contains("renewed"));
		// Neither dropped task ran; only the one queued after renew did.
		assertEquals(Arrays.asList("block", "renewed"), log);
		assertEquals(1, destroyed[0]);
	}
}
