package org.billthefarmer.mididriver;

/**
 * Stand-in for the Sonivox MIDI driver library (org.billthefarmer.mididriver, published on
 * JitPack only, with its own native synthesizer). It makes no sound: start() reports the start
 * to the listener, write() accepts MIDI messages only between start() and stop().
 */
public class MidiDriver {
    public interface OnMidiStartListener {
        void onMidiStart();
    }

    private final OnMidiStartListener listener;
    private volatile boolean started;

    private MidiDriver(OnMidiStartListener listener) {
        this.listener = listener;
    }

    public static MidiDriver getInstance(OnMidiStartListener listener) {
        return new MidiDriver(listener);
    }

    public void start() {
        started = true;
        if (listener != null) listener.onMidiStart();
    }

    public void stop() {
        started = false;
    }

    public boolean write(byte[] message) {
        return started && message != null && message.length > 0 && (message[0] & 0x80) != 0;
    }
}
