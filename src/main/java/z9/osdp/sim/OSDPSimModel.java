package z9.osdp.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.osdp.OSDPPacket;
import z9.osdp.ReplyCode;
import z9.osdp.data.command.LedColor;
import z9.osdp.data.reply.CardDataReportFormatCode;
import z9.osdp.data.reply.CardDataReport_RawBitArray;
import z9.osdp.data.reply.InputStatus;
import z9.osdp.data.reply.InputStatusReport;
import z9.osdp.data.reply.KeypadDataReport;
import z9.osdp.data.reply.LocalPowerStatus;
import z9.osdp.data.reply.LocalStatusReport;
import z9.osdp.data.reply.LocalTamperStatus;
import z9.util.Bytes;

/**
 * Thread-safe model holding the current state of the simulated OSDP reader.
 * This is the "M" in MVC - all state lives here.
 */
public class OSDPSimModel {
    /**
     * Observer failures caught in notifyObservers are logged here as warnings.
     */
    private static final Logger logger = LogManager.getLogger(OSDPSimModel.class);

    /**
     * Device profile - defines what type of device this simulator represents.
     */
    private final OSDPSimDeviceProfile profile;

    /**
     * Version counter - increments on every state change.
     */
    private final AtomicLong version = new AtomicLong(0);

    // Connection state
    private volatile boolean connected = false;
    private volatile boolean secureChannelEstablished = false;

    // Command tracking
    private final AtomicInteger pollCount = new AtomicInteger(0);
    private final AtomicInteger idRequestCount = new AtomicInteger(0);
    private final AtomicInteger capRequestCount = new AtomicInteger(0);
    /**
     * Zero means no poll yet, so isPollingActive stays false until the first incrementPollCount.
     */
    private final AtomicLong lastPollTime = new AtomicLong(0);

    /** Poll is considered active if received within this many milliseconds */
    private static final long POLL_TIMEOUT_MS = 1000;

    // LED state
    @GuardedBy("this") private LedColor ledColor = LedColor.BLACK;
    @GuardedBy("this") private boolean ledBlinking = false;

    // Buzzer state
    @GuardedBy("this") private boolean buzzerOn = false;
    @GuardedBy("this") private int buzzerTone = 0;

    // I/O state (size set from profile)
    @GuardedBy("this") private boolean[] outputs;
    @GuardedBy("this") private boolean[] inputs;  // true=ACTIVE, false=INACTIVE
    @GuardedBy("this") private String displayText = "";

    // Status state
    @GuardedBy("this") private LocalTamperStatus tamperStatus = LocalTamperStatus.NORMAL;
    @GuardedBy("this") private LocalPowerStatus powerStatus = LocalPowerStatus.NORMAL;

    // Event queue for unsolicited reports (card reads, input changes, etc.)
    private final Queue<OSDPPacket> eventQueue = new ConcurrentLinkedQueue<>();

    // Observers
    private final List<OSDPSimModelObserver> observers = new ArrayList<>();

    /**
     * Creates a model with the default device profile.
     */
    public OSDPSimModel() {
        this(OSDPSimDeviceProfile.defaultReader());
    }

    /**
     * Creates a model with a specific device profile.
     *
     * @param profile the device configuration
     */
    public OSDPSimModel(OSDPSimDeviceProfile profile) {
        // The array sizes are fixed from the profile here and only replaced by reset; setters
        // never grow them.
        this.profile = profile;
        this.outputs = new boolean[profile.getOutputCount()];
        this.inputs = new boolean[profile.getInputCount()];
    }

    /**
     * Returns the device profile for this model.
     *
     * @return the device profile
     */
    public OSDPSimDeviceProfile getProfile() {
        return profile;
    }

