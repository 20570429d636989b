/*
 * Loads the first input of a comparison on its own thread into the owner's left-side model, which
 * it takes from the owner's current context. It then checks the model's size against a limit and
 * validates it. It reads and writes the owner only through XmlComparator's static accessors.
 * Instead of letting a ProcessingException or Error escape run, it stores it in the shared
 * ThreadOutcome so the caller that joins the thread can rethrow it.
 */
package com.lorsatia.api;

import javax.xml.transform.Source;

class FirstSourceThread extends Thread {

    private final XmlComparator owner;
    private final Source source;
    private final ErrorListener2 handler;
    /**
     * A value of -1 turns the size check off; any other value is the largest size the loaded model
     * may reach.
     */
    private final int limit;
    private final boolean doChecksOnRoot;
    private final ThreadOutcome outcome;

    FirstSourceThread(XmlComparator owner, Source source, ErrorListener2 handler, int limit, boolean doChecksOnRoot, ThreadOutcome outcome) {
        this.owner = owner;  this.source = source;  this.handler = handler;  this.limit = limit;  this.doChecksOnRoot = doChecksOnRoot;  this.outcome = outcome;
    }

    public void run() {
        // The model field is assigned on this thread, so the owner reads it safely only after
        // joining, because join orders this write before the read.
        XmlComparator.setFirstSource(owner, XmlComparator.getContext(owner).getLeftOrdering());
        XmlComparator.getFirstSource(owner).setFailOnError(false);
        try {
            XmlComparator.getFirstSource(owner).compare(source, handler, XmlComparator.getPropertyMap(owner));
            // For example, with limit 1000 and a model of size 1200, the exception is built from
            // both numbers and the root's tree name.
            if (limit != -1 && XmlComparator.getFirstSource(owner).size() > limit) {
                PositionalParseException exception = new PositionalParseException(
                    limit, XmlComparator.getFirstSource(owner).size(), XmlComparator.getFirstSource(owner).getRoot().getTreeName());
                // It is reported to the context's output as a fatal error before it is thrown, so
                // the handler sees it even if the thrower's caller does not.
                XmlComparator.getContext(owner).getOutput().fatalError(exception);
                throw exception;
            }
            // With doChecksOnRoot set this can fail before visiting the tree; otherwise the loaded
            // tree is walked with the shared context.
            XmlComparator.checkResultStatic(owner, XmlComparator.getFirstSource(owner), doChecksOnRoot);
        }
        catch (ProcessingException error)  {
            // Only ProcessingException and Error are recorded; any other throwable ends the thread
            // without reaching the outcome.
            outcome.setError(error);
        }
        catch (Error e) {
            outcome.setError(e);
        }
    }

}
