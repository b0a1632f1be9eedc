/*
 * Set of analytics events filled through the nested Builder. Because none of the event classes
 * shown override equals, only adding the same object twice is collapsed.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

import java.util.HashSet;

public class EventsMap extends HashSet<IEvent> {

    private boolean createAppView = false;
//			Default values.

	protected EventsMap() {
	}

	public static class Builder {
        private final EventsMap map = new EventsMap();

        public Builder add(IEvent e) {
            map.add(e);
            return this;
        }

        public Builder createAppView() {
            map.createAppView = true;
            return this;
        }

        /**
         * Returns the builder's own set rather than a copy, so adds made after build still change
         * it.
         */
        public EventsMap build() {
            return map;
        }
    }
}
