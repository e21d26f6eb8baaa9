/*
 * Checks that SimpleMessageStore numbers stored messages from 1, replays them in pages that report
 * where to resume, drops acknowledged ones on gc, and restarts numbering after clear.
 */
package com.raldemex.correlator.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.raldemex.message.Message;

import org.junit.Test;

public class SimpleMessageStoreTest
{
	@Test
	public void replayResumesWhereItStoppedAndGcDropsAckedMessages()
	{
		SimpleMessageStore store = new SimpleMessageStore();
		assertEquals(1, store.getNextSeqnum());
		Message one = new Message(1, 3, "a"), two = new Message(2, 3, "b"), three = new Message(3, 5);
		store.put(one);
		store.put(two);
		store.put(three);
		assertEquals(4, store.getNextSeqnum());

		Message[] out = new Message[2];
		long[] last = {0};
		// With room for two from position 0, messages 1 and 2 come back and last[0] becomes 3, the
		// next call's start.
		assertEquals(2, store.replay(out, 2, 0, last));
		assertSame(two, out[1]);
		assertEquals(3, last[0]);
		assertEquals(1, store.replay(out, 2, last[0], last));
		assertSame(three, out[0]);
		assertEquals(4, last[0]);
		assertEquals(0, store.replay(out, 2, last[0], last));

		store.gc(2);
		assertEquals(1, store.get(out, 2));
		assertSame(three, out[0]);
		assertEquals(4, store.getNextSeqnum());
		store.clear();
		assertEquals(1, store.getNextSeqnum());
	}
}
