/*
 * Checks the byte helpers used on the Bluetooth link, then feeds frames straight into the home
 * screen's notify callback, without any real connection. openLinkedHome signs in, opens home on
 * bike 1, saves the service and characteristic UUIDs and returns that callback. notified wraps
 * text in "$…!". encrypted AES-encrypts a hex frame under SECRET with the activity's own iv, then
 * wraps it the same way. Results are read from view state, private fields and the Robolectric log.
 */
package com.pelletia.woqu.home;

import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.inuker.bluetooth.library.a.d.d;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.HomeActivity;
import com.pelletia.woqu.device.DeviceFragment;
import com.pelletia.woqu.util.AesUtils;
import com.pelletia.woqu.util.ByteUtils;
import com.pelletia.woqu.util.CrcUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE frame rules: hex, AES, CRC-16, byte order, the auth challenge, data packets and OTA frames. */
public class BleFrameTest extends AppTestBase {
    /**
     * Hex key for the link; the device control test expects the same value in the prefs after
     * sign-in.
     */
    private static final String SECRET = "3AA5AAC986CDDB77EB77836A1ED7EB84";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTER = UUID.fromString("0000fff1-0000-1000-8000-c4f3120a7b91");
    /**
     * Set by openLinkedHome; encrypted reads its iv, so openLinkedHome must run first.
     */
    private HomeActivity home;

    @Test
    public void hexAesCrcAndByteOrderRoundTrip() throws Exception {
        byte[] bytes = {0, 1, (byte) 0xa0, (byte) 0xff, 0x7f};
        // Hex output is lower case, while hexToBytes also accepts upper case.
        assertEquals("0001a0ff7f", AesUtils.bytesToHexString(bytes));
        assertArrayEquals(bytes, AesUtils.hexToBytes("0001A0FF7F"));
        // Each character becomes the hex of its ASCII code: '$'→24, '1'→31, '!'→21.
        assertEquals("243121", AesUtils.stringToHex("$1!"));

        // A frame is zero-filled to whole blocks, and decrypts back under the same key and IV.
        byte[] iv = new byte[16];
        // Seven bytes pad to one 16-byte block, so the cipher is 32 hex characters, and decryption
        // returns the frame plus nine zero bytes (18 hex zeros).
        String frame = "a0140011223344";
        String cipher = AesUtils.encryptHex(AesUtils.hexToBytes(SECRET), frame, iv);
        assertEquals(32, cipher.length());
        assertEquals(frame + "000000000000000000", AesUtils.decryptHex(AesUtils.hexToBytes(SECRET), cipher, iv));
        // Input that is not hex text decrypts to an empty string without throwing.
        assertEquals("", AesUtils.decryptHex(AesUtils.hexToBytes(SECRET), "oBQAESIzRA==", iv));

        // CRC-16 check value of "123456789" is 0x4B37, appended low byte first.
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x4b37, CrcUtils.crc16(check, check.length));
        // The CRC is appended low byte first: 0x4B37 becomes 37 4b.
        assertEquals("374b", AesUtils.bytesToHexString(CrcUtils.appendCrc16(0x4b37)));
        assertEquals("313233343536373839374b", AesUtils.bytesToHexString(ByteUtils.appendCrc16(check)));

