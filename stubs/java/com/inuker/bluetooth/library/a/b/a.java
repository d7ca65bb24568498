// Stand-in for BluetoothKit's BleConnectOptions (obfuscated a.b.a) and its builder a_2. The options
// are accepted as given; a connect in this stand-in fails at once whatever they say.
package com.inuker.bluetooth.library.a.b;

public class a {

    public static class a_2 {
        public a_2 a(int connectRetry) {
            return this;
        }

        public a_2 b(int serviceDiscoverRetry) {
            return this;
        }

        public a_2 c(int connectTimeout) {
            return this;
        }

        public a_2 d(int serviceDiscoverTimeout) {
            return this;
        }

        public a a() {
            return new a();
        }
    }
}
