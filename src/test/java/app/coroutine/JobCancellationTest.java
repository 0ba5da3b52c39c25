package app.coroutine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import jobs.Job;

import org.junit.Test;

public class JobCancellationTest {
	@Test
	public void defaultMaskStillCancelsWithNonCancellable() {
		List<Job.Element> cancels = new ArrayList<>();
		JobCancellation.cancelJobDefault(cancels::add, new CancellationException("x"), 1, null);
		assertEquals(1, cancels.size());
		assertSame(CancellationKeys.instance, cancels.get(0));
	}
}
