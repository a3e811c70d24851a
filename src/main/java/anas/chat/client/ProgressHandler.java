/*
 * Tracks progress and committed counts for a transfer and offers empty started, progressed and
 * ended hooks that subclasses can override. start sets both counters to the initial value,
 * progress adds to one and fires progressed, and commit adds to the other. cancel only raises the
 * ended flag that isCanceled reports.
 */
package anas.chat.client;

public class ProgressHandler {
	private boolean started, ended = false;
	private long committed;
	private long progressed;
	private Long total;

	/**
	 * A negative total or progressed value throws. After a cancel, this only resets and returns
	 * without calling started().
	 */
	public void start(Thread thread, Long total, long progressed) {
		if ((total != null && total < 0) || progressed < 0) {
			throw new IllegalArgumentException();
		}
		if (ended) {
			reset();
			return;
		}
		this.total = total;
		this.progressed = progressed;
		this.committed = progressed;
		started = true;
		started();
	}

	void commit(long committed) {
		this.committed += committed;
	}

	public long getCommitted() {
		return this.committed;
	}

	public Long getTotal() {
		return total;
	}

	public void started() {
	}

	/**
	 * Example: after start(t, 100L, 20), progress(30) gives getProgressed() 50, while
	 * getCommitted() stays 20 until commit is called.
	 */
	void progress(long progressed) {
		this.progressed += progressed;
		progressed();
	}

	public long getProgressed() {
		return this.progressed;
	}

	public void progressed() {
	}

	/**
	 * Does nothing once cancel has set the ended flag. Otherwise it clears all counters before
	 * firing ended.
	 */
	void end(boolean canceled) {
		if (!ended) {
			reset();
			ended(canceled);
		}
	}

	public boolean isCanceled() {
		return ended;
	}

	public boolean cancel() {
		if (!ended) {
			ended = true;
			return true;
		}
		return false;
	}

	public void ended(boolean canceled) {
	}

	public void reset() {
		this.progressed = 0;
		this.committed = 0;
		this.ended = false;
		this.started = false;
		this.total = null;
	}
}
