/*
 * Tests that the symbols uploader reads GNU build ids from ELF libraries, uploads a library's
 * bytes only on Wi-Fi, and records libraries the server holds so they are not sent again. Each
 * test swaps the first entry of the uploader's static library path list for the locally built
 * library and restores it afterwards. runJob drives a whole scheduled run: it fakes the network,
 * schedules, advances the main looper and drains. The backend stub in env then shows which uuids
 * were checked and which files were stored.
 */
package com.mm.rifle.symbols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mm.rifle.RifleEnv;
import com.mm.rifle.RiflePreferences;
import com.mm.rifle.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SystemSymbolsUploaderTest {
    /**
     * Resolved against the working directory, so the tests expect to run from the module root
     * after the native build.
     */
    static final String LIB = new File("target/native/librifle.so").getAbsolutePath();

    @Rule
    public TestEnv env = new TestEnv();

    /**
     * A singleton shared by every test, so state such as scheduled carries over unless reset.
     */
    SystemSymbolsUploader uploader = SystemSymbolsUploader.getInstance();
    String firstPath;

    @Before
    public void setUp() {
        // The device's libraries are not on this machine: the built library stands in for one.
        firstPath = SystemSymbolsUploader.systemLibPaths[0];
        // systemLibPaths is a static array, so tearDown must put the saved entry back or later
        // tests would see LIB.
        SystemSymbolsUploader.systemLibPaths[0] = LIB;
    }

    @After
    public void tearDown() {
        SystemSymbolsUploader.systemLibPaths[0] = firstPath;
    }

    void runJob(int networkType) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RifleEnv.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared on each call so the second run in a test schedules again from the same state as
        // the first.
        uploader.scheduled = false;
        uploader.schedule();
        // Advances Robolectric's main-looper clock by six seconds, running any callbacks posted
        // with delays up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestEnv.drain();
    }

    @Test
    public void symbolsAreUploadedOnceOnWifi() throws Exception {
        runJob(ConnectivityManager.TYPE_WIFI);

        assertEquals(1, env.backend.uuidsChecked.size());
        String uuid = env.backend.uuidsChecked.get(0);
        assertArrayEquals(Files.readAllBytes(new File(LIB).toPath()), env.backend.storedSymbols.get(uuid));
        assertEquals(Collections.singleton(LIB), RiflePreferences.getUploadedSystemLibs());

        // The library is now in preferences, so the unchanged counts show it is neither checked
        // nor uploaded again.
        runJob(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, env.backend.uuidsChecked.size());
        assertEquals(1, env.backend.storedSymbols.size());
    }

    @Test
    public void nothingIsSentOffWifi() throws Exception {
        runJob(ConnectivityManager.TYPE_MOBILE);

        assertTrue(env.backend.uuidsChecked.isEmpty());
        assertTrue(RiflePreferences.getUploadedSystemLibs().isEmpty());
    }

    @Test
    public void nativeCodeReadsTheGnuBuildId() throws Exception {
        Process readelf = new ProcessBuilder("readelf", "-n", LIB).start();
        String notes = new String(readelf.getInputStream().readAllBytes());
        // (?s) lets . span newlines, so the whole readelf output collapses to the hex after "Build
        // ID: ".
        String buildId = notes.replaceAll("(?s).*Build ID: ([0-9a-f]+).*", "$1");
        assertEquals(buildId, uploader.loadSymbols()[0].getUuid());

        // A 32-bit ELF file with one note segment that holds the build id de ad be ef.
        ByteBuffer elf = ByteBuffer.allocate(104).order(ByteOrder.LITTLE_ENDIAN);
        // Identification bytes: class 1 is 32-bit, data 1 is little-endian, and version 1.
        elf.put(new byte[]{0x7f, 'E', 'L', 'F', 1, 1, 1}).position(16);
        // Shared object (3) for ARM (40), with its program header table at offset 52 and no
        // section headers.
        elf.putShort((short) 3).putShort((short) 40).putInt(1).putInt(0).putInt(52).putInt(0).putInt(0);
        elf.putShort((short) 52).putShort((short) 32).putShort((short) 1).position(52);
        // One PT_NOTE header (type 4) covering 20 bytes at offset 84, so 84 + 20 = 104 bytes in
        // all.
        elf.putInt(4).putInt(84).putInt(0).putInt(0).putInt(20).putInt(20).putInt(4).putInt(4);
        // Note type 3 is the GNU build id. Written little-endian, 0xefbeadde lays down the bytes
        // de ad be ef.
        elf.putInt(4).putInt(4).putInt(3).put("GNU\0".getBytes()).putInt(0xefbeadde);
        File elf32 = File.createTempFile("elf32", ".so");
        Files.write(elf32.toPath(), elf.array());

        // pom.xml is not ELF, so its entry keeps the path but gets no uuid.
        Symbols[] symbols = uploader.getUUID(elf32.getPath(), "pom.xml");
        assertEquals("deadbeef", symbols[0].getUuid());
        assertEquals("pom.xml", symbols[1].getLibName());
        assertNull(symbols[1].getUuid());
        assertEquals(0, uploader.getUUID().length);
    }

    @Test
    public void reconcileRecordsWhatTheServerAlreadyHolds() {
        Symbols[] symbols = {symbols("/a.so", "a"), symbols("/b.so", "b")};

        // A result as long as the input records nothing, whatever its uuids.
        uploader.reconcileSymbols(symbols, new Symbols[]{symbols("/a.so", "a"), symbols("/x.so", "x")});
        assertTrue(RiflePreferences.getUploadedSystemLibs().isEmpty());

        uploader.reconcileSymbols(symbols, new Symbols[]{symbols("/b.so", "b")});
        assertEquals(Collections.singleton("/a.so"), RiflePreferences.getUploadedSystemLibs());

        // An empty answer records both libraries.
        uploader.reconcileSymbols(symbols, new Symbols[0]);
        assertEquals(new HashSet<>(Set.of("/a.so", "/b.so")), RiflePreferences.getUploadedSystemLibs());
    }

    static Symbols symbols(String libName, String uuid) {
        Symbols symbols = new Symbols();
        symbols.setLibName(libName);
        symbols.setUuid(uuid);
        return symbols;
    }
}