        // Little-endian order puts 0x78 first; -2 survives the round trip, and the big-endian read
        // starts at offset 1, past the leading 9.
        assertEquals("78563412", AesUtils.bytesToHexString(ByteUtils.intToBytesLittleEndian(0x12345678)));
        assertEquals(-2, ByteUtils.readIntLittleEndian(ByteUtils.intToBytesLittleEndian(-2), 0));
        assertEquals(0x12345678, ByteUtils.readIntBigEndian(new byte[]{9, 0x12, 0x34, 0x56, 0x78}, 1));
    }

    /** Home on bike 1, with the link's service and characteristic saved as a connect would. */
    private d openLinkedHome() throws Exception {
        signIn();
        prefs().setDeviceId(1);
        home = start(HomeActivity.class);
        TextView title = home.findViewById(R.id.tv_title);
        waitFor(() -> title.getText().length() > 0);
        prefs().setService(SERVICE.toString());
        prefs().setCharacter(CHARACTER.toString());
        // The callback home registered; calling its a(service, characteristic, bytes) delivers a
        // frame as a notification would.
        return field(home, "notifyCallback");
    }

    /** What the bike notifies: "$", the text, "!" as ASCII. */
    private static byte[] notified(String text) {
        // ISO-8859-1 maps each character to exactly one byte.
        return ("$" + text + "!").getBytes(StandardCharsets.ISO_8859_1);
    }

    private byte[] encrypted(String plainHex) throws Exception {
        // The cipher's hex is upper-cased before it is wrapped.
        return notified(AesUtils.encryptHex(AesUtils.hexToBytes(SECRET), plainHex, home.iv).toUpperCase());
    }

    @Test
    public void authChallengeIsAnsweredOnlyWithAValidCrc() throws Exception {
        d notify = openLinkedHome();
        // Four frame bytes plus two CRC bytes; index 5 is the CRC's high byte, so flipping its low
        // bit breaks only the check.
        byte[] challenge = CrcUtils.appendCrc16(AesUtils.hexToBytes("a0041122"));
        byte[] broken = challenge.clone();
        broken[5] ^= 1;

        // NO_WRAP keeps a newline out of the frame between "$" and "!".
        notify.a(SERVICE, CHARACTER, notified(Base64.encodeToString(broken, Base64.NO_WRAP)));
        // The broken frame goes first, so the later true can only come from the valid challenge.
        assertFalse((Boolean) field(home, "connected"));
        notify.a(SERVICE, CHARACTER, notified(Base64.encodeToString(challenge, Base64.NO_WRAP)));
        assertTrue((Boolean) field(home, "connected"));
    }

    private static String le(long bits, int size) {
        // The value is written little-endian into 8 bytes and the first size bytes are kept, which
        // are the low-order ones; size 4 keeps a float's four bytes.
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(bits);
        return AesUtils.bytesToHexString(b.array()).substring(0, size * 2);
    }

    @Test
    public void dataPacketsReachTheDeviceTab() throws Exception {
        d notify = openLinkedHome();
        TextView voltage = home.findViewById(R.id.main_voltage_tv);
        // The voltage stays blank until a key-state packet arrives.
        assertEquals("", voltage.getText().toString());

        // Key state: key bit set, voltage 0; location: lng, lat (doubles), speed (float), little-endian.
        String key = "2808" + "8400000000000000";
        String location = "2024" + le(Double.doubleToLongBits(121.4737), 8) + le(Double.doubleToLongBits(31.2304), 8)
                + "0000000000000000" + le(Float.floatToIntBits(0f), 4) + "0000000000000000";
        // The key-state and location items travel in one encrypted notification.
        notify.a(SERVICE, CHARACTER, encrypted("313000" + key + location));

        ImageView keyImg = home.findViewById(R.id.key_img);
        // The key bit in the key state selects the Bluetooth key image.
        assertEquals(R.drawable.ic_ble_key, shadowOf(keyImg.getDrawable()).getCreatedFromResId());
        assertEquals("0", voltage.getText().toString());
        LatLng camera = ((MapView) home.findViewById(R.id.mapview)).getMap().getCameraPosition().target;
        // The 0.01-degree tolerance allows for the shift between the raw position and what the map
        // shows.
        assertTrue(Math.abs(camera.latitude - 31.2304) < 0.01 && Math.abs(camera.longitude - 121.4737) < 0.01);

        // Key state bytes under 0x80 are read as 8 bits too: no key bit (auto), then the key bit alone.
        notify.a(SERVICE, CHARACTER, encrypted("310a00" + "2808" + "0000000000000000"));
        // A key-state byte without the key bit selects the auto image.
        assertEquals(R.drawable.ic_key_auto, shadowOf(keyImg.getDrawable()).getCreatedFromResId());
        notify.a(SERVICE, CHARACTER, encrypted("310a00" + "2808" + "0400000000000000"));
        assertEquals(R.drawable.ic_ble_key, shadowOf(keyImg.getDrawable()).getCreatedFromResId());
    }

    private boolean logged(String text) {
        // Any tag counts; messages may be null and are matched by substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void otaFramesCarryTheFirmwareAsset() throws Exception {
        d notify = openLinkedHome();
        byte[] firmware;
        // The asset the OTA frames must carry, read whole for comparison.
        try (InputStream in = app.getAssets().open("syx0802_otatest_output.bin")) {
            firmware = in.readAllBytes();
        }
        // Begin: the firmware's size, little-endian.
        home.findViewById(R.id.ota_begin).performClick();
        // The logged text uses a full-width colon; the begin frame carries the firmware length as
        // four little-endian bytes.
        assertTrue(logged("crcResult：" + AesUtils.bytesToHexString(ByteUtils.intToBytesLittleEndian(firmware.length))));

        // The bike asks for the chunk at offset 16: 49 bytes of the firmware from there.
        notify.a(SERVICE, CHARACTER, encrypted("4008003108" + "10000000"));
        byte[] chunk = new byte[49];
        System.arraycopy(firmware, 16, chunk, 0, 49);
        // The logged frame starts with the requested offset in little-endian form, followed by the
        // 49 firmware bytes copied above.
        assertTrue(logged("crcResult：1000000000000000" + AesUtils.bytesToHexString(chunk)));
        // Its loading dialog would otherwise be dismissed by a wall-clock timer during the next test.
        home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DeviceFragment)
                .forEach(f -> ((DeviceFragment) f).dismissDialog());
    }
}
