/*
 * Drives MainActivity under Robolectric with real UDP on loopback port 16520. Each test writes
 * preferences if needed and starts the activity, which binds the port. It then sends hand-built
 * UECS CCM XML datagrams and creates the surface, so the drawing timer posts frames to the shadow
 * holder. Assertions read a posted frame's drawn texts or scale, the socket and timer fields, a
 * toast, or a started intent. After each test the activity is paused and the test waits until the
 * port can be bound again, so the next test's bind does not fail.
 */
package UECS.uecsandroidmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCanvasSurfaceView.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;

	@After
	public void pause() throws Exception {
		// Skipped when the test never started an activity, or paused it itself and cleared the
		// field.
		if (controller != null) {
			controller.pause();
			awaitPortFree();
		}
	}

	/**
	 * A socket closed while the timer thread is blocked in receive() frees its port only when that
	 * thread leaves the call, so the next bind waits for it.
	 */
	private static void awaitPortFree() throws Exception {
		// Tries up to 50 times with 100 ms sleeps between them, about 4.9 s in all, then rethrows
		// the last BindException.
		for (int tries = 1;; tries++) {
			// The bind succeeds only once the port is free, and try-with-resources closes the
			// probe at once so the activity can take the port.
			try (DatagramSocket probe = new DatagramSocket(16520)) {
				return;
			} catch (BindException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private MainActivity start() {
		// setup() runs create, start and resume, so the socket is bound and the preferences are
		// read before the test goes on.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static void settings(boolean allrecv, String room, String scale) {
		// commit() writes synchronously, so the values are in place before start() resumes the
		// activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("allrecvcheck_key", allrecv).putString("roomtext_key", room)
				.putString("scalelist_key", scale).commit();
	}

	private static View monitor(MainActivity activity) {
		// The monitor is expected as the first child of the content frame.
		ViewGroup content = activity.findViewById(android.R.id.content);
		return content.getChildAt(0);
	}

	/** Does the host's part: the surface is created, so the drawing timer starts. */
	private static ShadowCanvasSurfaceView.FrameHolder createSurface(MainActivity activity) {
		// The cast holds because ShadowCanvasSurfaceView's getHolder returns its FrameHolder.
		MainActivity.DrawSurfaceView view = (MainActivity.DrawSurfaceView) monitor(activity);
		view.surfaceCreated(view.getHolder());
		return (ShadowCanvasSurfaceView.FrameHolder) view.getHolder();
	}

	private static String ccm(String type, int room, String value) {
		// Only type, room and value vary; region and order are always 1 and the IP element is
		// fixed.
		return "<?xml version=\"1.0\"?><UECS ver=\"1.00-E10\"><DATA type=\"" + type + "\" room=\"" + room
				+ "\" region=\"1\" order=\"1\" priority=\"29\">" + value + "</DATA><IP>192.168.1.5</IP></UECS>";
	}

	private static void send(String... datagrams) throws Exception {
		// The unbound sender gets an ephemeral port and is closed once all datagrams are sent.
		try (DatagramSocket sender = new DatagramSocket()) {
			for (String datagram : datagrams) {
				byte[] data = datagram.getBytes(StandardCharsets.UTF_8);
				sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 16520));
			}
		}
	}

	@Test
	public void startShowsTheMonitorAndBindsUdp16520() {
		MainActivity activity = start();

		assertTrue(monitor(activity) instanceof MainActivity.DrawSurfaceView);
		assertEquals(16520, activity.socket.getLocalPort());
		assertFalse(activity.socket.isClosed());
	}

	@Test
	public void noActiveNetworkShowsWarning() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the activity's check during start shows the warning toast.
		shadowOf(cm).setActiveNetworkInfo(null);

		start();

		assertEquals("ネットワークに接続されていません", ShadowToast.getTextOfLatestToast().toString().trim());
	}

	@Test
	public void readingsGoToTheirFieldsAndJunkChangesNothing() throws Exception {
		MainActivity activity = start();
		// The middle datagram is not XML, so it must be dropped without stopping the receiver.
		send(ccm("InAirTemp.mIC", 1, "23.5"), "no CCM", ccm("InAirRIHumid.mIC", 1, "61.0"));

		List<String> texts = createSurface(activity).frame(3).texts;

		assertTrue(texts.contains("23.5"));
		assertTrue(texts.contains("61.0"));
		// The monitor has five value fields, and empty ones draw "--": with two filled, three
		// remain, so the junk datagram filled none.
		assertEquals(3, Collections.frequency(texts, "--"));
	}

	@Test
	public void filterShowsOnlyTheSetRoom() throws Exception {
		// allrecv is off, so room 2 becomes the filter and only the room-2 humidity should pass.
		settings(false, "2", "1.0");
		MainActivity activity = start();
		send(ccm("InAirHumid", 2, "61.0"), ccm("InAirHumid", 1, "55.0"), ccm("InAirTemp", 1, "23.5"));

		List<String> texts = createSurface(activity).frame(3).texts;

		assertFalse(texts.contains("23.5"));
		assertFalse(texts.contains("55.0"));
		assertTrue(texts.contains("61.0"));
		// One of the five fields is filled, leaving four "--", so the room-1 readings set nothing.
		assertEquals(4, Collections.frequency(texts, "--"));
	}

	@Test
	public void roomThatIsNoNumberDropsThePacketAndTheMonitorGoesOn() throws Exception {
		// Room "x" is not a number, so matching fails; the test only asks that drawing goes on,
		// with the text 該当するCCMを on frame 2.
		settings(false, "x", "1.0");
		MainActivity activity = start();
		send(ccm("InAirTemp", 1, "23.5"), ccm("InAirTemp", 1, "24.0"));

		ShadowCanvasSurfaceView.FrameHolder holder = createSurface(activity);

		assertTrue(holder.frame(2).texts.contains("該当するCCMを"));
	}

	@Test
	public void scaleSettingScalesTheDrawing() throws Exception {
		settings(true, "1", "2.0");
		MainActivity activity = start();
		send(ccm("InAirTemp", 1, "23.5"));

		// Frame multiplies every sx passed to scale() into its scale, so 2 means the drawing
		// applied the 2.0 setting.
		assertEquals(2f, createSurface(activity).frame(1).scale, 0f);
	}

	@Test
	public void menuItemOpensSettings() {
		MainActivity activity = start();
		// RoboMenu stands in for the platform menu, and the settings item is expected at id 0.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);

		MenuItem item = menu.findItem(0);
		assertEquals("設定", item.getTitle().toString());
		activity.onOptionsItemSelected(item);

		// Robolectric records the started intent instead of launching the activity.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(settei.class.getName(), started.getComponent().getClassName());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsScreenEditsWhatTheMonitorReadsAtResume() {
		// The defaults asserted next hold only because Robolectric gives each test a fresh
		// application, so no earlier test's preferences remain.
		settei screen = Robolectric.buildActivity(settei.class).setup().get();
		CheckBoxPreference allrecv = (CheckBoxPreference) screen.findPreference("allrecvcheck_key");
		EditTextPreference room = (EditTextPreference) screen.findPreference("roomtext_key");
		EditTextPreference region = (EditTextPreference) screen.findPreference("regiontext_key");
		EditTextPreference order = (EditTextPreference) screen.findPreference("ordertext_key");
		ListPreference scale = (ListPreference) screen.findPreference("scalelist_key");
		assertTrue(allrecv.isChecked());
		assertEquals("1", room.getText());
		assertEquals("1", region.getText());
		assertEquals("1", order.getText());
		assertEquals("1.0", scale.getValue());

		// These setters persist to the default SharedPreferences, so the activity started next
		// reads the new values without the settings screen being closed.
		allrecv.setChecked(false);
		room.setText("2");
		region.setText("3");
		order.setText("4");
		scale.setValue("3.5");
		MainActivity activity = start();

		assertFalse(activity.allrecv);
		assertEquals("2", activity.setteiroom);
		assertEquals("3", activity.setteiregion);
		assertEquals("4", activity.setteiorder);
		assertEquals("3.5", activity.setteiscale);
	}

	@Test
	public void pauseStopsTimerAndClosesSocketAndResumeBindsAgain() throws Exception {
		MainActivity activity = start();
		createSurface(activity);

		controller.pause();
		assertTrue(activity.socket.isClosed());
		// A cancelled java.util.Timer throws IllegalStateException on schedule, which shows that
		// pause cancelled it.
		assertThrows(IllegalStateException.class, () -> activity.timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
		// The timer thread may still be blocked in receive(), so resume must wait before it
		// rebinds the same port.
		awaitPortFree();

		controller.resume();
		assertEquals(16520, activity.socket.getLocalPort());
		assertFalse(activity.socket.isClosed());
	}

	@Test
	public void pauseAfterAFailedBindGoesOn() throws Exception {
		// Holding the port makes the activity's bind fail, leaving socket null, and pause must
		// still complete.
		try (DatagramSocket taken = new DatagramSocket(16520)) {
			MainActivity activity = start();
			assertNull(activity.socket);

			controller.pause();
		}
		// The activity is already paused and the port was freed when the try block closed, so the
		// @After hook skips the second pause and the port wait.
		controller = null;
	}
}
