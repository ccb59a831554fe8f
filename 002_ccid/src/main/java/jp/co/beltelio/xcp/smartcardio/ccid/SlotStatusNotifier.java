/*
 * Tracks the ICC state bytes of a CCID reader and wakes threads waiting on the terminals object or
 * on single CCIDCardTerminal slots when that state changes. The constructor reads the initial
 * state. monitorSlotStatus then starts a pooled thread that loops: block in waitForSlotChange
 * until the reader reports, store the new state, notify the terminals monitor, then notify each
 * slot whose state changed. The query methods read the shared iccState under this object's lock. A
 * CCIDHardwareError wakes every waiter, records the error and ends the loop, after which the three
 * query methods throw CardException.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.util.Iterator;

import jp.co.beltelio.xcp.smartcardio.CardException;

/**
 * CCIDスロットの状態変化を通知するためのクラス。
 *
 */
public class SlotStatusNotifier {
    private final CCIDCardTerminals terminals;
    private final CCID ccid;
    private final int numberOfSlot;

    /**
     * Holds the last state read from the reader. setICCState replaces it as a whole array, and
     * getICCState returns that same array.
     */
    private byte[] iccState;
    /**
     * Stays null until the monitoring loop catches a CCIDHardwareError, and once set it is never
     * cleared.
     */
    private CCIDHardwareError hardwareError;

    public SlotStatusNotifier(CCIDCardTerminals terminals, CCID ccid, int numberOfSlot)
        throws CCIDException {
        this.terminals = terminals;
        this.ccid = ccid;
        this.numberOfSlot = numberOfSlot;

        // Reads the state before monitoring starts, so queries have data before the first change
        // notification arrives.
        this.iccState = ccid.getCurrentICCState(numberOfSlot);
        this.hardwareError = null;
    }

    /**
     * スロットの状態を監視し、状態変化があったらterminalsに通知する。
     *
     * 通知は大きく２つのパターンがある。
     * １つ目は、CCIDすべてのスロットの変化の通知(terminalsクラスに対しての通知)。
     * ２つ目は、特定のスロットの変化の通知（CCIDCardTerminalクラスに対しての通知）。
     * である。
     *
     * そして、CCID Hardware Errorが起きた場合は、すべてのスロット・全ての関連Threadに対して
     * 通知を行う。そして一切の通信を行わないようにするため、monitoringを終了する。
     */
    public synchronized void monitorSlotStatus() {
        Utility.trace();
        // The runnable loops until a hardware error makes run return. CCIDException and
        // CardException are only logged, so monitoring goes on after them.
        final Thread t = ThreadPool.getThread(new Runnable() {
            public void run() {
                Utility.trace();
                for (;;) {
                    try {
                        monitor();
                    }
                    catch (CCIDException e) {
                        Utility.warning("monitorSlotStatus --> CCIDException ");
                        e.printStackTrace();
                        Utility.puts(e);
                    }
                    catch (CardException e) {
                        Utility.warning("monitorSlotStatus --> CardException ");
                        e.printStackTrace();
                        Utility.puts(e);
                    }
                    catch (CCIDHardwareError e) {
                        Utility.warning("monitorSlotStatus --> CCIDHardwareError ");
                        e.printStackTrace();
                        Utility.puts(e);

                        // Wakes every waiter on the terminals object and on each slot before the
                        // error is recorded and the loop ends.
                        notifyToTerminals();
                        try {
                            notifyToAllTerminal();
                        }
                        catch (CardException ignore) {
                            /* 何もしない */
                        }
                        setHardwareError(e);

                        return;
                    }
                }
            }

            private void monitor() throws CardException, CCIDException {
                Utility.trace();
                // Stores the new state before either notification, so threads that wake read the
                // updated value.
                waitForSlotChange();
                Utility.notice("Slot Status has changed.");

                notifyToTerminals();
                notifyToChangedTerminal();
            }

            private void notifyToTerminals() {
                synchronized (terminals) {
                    terminals.notifyAll();
                }
            }

            private void notifyToAllTerminal() throws CardException {
                for (Iterator it = terminals.list().iterator(); it.hasNext();) {
                    CCIDCardTerminal slot = (CCIDCardTerminal) it.next();
                    synchronized (slot) {
                        slot.notifyAll();
                    }
                }
            }

            // Wakes only those slots for which RDRToPCNotifySlotChange.hasChanged reports a change
            // in the newly stored iccState.
            private void notifyToChangedTerminal() throws CardException {
                for (Iterator it = terminals.list().iterator(); it.hasNext();) {
                    CCIDCardTerminal slot = (CCIDCardTerminal) it.next();
                    if (RDRToPCNotifySlotChange.hasChanged(iccState, slot.getSlot())) {
                        Utility.notice("Slot No:" + slot.getSlot() + " has changed.");
                        synchronized (slot) {
                            slot.notifyAll();
                        }
                    }
                }
            }

        });
        
        // The pause happens while this synchronized method holds the object's lock, so queries
        // block for that second.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Utility.warning("monitorSlotStatus --> InterruptedException ");
            e.printStackTrace();
        }
        t.start();
    }

    private void waitForSlotChange()
        throws CCIDException, CardException {
        Utility.trace();
        
        // Fails fast once a hardware error has been recorded, without sending another request to
        // the reader.
        if (hasHardwareError()) {
            Utility.warning("waitForSlotChange() --> hasHardwareError()");
            throw new CardException(hardwareError);
        }
            
        // A RequestTimeoutException only leads to another wait. Other exceptions propagate to the
        // monitoring loop.
        for (;;) {
            try {
                setICCState(ccid.receiveNotifyICCState(numberOfSlot));
                return;
            }
            // タイムアウトした場合は再度待ち受ける
            catch (RequestTimeoutException e) {
                Utility.warning("waitForSlotChange() --> RequestTimeoutException e:" + e);
            }
        }
    }

    /**
     * 指定したslotにcardが挿入されているかを返す。
     *
     * @param slot
     *            スロットを指定する。
     * @return カードがある場合はtrue、ない場合はfalse。
     * @see #isCardAbsent(byte)
     */
    public synchronized boolean isCardPresent(byte slot) throws CardException {
        Utility.trace();
        // The answer comes from the last stored iccState, not from a fresh request to the reader.
        if (hasHardwareError()) { throw new CardException(hardwareError); }

        return RDRToPCNotifySlotChange.isCardPresent(iccState, slot);
    }

    /**
     * 指定したslotにcardが挿入されていないかを返す。
     *
     * @param slot
     *            スロットを指定する。
     * @return カードがない場合はtrue、ある場合はfalse。
     */
    public synchronized boolean isCardAbsent(byte slot) throws CardException {
        Utility.trace();
        return !isCardPresent(slot);
    }

    public synchronized byte[] getICCState() throws CardException {
        if (hasHardwareError()) { throw new CardException(hardwareError); }

        return iccState;
    }

    /**
     * Synchronized so that updates from the monitoring thread and the query methods use the same
     * lock.
     */
    private synchronized void setICCState(byte[] iccState) {
        this.iccState = iccState;
    }

    private synchronized void setHardwareError(CCIDHardwareError e) {
        hardwareError = e;
    }

    private synchronized boolean hasHardwareError() {
        return hardwareError != null;
    }

}
