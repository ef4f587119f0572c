/*
 * Works in two passes over the list. The first pass sums the weights; the second subtracts weights
 * from a random index below that total until the index goes negative.
 */
package com.rallerex.android.push.loadbalance;

import com.rallerex.android.push.Endpoint;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;

/**
 * Chooses one endpoint at random in proportion to its weight; with all weights 0 each endpoint is
 * equally likely.
 */
public class RandomLoadBalance {

	private final Random random = new Random();

	public InetSocketAddress select(List<Endpoint> endpoints) {
		Endpoint selected = null;
		int totalWeight = 0;
		for (Endpoint endpoint : endpoints) {
			totalWeight += endpoint.getWeight();
		}
		if (totalWeight > 0) {
			// Example: weights 3 and 1 give a total of 4. Index 0, 1 or 2 goes negative at the
			// first endpoint, and index 3 only at the second, so the first endpoint wins three
			// times in four.
			int index = random.nextInt(totalWeight);
			for (Endpoint endpoint : endpoints) {
				index -= endpoint.getWeight();
				if (index < 0) {
					selected = endpoint;
					break;
				}
			}
		}
		// Reached when every weight is 0. The list must not be empty, because nextInt(0) throws.
		if (selected == null) {
			selected = endpoints.get(random.nextInt(endpoints.size()));
		}
		return new InetSocketAddress(selected.getHost(), selected.getPort());
	}
}
