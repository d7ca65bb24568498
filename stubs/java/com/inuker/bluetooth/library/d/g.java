// Stand-in for BluetoothKit's SearchRequest (obfuscated d.g) and its builder g.a: the search lasts
// the sum of its BLE and classic tasks' durations.
package com.inuker.bluetooth.library.d;

public class g {
    private final int duration;

    private g(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public static class a {
        private int duration;

        // searchBluetoothLeDevice(duration, times)
        public a b(int duration, int times) {
            this.duration += duration * times;
            return this;
        }

        // searchBluetoothClassicDevice(duration, times)
        public a a(int duration, int times) {
            this.duration += duration * times;
            return this;
        }

        public g a() {
            return new g(duration);
        }
    }
}
