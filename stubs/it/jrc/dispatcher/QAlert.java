// Stand-in for the it.jrc.dispatcher library, which no registry serves: the queue size callback.
package it.jrc.dispatcher;

/** Called by Dispatcher.send when a queue holds the alert limit of files or more. */
public interface QAlert {

	void qSize(String qname, int size);
}
