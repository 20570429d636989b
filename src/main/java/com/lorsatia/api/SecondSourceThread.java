/*
 * Loads the second input of a comparison on its own thread into the owner's right-side model,
 * which it takes from the owner's current context. It then enforces the same size limit and
 * validation as the first-source thread. All access to the owner goes through XmlComparator's
 * static accessors. Failures of type ProcessingException or Error go into this thread's own
 * ThreadOutcome, so the two threads never write the same outcome.
 */
package com.lorsatia.api;

import javax.xml.transform.Source;

class SecondSourceThread extends Thread {

    private final XmlComparator owner;
    private final Source source;
    private final ErrorListener2 handler;
    /**
     * A value of -1 disables the size check; otherwise it is the largest size allowed for the
     * loaded model.
     */
    private final int limit;
    private final boolean doChecksOnRoot;
    private final ThreadOutcome outcome;

    SecondSourceThread(XmlComparator owner, Source source, ErrorListener2 handler, int limit, boolean doChecksOnRoot, ThreadOutcome outcome) {
        this.owner = owner;  this.source = source;  this.handler = handler;  this.limit = limit;  this.doChecksOnRoot = doChecksOnRoot;  this.outcome = outcome;
    }

    public void run() {
        // This writes secondSource, the field the first-source thread never touches, so both
        // threads can run at once without overwriting each other's model.
        XmlComparator.setSecondSource(owner, XmlComparator.getContext(owner).getRightOrdering());
        XmlComparator.getSecondSource(owner).setFailOnError(false);
        try {
            XmlComparator.getSecondSource(owner).compare(source, handler, XmlComparator.getPropertyMap(owner));
            // For example, with limit 500 and size 501 the load fails, while a size of exactly 500
            // passes because the test is strictly greater.
            if (limit != -1 && XmlComparator.getSecondSource(owner).size() > limit) {
                PositionalParseException exception = new PositionalParseException(
                    limit, XmlComparator.getSecondSource(owner).size(), XmlComparator.getSecondSource(owner).getRoot().getTreeName());
                // The fatal error goes to the context's output before the throw, matching the
                // order used for the first source.
                XmlComparator.getContext(owner).getOutput().fatalError(exception);
                throw exception;
            }
            // This visits the right-side tree with the same context the other thread uses, and
            // with root checks enabled it may fail first.
            XmlComparator.checkResultStatic(owner, XmlComparator.getSecondSource(owner), doChecksOnRoot);
        }
        catch (ProcessingException error)  {
            // Other runtime exceptions are not caught here and never reach the outcome.
            outcome.setError(error);
        }
        catch (Error e) {
            outcome.setError(e);
        }
    }

}
