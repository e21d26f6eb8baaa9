/*
 * Tests the request-response handler. A registered request id blocks in getResponse until another
 * thread puts a response for it. The wait times out when nothing arrives, and is released by
 * cancelRequest or destroy. Plain threads deliver or cancel while the test thread waits.
 */
package com.raldemex.services.event.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.raldemex.event.Event;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;

import org.junit.Test;

public class RequestResponseHandlerTest
{
	@Test
	public void aResponseReachesItsRequest() throws Exception
	{
		RequestResponseHandler handler = new RequestResponseHandler(5000);
		Long id = handler.registerRequest(0L);
		// The response is put from another thread while the test thread blocks in getResponse for
		// it.
		new Thread(() -> handler.putResponse(id, new Event("Done()"), false)).start();
		IResponseWrapper response = handler.getResponse(id);
		assertEquals("Done()", response.getEvent().getText());
		response.releaseLock();
	}

	/** Runs the job on another thread after 200 ms. */
	static void later(Runnable job)
	{
		// The 200 ms delay lets the test thread reach getResponse first; if the sleep is
		// interrupted, the job is skipped.
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			job.run();
		}).start();
	}

	@Test(timeout = 5000)
	public void unansweredRequestsTimeOutAndCancelledOnesAreReleased() throws Exception
	{
		RequestResponseHandler handler = new RequestResponseHandler(100);
		for (int i = 0; i < 2; i++) {
			Long id = handler.registerRequest(0L);
			if (i == 1)
				later(() -> handler.cancelRequest(id));
			try {
				handler.getResponse(id, i == 0 ? 100 : 60000);
				fail();
			} catch (ResponseTimeoutException e) {
				// expected
			}
		}
		Long id = handler.registerRequest(0L);
		later(handler::destroy);
		// destroy wakes a pending getResponse, which is expected to return null rather than throw.
		assertNull(handler.getResponse(id, 60000));
	}
}