    /**
     * Registers an observer to be notified of model changes.
     * @param observer the observer to add
     */
    public void addObserver(OSDPSimModelObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    /**
     * Removes an observer.
     * @param observer the observer to remove
     */
    public void removeObserver(OSDPSimModelObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * Notifies all observers of a change and increments version.
     */
    private synchronized void notifyObservers() {
        // The version is bumped before observers run, so an observer calling getVersion already
        // sees the new value.
        version.incrementAndGet();
        // Observers run while this model's monitor and then the observers lock are held, always in
        // that order, so an observer reading the model cannot deadlock with a setter on another
        // thread. An exception from one observer is logged and skipped, so the rest still run and
        // the setter still completes.
        synchronized (observers) {
            for (OSDPSimModelObserver observer : observers) {
                try {
                    observer.onModelChanged(this);
                } catch (Exception e) {
                    logger.warn("Observer exception", e);
                }
            }
        }
    }

    /**
     * Returns the current version number.
     * @return version number
     */
    public long getVersion() {
        return version.get();
    }

    /**
     * Waits for the version to change from the given value.
     *
     * @param currentVersion version to wait for change from
     * @param timeoutMillis timeout in milliseconds
     * @return new version if changed, or current version if timeout
     */
    public long waitForVersionChange(long currentVersion, long timeoutMillis) {
        // The deadline is fixed before taking the lock. A timeout of zero or less returns at once
        // with the current version.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            // Waits in slices of at most 100 ms, so a version change that no notifyAll reports is
            // still seen within about 100 ms. For example, a 250 ms timeout waits 100, 100, then
            // 50.
            while (version.get() == currentVersion && System.currentTimeMillis() < deadline) {
                try {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining > 0) {
                        wait(Math.min(100, remaining));
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns early with whatever version is
                    // current, which may equal currentVersion.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return version.get();
    }

    // ==================== Connection State ====================

    public boolean isConnected() {
        return connected;
    }

    /**
     * Notifies even when the value is unchanged. notifyAll needs the monitor, hence the
     * synchronized block after the observer call.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        notifyObservers();
        synchronized (this) {
            notifyAll();
        }
    }

    public boolean isSecureChannelEstablished() {
        return secureChannelEstablished;
    }

    public void setSecureChannelEstablished(boolean established) {
        this.secureChannelEstablished = established;
        notifyObservers();
        synchronized (this) {
            notifyAll();
        }
    }

    // ==================== Command Tracking ====================

    public int getPollCount() {
        return pollCount.get();
    }

    public void incrementPollCount() {
        pollCount.incrementAndGet();
        // This timestamp drives isPollingActive.
        lastPollTime.set(System.currentTimeMillis());
        notifyObservers();
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Returns true if polling has been active recently (within POLL_TIMEOUT_MS).
     */
    public boolean isPollingActive() {
        // A poll 400 ms ago counts as active, but one 1500 ms ago does not.
        return (System.currentTimeMillis() - lastPollTime.get()) < POLL_TIMEOUT_MS;
    }

    public int getIdRequestCount() {
        return idRequestCount.get();
    }

    /**
     * Unlike incrementPollCount, this neither bumps the version nor wakes waiters in
     * waitForVersionChange.
     */
    public void incrementIdRequestCount() {
        idRequestCount.incrementAndGet();
    }

    public int getCapRequestCount() {
        return capRequestCount.get();
    }

    public void incrementCapRequestCount() {
        capRequestCount.incrementAndGet();
    }

    // ==================== LED State ====================

    public synchronized LedColor getLedColor() {
        return ledColor;
    }

    public synchronized boolean isLedBlinking() {
        return ledBlinking;
    }

    /**
     * Already holding the monitor, so notifyAll can be called directly.
     */
    public synchronized void setLedState(LedColor color, boolean blinking) {
        this.ledColor = color;
        this.ledBlinking = blinking;
        notifyObservers();
        notifyAll();
    }

    // ==================== Buzzer State ====================

    public synchronized boolean isBuzzerOn() {
        return buzzerOn;
    }

    public synchronized int getBuzzerTone() {
        return buzzerTone;
    }

    public synchronized void setBuzzerState(boolean on, int tone) {
        this.buzzerOn = on;
        this.buzzerTone = tone;
        notifyObservers();
        notifyAll();
    }

    // ==================== Outputs ====================

    public synchronized boolean getOutput(int index) {
        // An out-of-range index reads as false instead of throwing.
        if (index >= 0 && index < outputs.length) {
            return outputs[index];
        }
        return false;
    }

    public synchronized void setOutput(int index, boolean value) {
        // An out-of-range index is ignored, with no version bump and no notification.
        if (index >= 0 && index < outputs.length) {
            outputs[index] = value;
            notifyObservers();
            notifyAll();
        }
    }

    public synchronized boolean[] getOutputs() {
        // Returns a copy, so callers cannot change the model's array.
        return outputs.clone();
    }

    /**
     * Returns the number of outputs (based on profile).
     */
    public synchronized int getOutputCount() {
        return outputs.length;
    }

    // ==================== Inputs ====================

    public synchronized boolean getInput(int index) {
        if (index >= 0 && index < inputs.length) {
            return inputs[index];
        }
        return false;
    }

    /**
     * Sets an input state and queues an ISTATR report if the state changed.
     *
     * @param index input index (0-based)
     * @param value true = ACTIVE, false = INACTIVE
     */
    public synchronized void setInput(int index, boolean value) {
        // An out-of-range index is ignored. A report is queued only on a real change, but
        // observers are notified either way. The report is queued before observers run, so they
        // can already see it.
        if (index >= 0 && index < inputs.length) {
            boolean changed = inputs[index] != value;
            inputs[index] = value;
            if (changed) {
                queueInputStatusReport();
            }
            notifyObservers();
            notifyAll();
        }
    }

    /**
     * Returns input states as a List<InputStatus> for sending to panel.
     *
     * @return list of input statuses (one per input, based on profile)
     */
    public synchronized List<InputStatus> getInputStatuses() {
        // The list follows input index order, one entry per configured input.
        List<InputStatus> statuses = new ArrayList<>(inputs.length);
        for (boolean input : inputs) {
            statuses.add(input ? InputStatus.ACTIVE : InputStatus.INACTIVE);
        }
        return statuses;
    }

    /**
     * Queues an unsolicited ISTATR (Input Status Report) packet.
     * Called automatically when input state changes.
     */
    private void queueInputStatusReport() {
        // Callers hold the monitor, and getInputStatuses re-enters it, so the report matches the
        // state just set.
        List<InputStatus> statuses = getInputStatuses();
        OSDPPacket packet = new OSDPPacket(
            (byte) 0x80,
            new OSDPPacket.Control((byte) 0),
            ReplyCode.ISTATR,
            new InputStatusReport(statuses)
        );
        eventQueue.add(packet);
        logger.info("Queued ISTATR: inputs={}", statuses);
    }

    public synchronized boolean[] getInputs() {
        return inputs.clone();
    }

    /**
     * Returns the number of inputs (based on profile).
     */
    public synchronized int getInputCount() {
        return inputs.length;
    }

    // ==================== Display ====================

    public synchronized String getDisplayText() {
        return displayText;
    }

    public synchronized void setDisplayText(String text) {
        // Null is stored as an empty string, so getDisplayText never returns null.
        this.displayText = text != null ? text : "";
        notifyObservers();
        notifyAll();
    }

    // ==================== Local Status ====================

    public synchronized LocalTamperStatus getTamperStatus() {
        return tamperStatus;
    }

    /**
     * Sets the tamper status and queues an LSTATR report if changed.
     */
    public synchronized void setTamperStatus(LocalTamperStatus status) {
        // Setting the same status again queues no report, though observers are still notified.
        boolean changed = this.tamperStatus != status;
        this.tamperStatus = status;
        if (changed) {
            queueLocalStatusReport();
        }
        notifyObservers();
        notifyAll();
    }

    public synchronized LocalPowerStatus getPowerStatus() {
        return powerStatus;
    }

    /**
     * Sets the power status and queues an LSTATR report if changed.
     */
    public synchronized void setPowerStatus(LocalPowerStatus status) {
        boolean changed = this.powerStatus != status;
        this.powerStatus = status;
        if (changed) {
            queueLocalStatusReport();
        }
        notifyObservers();
        notifyAll();
    }

    /**
     * Queues an unsolicited LSTATR (Local Status Report) packet.
     * Called automatically when tamper or power status changes.
     */
    private void queueLocalStatusReport() {
        // The report always carries both current tamper and power status, even when only one
        // changed.
        LocalStatusReport statusReport = new LocalStatusReport(tamperStatus, powerStatus);
        OSDPPacket packet = new OSDPPacket(
            (byte) 0x80,
            new OSDPPacket.Control((byte) 0),
            ReplyCode.LSTATR,
            statusReport
        );
        eventQueue.add(packet);
        logger.info("Queued LSTATR: tamper={}, power={}", tamperStatus, powerStatus);
    }

    // ==================== Event Queue ====================

    /**
     * Queues an unsolicited card read event.
     *
     * @param bitCount number of data bits
     * @param data raw PACS data bytes
     */
    public void queueCardRead(int bitCount, byte[] data) {
        // The reader number is fixed at 0. bitCount is narrowed to a short.
        CardDataReport_RawBitArray cardData = new CardDataReport_RawBitArray(
            (byte) 0,  // reader 0
            CardDataReportFormatCode.WIEGAND,
            (short) bitCount,
            data
        );

        OSDPPacket packet = new OSDPPacket(
            (byte) 0x80,
            new OSDPPacket.Control((byte) 0),
            ReplyCode.RAW,
            cardData
        );

        // The queue is concurrent, so this method adds without taking the model's monitor.
        eventQueue.add(packet);
        logger.info("Queued card read: bitCount={}, data={}", bitCount, Bytes.toHexString(data));
        notifyObservers();
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Queues an unsolicited keypad input event.
     *
     * @param keys the key string
     */
    public void queueKeypadData(String keys) {
        KeypadDataReport keypadData = new KeypadDataReport((byte) 0, keys);

        OSDPPacket packet = new OSDPPacket(
            (byte) 0x80,
            new OSDPPacket.Control((byte) 0),
            ReplyCode.KPD,
            keypadData
        );

        eventQueue.add(packet);
        logger.info("Queued keypad data: keys={}", keys);
        notifyObservers();
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Returns and removes the next event from the queue.
     * Returns null if queue is empty.
     *
     * @return next event packet, or null
     */
    public OSDPPacket pollEvent() {
        // Non-blocking. Each event is handed out once and then removed.
        return eventQueue.poll();
    }

    /**
     * Returns true if there are events waiting.
     */
    public boolean hasEvents() {
        return !eventQueue.isEmpty();
    }

    // ==================== Reset ====================

    /**
     * Resets the model to initial state.
     * Resets device-specific state based on profile capacity.
     */
    public void reset() {
        // Counters and flags are cleared outside the monitor; the guarded fields are cleared under
        // it below.
        connected = false;
        secureChannelEstablished = false;
        pollCount.set(0);
        idRequestCount.set(0);
        capRequestCount.set(0);
        lastPollTime.set(0);

        synchronized (this) {
            ledColor = LedColor.BLACK;
            ledBlinking = false;
            buzzerOn = false;
            buzzerTone = 0;
            // Re-initialize arrays to match profile capacity
            outputs = new boolean[profile.getOutputCount()];
            inputs = new boolean[profile.getInputCount()];
            displayText = "";
            // These are assigned directly, so reset queues no LSTATR even if the status was not
            // NORMAL.
            tamperStatus = LocalTamperStatus.NORMAL;
            powerStatus = LocalPowerStatus.NORMAL;
        }

        // Drops any unsent card, keypad, ISTATR and LSTATR events.
        eventQueue.clear();
        notifyObservers();
        synchronized (this) {
            notifyAll();
        }
    }
}
